/*
 * Receiver stand-in, the Wi-Fi record that a receiver hands out by QR code, NFC tag or Bluetooth
 * LE (shared/notes/search-network.md §2.7): {"ip", "ssid", "encryption", "password",
 * "isNfcEnabled"}, sealed with the app's CryptoUtil cipher: AES/CBC/PKCS5 under the SHA-256 of
 * the shared key (--payload-key), URL-safe Base64 of IV + ciphertext without padding.
 * The command "payload {fields}" logs "payload TEXT" for this receiver's address and the given
 * fields (its hotspot, as a person at the receiver sets it up).
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Payload {
    static void show(String fields) {
        JsonObject record = new JsonObject();
        record.addProperty("ip", Receiver.option("address", "127.0.0.1"));
        if (!fields.isEmpty()) {
            JsonParser.parseString(fields).getAsJsonObject().entrySet().forEach(e -> record.add(e.getKey(), e.getValue()));
        }
        try {
            Receiver.log("payload " + seal(record.toString(), Receiver.option("payload-key", "")));
        } catch (GeneralSecurityException e) {
            Receiver.log("payload failed: " + e.getMessage());
        }
    }

    static String seal(String text, String secret) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }
}
