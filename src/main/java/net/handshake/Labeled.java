package net.handshake;

/**
 * A header collection that carries a label string.
 */
public interface Labeled extends HeaderCollection {

    /**
     * Returns the label for this resource part.
     */
    public abstract String getLabel();
}
