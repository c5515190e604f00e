/*
 * Fills a RecyclerView grid with shareable app entries, showing each icon and app name. Each
 * holder keeps the item it last bound, and a tap passes the adapter's whole list plus that item's
 * index to the ItemClickListener given at construction.
 */
package app.ui;

import com.brarovex.qshare.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import app.common.ShareUtils;

public class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    private ItemClickListener listener;
    private ArrayList<ShareUtils.ShareInfo> items;

    /**
     * The list is kept by reference, so the caller's later changes show up after the adapter is
     * notified.
     */
    public PhotoListAdapter(Context context, ArrayList<ShareUtils.ShareInfo> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        //图片加载
        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
        // The cast holds because onCreateViewHolder only ever makes PhotoViewHolder.
        photoViewHolder.bind(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_grid_photo, null);
        return new PhotoViewHolder(view);
    }

    // notified with the whole list and the position of the clicked item
    public interface ItemClickListener {
        void onItemClick(ArrayList<ShareUtils.ShareInfo> list, int position);
    }

    /**
     * An inner class so it can reach the adapter's context, listener and list.
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView thumbnail;
        private TextView titleView;
        private ShareUtils.ShareInfo item;

        PhotoViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            thumbnail = view.findViewById(R.id.iv_item_photo);
            titleView = view.findViewById(R.id.tv_item_photo_title);
        }

        /**
         * Glide shows the launcher icon while loading and the round launcher icon if loading
         * fails; the item is saved so the click handler knows which entry was tapped.
         */
        void bind(ShareUtils.ShareInfo item) {
            this.item = item;
            Glide.with(context).load(this.item.getIcon())
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher_round)
                    .into(thumbnail);
            titleView.setText(this.item.getAppName());
        }

        @Override
        public void onClick(View v) {
            // The index is found with indexOf, so it is the first equal entry's position, and -1
            // if the item is gone from the list.
            listener.onItemClick(items, items.indexOf(item));
        }
    }

}
