/*
 * Corrects a received block over GaloisField.FIELD_256 in place and returns how many symbols it
 * changed. decode computes the syndromes, and runEuclidean turns them into an error locator sigma
 * and an error evaluator omega. findErrorLocations then searches for the roots of sigma, and
 * findErrorMagnitudes applies the Forney formula. Each magnitude is subtracted at its position.
 * ReedSolomonException signals a block that cannot be corrected.
 */
package app.reedsolomon;

import app.decode.ReedSolomonException;

public final class ReedSolomonDecoder
{
    private final GaloisField field;

    public ReedSolomonDecoder()
    {
        field = GaloisField.FIELD_256;
    }

    private int[] findErrorLocations(GfPoly errorLocator)
        throws ReedSolomonException
    {
        // A locator of degree d must have d roots among the nonzero elements, one per error.
        int numErrors = errorLocator.getDegree();
        int[] result = new int[numErrors];

        int e = 0;
        // Every nonzero element is tried; a root i marks the error location inverse(i), and the
        // search stops once numErrors roots are found.
        for (int i = 1; i < field.getSize() && e < numErrors; i++)
            if (errorLocator.evaluateAt(i) == 0)
                result[e++] = field.inverse(i);

        // Fewer roots than the degree means more errors than the code can correct.
        if (e != numErrors) throw ReedSolomonException.create();
        return result;
    }

    private int[] findErrorMagnitudes(GfPoly errorEvaluator, GfPoly errorLocator,
                                      int[] errorLocations)
    {
        int errorLocatorDegree = errorLocator.getDegree();
        // Derivative coefficients: the entry for degree i-1 is i times the coefficient of degree
        // i, a sum of i copies, which in GF(2^8) is the coefficient for odd i and 0 for even i.
        int[] formalDerivativeCoefficients = new int[errorLocatorDegree];
        for (int i = 1; i <= errorLocatorDegree; i++)
            formalDerivativeCoefficients[errorLocatorDegree - i] =
                (i & 1) == 1 ? errorLocator.getCoefficient(i) : 0;
        GfPoly formalDerivative = new GfPoly(field, formalDerivativeCoefficients);

        int s = errorLocations.length;
        int[] result = new int[s];
        // Forney formula: each magnitude is -omega(X^-1) divided by sigma'(X^-1), where X is the
        // error location.
        for (int i = 0; i < s; i++) {
            int xiInverse = field.inverse(errorLocations[i]);
            int numerator = field.subtract(0, errorEvaluator.evaluateAt(xiInverse));
            int denominator = field.inverse(formalDerivative.evaluateAt(xiInverse));
            result[i] = field.multiply(numerator, denominator);
        }
        return result;
    }

    private GfPoly[] runEuclidean(GfPoly a, GfPoly b, int r)
        throws ReedSolomonException
    {
        // The operand of larger degree becomes the first dividend.
        if (a.getDegree() < b.getDegree()) { GfPoly swap = a; a = b; b = swap; }

        GfPoly rLast = a;
        GfPoly r0 = b;
        GfPoly tLast = field.getZero();
        GfPoly t0 = field.getOne();

        // Remainders shrink each round; stopping below r / 2 leaves, for twoS = 10, an evaluator
        // of degree at most 4.
        while (r0.getDegree() >= r / 2) {
            GfPoly rLast0 = rLast;
            GfPoly tLast0 = tLast;
            rLast = r0;
            tLast = t0;
            // A zero remainder cannot serve as a divisor, so the block is rejected.
            if (rLast.isZero()) throw ReedSolomonException.create();
            r0 = rLast0;
            GfPoly q = field.getZero();
            int lCoefficient = rLast.getCoefficient(rLast.getDegree());
            int iCoefficient = field.inverse(lCoefficient);

            // Polynomial long division of r0 by rLast
            while (r0.getDegree() >= rLast.getDegree() && !r0.isZero()) {
                int degreeDiff = r0.getDegree() - rLast.getDegree();
                int alpha = field.multiply(r0.getCoefficient(r0.getDegree()), iCoefficient);
                q = q.addOrSubtract(field.buildMonomial(degreeDiff, alpha));
                r0 = r0.subtract(rLast.multiplyByMonomial(degreeDiff, alpha));
            }

            // This is the extended Euclidean update t = tLast0 - q * t0, written as a negated
            // difference.
            t0 = q.multiply(t0).subtract(tLast0).negate();
        }

        // Both results are scaled by the inverse of sigma's constant term so that sigma(0) = 1; a
        // zero constant cannot be inverted.
        int sigmaTildeAtZero = t0.getCoefficient(0);
        if (sigmaTildeAtZero == 0) throw ReedSolomonException.create();

        int sz = field.inverse(sigmaTildeAtZero);
        GfPoly sigma = t0.scale(sz);
        GfPoly omega = r0.scale(sz);
        return new GfPoly[]{ sigma, omega };
    }

    public int decode(int[] received, int twoS, int[] erasures)
        throws ReedSolomonException
    {
        GfPoly poly = new GfPoly(field, received);
        int[] syndromeCoefficients = new int[twoS];
        boolean noError = true;
        // Syndrome i is received evaluated at exp(i), stored highest i first: for twoS = 4, index
        // 0 holds the value at exp(4) and index 3 the value at exp(1).
        for (int i = twoS; i > 0; i--) {
            int eval = poly.evaluateAt(field.exp(i));
            syndromeCoefficients[twoS - i] = eval;
            if (eval != 0) noError = false;
        }
        // All-zero syndromes mean no detectable error, and received is left as is.
        if (noError) return 0;
        GfPoly knownErrors = field.getOne();
        if (erasures != null)
            for (int erasure : erasures) {
                int b = field.exp(received.length - 1 - erasure);
                GfPoly term = new GfPoly(field, new int[]{ field.subtract(0, b), 1 });
                knownErrors = knownErrors.multiply(term);
            }

        GfPoly syndrome = new GfPoly(field, syndromeCoefficients);
        GfPoly[] sigmaOmega =
            runEuclidean(field.buildMonomial(twoS, 1), syndrome, twoS);
        GfPoly sigma = sigmaOmega[0];
        GfPoly omega = sigmaOmega[1];

        int[] errorLocations = findErrorLocations(sigma);
        int[] errorMagnitudes = findErrorMagnitudes(omega, sigma, errorLocations);

        for (int i = 0; i < errorLocations.length; i++) {
            // Index 0 holds the highest power, so a location with log 3 in a 20-symbol block is
            // index 16; a negative index means the location lies outside the block.
            int position = received.length - 1 - field.log(errorLocations[i]);
            if (position < 0) throw ReedSolomonException.create();
            received[position] = field.subtract(received[position], errorMagnitudes[i]);
        }
        return errorLocations.length;
    }
}
