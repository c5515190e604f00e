/*
 * KeyProvider whose key string depends on the KeyType fixed at construction. MyApplication builds
 * one provider of each type to read its two keys.
 */
package com.brarovex.qshare;

import securekey.KeyProvider;

public class SecureKeyProvider implements KeyProvider {
    public enum KeyType {
        REGION, DEFAULT
    }

    private final SecureKeyProvider.KeyType type;

    public SecureKeyProvider(SecureKeyProvider.KeyType type) {
        this.type = type;
    }
    @Override
    public String getKey() {
        // REGION selects one fixed string, and every other type, which here is only DEFAULT,
        // selects the other.
        return type == KeyType.REGION ? "REGION_KEY_PLACEHOLDER" : "DEFAULT_KEY_PLACEHOLDER";
    }

    @Override
    public byte[] getIv() {
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls.
        return new byte[] {
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };
    }
}
