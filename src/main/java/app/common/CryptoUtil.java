package app.common;

import android.util.Base64;

import com.brarovex.qshare.MyApplication;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.Logger;

/**
 * Cipher of the receiver's QR, NFC and BLE payloads and of its Wi-Fi Direct identifier: AES in
 * CBC mode with PKCS#5 padding. A payload is URL-safe Base64 (padding optional) of the 16-byte IV
 * followed by the ciphertext. The key is the SHA-256 digest of the setting
 * PrefsStore.getPayloadKey, which the receiver shares.
 */
public class CryptoUtil {

    /**
     * Null when the payload can not be decrypted or no key is set.
     */
    public static String decrypt(String data) {
        String secret = PrefsStore.getPayloadKey(MyApplication.getContext(), null);
        if (data == null || secret == null) {
            Logger.w("nothing to decrypt or no payload key set");
            return null;
        }
        try {
            byte[] bytes = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes, 0, 16));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.e("decrypt failed: %s", e.getMessage());
            return null;
        }
    }
}
