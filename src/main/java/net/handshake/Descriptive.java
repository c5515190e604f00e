package net.handshake;

/**
 * A header collection that also exposes a descriptor string.
 */
public interface Descriptive extends HeaderCollection {

    /**
     * Returns the descriptor that identifies this resource.
     */
    public abstract String getDescriptor();
}
