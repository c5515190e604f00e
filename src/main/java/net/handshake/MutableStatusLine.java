/*
 * Writable headers plus a label, with setters for the status code and reason.
 */
package net.handshake;

public interface MutableStatusLine extends MutableHeaders, Labeled {

    public abstract void setCode(short code);

    public abstract void setReason(String reason);
}
