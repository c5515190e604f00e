/*
 * Extends the header collection with put for writing a name and its value.
 */
package net.handshake;

public interface MutableHeaders extends HeaderCollection {

    public abstract void put(String name, String value);
}
