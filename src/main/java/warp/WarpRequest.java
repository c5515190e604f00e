/*
 * Plugs PerspectiveWarp into Glide's transformation step: transform ignores Glide's outWidth and
 * outHeight and delegates to warp with the stored corners and dstSize. equals, hashCode and the
 * disk cache key use only points and dstSize, so two requests with the same corners and size share
 * cached results whichever PerspectiveWarp they hold.
 */
package warp;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A Glide transformation that crops the given corners out of the loaded bitmap and straightens
 * them into dstSize.
 */
public class WarpRequest extends BitmapTransformation {
    private static final String ID = "warp.WarpRequest";

    private final PerspectiveWarp warp;
    /**
     * Kept as given, so changing the array afterwards changes both the warp and the keys.
     */
    private final float[] points;
    private final Size dstSize;

    public WarpRequest(PerspectiveWarp warp, float[] points, Size dstSize) {
        this.warp = warp;
        this.points = points;
        this.dstSize = dstSize;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return warp.warp(pool, toTransform, points, dstSize);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WarpRequest)) return false;
        WarpRequest other = (WarpRequest) o;
        return Arrays.equals(points, other.points) && dstSize.equals(other.dstSize);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(points) + dstSize.hashCode();
    }

    /**
     * The cache key covers the corners and the target size, so each crop is cached apart.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The ID prefix keeps these keys apart from other transformations that hash the same
        // numbers.
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        // Four bytes per float plus two 4-byte ints: eight corner values give 32 + 8 = 40 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 * points.length + 8);
        for (float point : points) {
            buffer.putFloat(point);
        }
        buffer.putInt(dstSize.getWidth()).putInt(dstSize.getHeight());
        messageDigest.update(buffer.array());
    }
}
