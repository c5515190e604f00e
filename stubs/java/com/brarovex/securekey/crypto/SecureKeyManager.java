package com.brarovex.securekey.crypto;

import android.content.Context;

import securekey.KeyProvider;

/**
 * Stand-in for the maker's own key library (not served by any registry). It opens no resource
 * and decodes nothing: readKey hands back the key of the KeyProvider set last, whatever resource
 * id it is given.
 */
public class SecureKeyManager {
    private static KeyProvider keyProvider;

    public static void setKeyProvider(KeyProvider provider) {
        keyProvider = provider;
    }

    public static String readKey(Context context, int resId) {
        return keyProvider == null ? null : keyProvider.getKey();
    }
}
