/*
 * Adds a descriptor setter to a writable header collection.
 */
package net.handshake;

public interface MutableDescriptor extends MutableHeaders, Descriptive {

    public abstract void setDescriptor(String descriptor);
}
