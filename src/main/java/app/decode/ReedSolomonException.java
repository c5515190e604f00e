/*
 * A checked exception that can only be built through the create factory, which always gives the
 * same fixed message.
 */
package app.decode;

/**
 * Thrown when a Reed-Solomon codeword holds more errors than its check symbols can correct.
 */
public final class ReedSolomonException extends Exception {

    private ReedSolomonException(String message) {
        super(message);
    }

    public static ReedSolomonException create() {
        return new ReedSolomonException("Reed-Solomon codeword cannot be corrected");
    }
}
