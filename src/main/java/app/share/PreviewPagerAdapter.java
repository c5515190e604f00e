/*
 * Pages through a list of media items, each shown as an ImageView that Glide fills with the item's
 * file scaled to fit. The ImageView itself is the page key, so isViewFromObject compares by
 * identity and destroyItem removes that same view from the container. shareItem runs on a
 * single-thread executor created on first use, so shares run one after another in the order they
 * were asked for. release ends that thread, and a later share creates a new one.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.cast.CastMessages;
import app.common.ShareUtils;

import com.brarovex.qshare.client.media.ShowMediaActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;
import state.RequestCodeHolder;

/**
 * One full picture per page. shareItem sends one page to the host the way the gallery shares its
 * selection.
 */
public class PreviewPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<ShareUtils.MediaItem> items;
    private ExecutorService executor;

    public PreviewPagerAdapter(Context context, ArrayList<ShareUtils.MediaItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        Glide.with(context).load(items.get(position).getFile()).fitCenter().into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Stop and bye go to the host, then the page is handed to ShowMediaActivity as a one-item list
     * under request code 1102. Runs off the UI thread; the future completes when the activity is
     * asked to start.
     */
    public CompletableFuture<Void> shareItem(int position) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // The one-item list is built on the calling thread, so the task holds the item picked at
        // call time, even if the adapter's list changes before the task runs.
        ArrayList<ShareUtils.MediaItem> shared = new ArrayList<>();
        shared.add(items.get(position));
        return CompletableFuture.runAsync(() -> {
            CastMessages.sendStopMedia();
            CastMessages.sendBye();
            // The holder is filled before startActivity, so the request code and the item are
            // already in place when the activity is asked to start.
            RequestCodeHolder.getInstance().setRequestCode(1102);
            RequestCodeHolder.getInstance().setItems(shared, 0, false);
            Logger.d("share preview item %d", position);
            context.startActivity(new Intent(context, ShowMediaActivity.class));
        }, executor);
    }

    /**
     * Ends the thread that shares run on. The next share starts a new one.
     */
    public void release() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
