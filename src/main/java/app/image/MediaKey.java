/*
 * Wraps a string as a Glide cache signature. The disk cache key is fed the string's UTF-8 bytes,
 * so the same string always gives the same digest. equals and hashCode both follow the string, so
 * two keys with equal values share cache entries.
 */
package app.image;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide signature made of one string. A new string gives a new cache key, so the image is loaded
 * again.
 */
public class MediaKey implements Key {
    private final String value;

    public MediaKey(String value) {
        this.value = value;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaKey && value.equals(((MediaKey) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
