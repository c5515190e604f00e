/*
 * Polynomial over a GaloisField, with coefficients held from the highest degree down to the
 * constant term. The constructor strips leading zeros, so only the zero polynomial starts with 0,
 * and isZero and getDegree rely on that. Each arithmetic method returns a new polynomial, this,
 * the other operand or the field's zero. The binary methods require both operands to use an equal
 * field.
 */
package app.reedsolomon;

final class GfPoly
{
    private final GaloisField field;
    /**
     * Index 0 is the highest-degree coefficient; degree d sits at index length - 1 - d.
     */
    private final int[] coefficients;

    GfPoly(GaloisField field, int[] coefficients)
    {
        if (coefficients.length == 0) throw new IllegalArgumentException();
        this.field = field;
        int coefficientsLength = coefficients.length;
        // Strip leading zero coefficients
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0)
                firstNonZero++;
            // For example {0, 0, 3, 1} becomes {3, 1}, that is 3x + 1, and an all-zero array
            // becomes {0}; an array without a leading zero is kept as passed, not copied.
            if (firstNonZero == coefficientsLength)
                this.coefficients = new int[]{ 0 };
            else {
                this.coefficients = new int[coefficientsLength - firstNonZero];
                System.arraycopy(coefficients, firstNonZero, this.coefficients,
                                 0, this.coefficients.length);
            }
        } else
            this.coefficients = coefficients;
    }

    GfPoly addOrSubtract(GfPoly other)
    {
        if (!field.equals(other.field))
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        if (isZero()) return other;
        if (other.isZero()) return this;
        int[] small = coefficients;
        int[] large = other.coefficients;
        // Arrays are aligned at their last element: adding {1, 2, 3} and {4, 5} gives {1, add(2,
        // 4), add(3, 5)}, with the first lengthDiff entries copied from the longer array.
        if (small.length > large.length) { int[] temp = small; small = large; large = temp; }
        int[] sumDiff = new int[large.length];
        int lengthDiff = large.length - small.length;
        System.arraycopy(large, 0, sumDiff, 0, lengthDiff);
        for (int i = lengthDiff; i < large.length; i++)
            sumDiff[i] = field.add(small[i - lengthDiff], large[i]);
        return new GfPoly(field, sumDiff);
    }

    int evaluateAt(int a)
    {
        // At 0 only the constant term survives, and at 1 every power is 1, so the result is the
        // field sum of all coefficients.
        if (a == 0) return getCoefficient(0);
        if (a == 1) {
            int result = 0;
            for (int c : coefficients) result = field.add(result, c);
            return result;
        }
        // Horner's scheme from the highest coefficient: result becomes a times result plus the
        // next coefficient.
        int result = coefficients[0];
        int size = coefficients.length;
        for (int i = 1; i < size; i++)
            result = field.add(field.multiply(a, result), coefficients[i]);
        return result;
    }

    int getCoefficient(int degree)
    {
        // A degree above getDegree indexes outside the array and throws.
        return coefficients[coefficients.length - 1 - degree];
    }

    int getDegree()
    {
        return coefficients.length - 1;
    }

    boolean isZero()
    {
        return coefficients[0] == 0;
    }

    GfPoly scale(int scalar)
    {
        if (scalar == 0) return field.getZero();
        if (scalar == 1) return this;
        int size = coefficients.length;
        int[] product = new int[size];
        for (int i = 0; i < size; i++)
            product[i] = field.multiply(coefficients[i], scalar);
        return new GfPoly(field, product);
    }

    GfPoly multiply(GfPoly other)
    {
        if (!field.equals(other.field))
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        if (isZero() || other.isZero()) return field.getZero();
        int[] aCoefficients = coefficients;
        int aLength = aCoefficients.length;
        int[] bCoefficients = other.coefficients;
        int bLength = bCoefficients.length;
        // Degrees add, so lengths m and n give m + n - 1 slots, and each pair of terms adds into
        // index i + j.
        int[] product = new int[aLength + bLength - 1];
        for (int i = 0; i < aLength; i++) {
            int aCoeff = aCoefficients[i];
            for (int j = 0; j < bLength; j++)
                product[i + j] =
                    field.add(product[i + j],
                              field.multiply(aCoeff, bCoefficients[j]));
        }
        return new GfPoly(field, product);
    }

    GfPoly multiplyByMonomial(int degree, int coefficient)
    {
        if (degree < 0) throw new IllegalArgumentException();
        if (coefficient == 0) return field.getZero();
        int size = coefficients.length;
        // The extra degree slots stay 0 at the end, which raises every power: {3, 1} times c at
        // degree 2 gives {3c, c, 0, 0}.
        int[] product = new int[size + degree];
        for (int i = 0; i < size; i++)
            product[i] = field.multiply(coefficients[i], coefficient);
        return new GfPoly(field, product);
    }

    GfPoly negate()
    {
        int size = coefficients.length;
        int[] negative = new int[size];
        for (int i = 0; i < size; i++)
            negative[i] = field.subtract(0, coefficients[i]);
        return new GfPoly(field, negative);
    }

    GfPoly subtract(GfPoly other)
    {
        if (!field.equals(other.field))
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        if (other.isZero()) return this;
        // Subtraction is addition of the coefficient-wise negation.
        return addOrSubtract(other.negate());
    }

    @Override
    public String toString()
    {
        // Prints terms from the highest degree, skipping zero terms and omitting a coefficient of
        // 1 except on the constant: {1, 0, 5} gives x^2 + 5.
        StringBuilder result = new StringBuilder(8 * getDegree());
        for (int degree = getDegree(); degree >= 0; degree--) {
            int coefficient = getCoefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    result.append(" - ");
                    coefficient = -coefficient;
                } else if (result.length() > 0)
                    result.append(" + ");
                if (degree == 0 || coefficient != 1) result.append(coefficient);
                if (degree != 0) {
                    if (degree == 1)
                        result.append('x');
                    else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }
}
