/*
 * Shows a source bitmap scaled to fit inside the view, overlays a crop border sized to that shown
 * copy, and perspective-warps the bordered region of the full-resolution source into a separate
 * result image. Each size change loads the fitted copy through Glide. When it arrives, the border
 * is resized and shown, and the first load also schedules a crop. Cropping scales the border
 * corners from the shown copy back to source pixels and runs a warp transform through Glide. The
 * result goes into the destination view, where getCropBitmap reads it.
 */
package com.brarovex.qshare.imageprocessing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brarovex.qshare.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import convert.QuadFactory;
import geometry.Quad;
import geometry.ShapeDetector;
import logging.Logger;
import warp.PerspectiveWarp;
import warp.WarpRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocScannerView extends ConstraintLayout {

    /**
     * Full-resolution image that the warp reads; while it is null, loading and cropping both
     * return without doing anything.
     */
    @Nullable
    private Bitmap sourceBitmap;

    private ImageView imageView;
    private DocCropBorderView cropBorderView;
    private ImageView destinationView;
    private ProgressBar progressBar;

    private boolean invalidState = false;
    /**
     * Pixel margin on every side of the shown image, so it is subtracted twice from each
     * dimension.
     */
    private int imageMargin;
    /**
     * Added once to each bitmap dimension to size the border view.
     */
    private int cropBorderPadding;

    /**
     * Cleared by the first successful load, so only that load triggers an automatic crop; later
     * reloads after size changes leave the user to crop.
     */
    private boolean autoCropPending = true;

    public DocScannerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Inflating with this view as root attaches the layout's children directly to it; of the four
     * child views, only the base image starts visible.
     */
    private void initViews() {
        Context context = getContext();
        Resources resources = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);
        View scannerView = inflater.inflate(R.layout.view_doc_scanner, this);
        imageMargin  = resources.getDimensionPixelSize(R.dimen.doc_image_margin);
        cropBorderPadding = resources.getDimensionPixelSize(R.dimen.doc_crop_border_padding);
        imageView = scannerView.findViewById(R.id.iv_base);
        cropBorderView = scannerView.findViewById(R.id.doc_crop_border_view);
        progressBar = scannerView.findViewById(R.id.progress_bar);
        destinationView = scannerView.findViewById(R.id.iv_after_crop);
        setDocCropBorderVisible(false);
        setProgressBarVisible(false);
        setDestinationVisible(false);
    }

    /**
     * Only stores the bitmap; nothing is drawn until the next onSizeChanged, which is the only
     * caller of loadSourceImage.
     */
    public void setSourceBitmap(@NonNull Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    public void setDocShapeDetector(@NonNull ShapeDetector shapeDetector) {
        // not implemented
    }

    /**
     * Switches back to editing: base image shown, result hidden, border refitted to whatever
     * bitmap the image view now holds.
     */
    private void prepareCropState() {
        setImageVisible(true);
        setDocCropBorderVisible(false);
        setProgressBarVisible(true);
        setDestinationVisible(false);
        fitBorderToBitmap();
        setProgressBarVisible(false);
    }

    private void loadSourceImage() {
        if (sourceBitmap == null) {
            return;
        }
        // For example, a 1080x1500 view with a 16 px margin gives a 1048x1468 box; fitCenter
        // scales the source to fit inside it, keeping its aspect ratio.
        int width = getWidth() - imageMargin * 2;
        int height = getHeight() - imageMargin * 2;

        Glide
            .with(getContext())
            .load(sourceBitmap)
            .override(width, height)
            .fitCenter()
            .into(new CustomTarget<Drawable>() {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {/* no-op */}

                @Override
                public void onResourceReady(
                    @NonNull Drawable resource,
                    @Nullable Transition<? super Drawable> transition) {
                    imageView.setImageDrawable(resource);
                    prepareCropState();
                    // post runs the crop on a later main-thread pass, after the border layout
                    // change just requested has had a chance to apply.
                    if (autoCropPending) {
                        post(() -> cropImage());
                        autoCropPending = false;
                    }
                }
            });
    }

    /**
     * For example, a shown bitmap of 1048x700 with 24 px padding gives a 1072x724 border view.
     */
    private void fitBorderToBitmap() {
        Bitmap currentImageBitmap = getCurrentBitmap();

        if (currentImageBitmap == null) {
            Logger.e("getCurrentBitmap() = null");
            return;
        }

        ViewGroup.LayoutParams params = cropBorderView.getLayoutParams();
        params.width = currentImageBitmap.getWidth() + cropBorderPadding ;
        params.height = currentImageBitmap.getHeight() + cropBorderPadding;
        cropBorderView.setLayoutParams(params);
        showBorderForBitmap(currentImageBitmap);
    }

    private void showBorderForBitmap(Bitmap bitmap) {
        if (invalidState) {
            throw null;
        } else {
            setDocCropBorderVisible(true);
        }
    }

    /**
     * Returns the displayed, scaled copy, not sourceBitmap, and null whenever the image view holds
     * no BitmapDrawable, as before the first load.
     */
    private Bitmap getCurrentBitmap() {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            return bitmapDrawable.getBitmap();
        }
        return null;
    }

    private void setDestinationVisible(boolean visible) {
        destinationView.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setDocCropBorderVisible(boolean visible) {
        cropBorderView.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setImageVisible(boolean visible) {
        imageView.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Runs only with a source image and a border that reports itself valid; otherwise it shows a
     * short toast and keeps the current views.
     */
    public void cropImage() {
        if (sourceBitmap == null) {
            return;
        }

        if (!cropBorderView.isBorderValid()) {
            Toast.makeText(
                getContext(),
                getContext().getString(R.string.correct_border_to_crop),
                Toast.LENGTH_SHORT).show();
            return;
        }

        Quad quad = QuadFactory.toQuad(cropBorderView.getCropBorder());
        // The border lies over the shown copy, scaled from the source that the warp reads, so the
        // corners are scaled back to the source.
        float[] points = quad.getPoints();
        // The width ratio is used for both axes. For example, a 4000 px wide source shown 1000 px
        // wide gives a scale of 4, so the corner (250, 100) becomes (1000, 400).
        float scale = sourceBitmap.getWidth() / (float) getCurrentBitmap().getWidth();
        for (int i = 0; i < points.length; i++) {
            points[i] *= scale;
        }
        // The warped result is sized to the image view's current pixel size, not to the source.
        Size dstSize = new Size(imageView.getWidth(), imageView.getHeight());

        WarpRequest request = new WarpRequest(
            new PerspectiveWarp(),
            points,
            dstSize
        );
        // The image and border stay hidden and the progress bar stays shown until Glide delivers
        // the warped image.
        setImageVisible(false);
        setDocCropBorderVisible(false);
        setProgressBarVisible(true);

        Glide
            .with(getContext())
            .load(sourceBitmap)
            .transform(request)
            .into(new CustomTarget<Drawable>() {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {/* no-op */}

                @Override
                public void onResourceReady(
                    @NonNull Drawable resource,
                    @Nullable Transition<? super Drawable> transition) {
                    destinationView.setImageDrawable(resource);
                    setProgressBarVisible(false);
                    setDestinationVisible(true);
                }
            });
    }

    /**
     * Returns null until a crop has put a BitmapDrawable into the result view.
     */
    @Nullable
    public Bitmap getCropBitmap() {
        Drawable drawable = destinationView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        executor.shutdown();
    }

    /**
     * Every size change reloads the source fitted to the new size, which also refits the border.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadSourceImage();
    }
}
