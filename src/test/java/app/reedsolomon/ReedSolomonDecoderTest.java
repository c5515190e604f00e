/*
 * Builds a Reed-Solomon codeword over GaloisField.FIELD_256 by multiplying a message polynomial by
 * a generator with roots 2^1 to 2^10. It then damages copies of the word and checks that
 * ReedSolomonDecoder repairs one in place or refuses it with ReedSolomonException. Ten check
 * symbols allow five corrections, so five errors must be repaired and six refused. A third test
 * checks the field's multiply, inverse, exp and log against each other.
 */
package app.reedsolomon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.decode.ReedSolomonException;

import org.junit.Test;

public class ReedSolomonDecoderTest {
    /**
     * Number of check symbols: the generator gets one factor per symbol, and decode is told the
     * same count.
     */
    private static final GaloisField FIELD = GaloisField.FIELD_256;
    private static final int TWO_S = 10;

    /** Codeword = message * (x - 2^1)...(x - 2^10), highest degree first, 20 symbols. */
    private static int[] codeword() {
        GfPoly generator = FIELD.getOne();
        for (int i = 1; i <= TWO_S; i++)
            generator = generator.multiply(new GfPoly(FIELD, new int[]{ 1, FIELD.exp(i) }));
        GfPoly message = new GfPoly(FIELD, new int[]{ 72, 101, 108, 108, 111, 44, 32, 87, 111, 114, 108 });
        GfPoly product = message.multiply(generator);
        // Eleven message coefficients times a degree-10 generator give degree 20, so the word
        // holds 21 symbols and index 20 is the constant term.
        int[] word = new int[product.getDegree() + 1];
        for (int i = 0; i < word.length; i++)
            word[i] = product.getCoefficient(word.length - 1 - i);
        return word;
    }

    /** Five wrong symbols in a word with ten check symbols are all put right. */
    @Test
    public void correctsErrorsUpToHalfTheCheckSymbols() throws ReedSolomonException {
        int[] sent = codeword();
        int[] received = sent.clone();
        int[] positions = { 0, 3, 7, 12, 20 };
        // The mask 0x5A + p is never zero, so every listed position really changes; for example, p
        // = 0 flips by 0x5A.
        for (int p : positions) received[p] ^= 0x5A + p;

        assertEquals(5, new ReedSolomonDecoder().decode(received, TWO_S, null));
        assertArrayEquals(sent, received);
    }

    /** Six wrong symbols are more than ten check symbols can correct: the word is refused. */
    @Test(expected = ReedSolomonException.class)
    public void refusesMoreErrorsThanHalfTheCheckSymbols() throws ReedSolomonException {
        int[] received = codeword();
        int[] positions = { 1, 2, 5, 9, 14, 18 };
        // Six errors with ten check symbols exceed the limit of five, so decode must throw rather
        // than return a count.
        for (int p : positions) received[p] ^= 0x33 + p;

        new ReedSolomonDecoder().decode(received, TWO_S, null);
    }

    /** Every nonzero element times its inverse is 1, and log undoes exp. */
    @Test
    public void everyNonzeroElementHasAnInverse() {
        for (int a = 1; a < FIELD.getSize(); a++) {
            assertEquals(1, FIELD.multiply(a, FIELD.inverse(a)));
            assertEquals(a, FIELD.exp(FIELD.log(a)));
        }
    }
}
