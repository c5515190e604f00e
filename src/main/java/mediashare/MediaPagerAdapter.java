package mediashare;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.brarovex.qshare.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

import app.common.ShareUtils;

/**
 * One page per shared item. Images and videos show their picture (a video its first frame) through
 * Glide; documents show the document icon.
 */
public class MediaPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<ShareUtils.MediaItem> mediaItems;

    public MediaPagerAdapter(Context context, ArrayList<ShareUtils.MediaItem> mediaItems) {
        this.context = context;
        this.mediaItems = mediaItems;
    }

    @Override
    public int getCount() {
        return mediaItems == null ? 0 : mediaItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ShareUtils.MediaItem item = mediaItems.get(position);
        // Type 3 is a document, which has no picture of its own.
        if (item.getMediaType() == 3) {
            imageView.setImageResource(R.drawable.ic_doc);
        } else {
            Glide.with(context)
                    .load(item.getFile())
                    .placeholder(R.drawable.media_placeholder)
                    .error(R.drawable.media_default)
                    .into(imageView);
        }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
