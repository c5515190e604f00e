/*
 * Loads image entries from MediaStore whose file path matches the given LIKE patterns, keeps only
 * jpg, jpeg and png files, and binds them as Glide thumbnails in a RecyclerView grid. With no
 * images the adapter reports one item of view type 1, a placeholder holder, instead of zero.
 * Selection is kept in selectedItems, and a cell's checked look is its overlay visibility, drawn
 * from that list on bind and flipped directly on tap. Each tap also gives the item a fresh title,
 * which feeds the Glide signature, and then notifies the SelectionListener; reload and selectAll
 * rebuild the lists and send the matching change notifications.
 */
package app.media;

import app.image.MediaKey;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ShareUtils;
import app.ui.binding.ItemMediaBinding;

import com.brarovex.qshare.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Lower-case extensions accepted by queryImages, filled in by the static block.
     */
    private static final String[] IMAGE_EXTENSIONS;
    private final Context context;
    private final ArrayList<ShareUtils.MediaItem> items;
    private final ArrayList<ShareUtils.MediaItem> selectedItems;
    private final SelectionListener listener;
    /**
     * Kept so reload can rerun the same query.
     */
    private final String[] paths;
    private boolean allSelected;
    private boolean selectMode;

    public MediaGridAdapter(Context context, String[] paths, SelectionListener listener) {
        this.items = new ArrayList<>();
        this.selectedItems = new ArrayList<>();
        this.allSelected = false;
        this.selectMode = false;
        this.context = context;
        // The query runs on construction, so items are already loaded before the adapter is
        // attached.
        this.items.addAll(this.queryImages(paths));
        this.paths = paths;
        this.listener = listener;
    }

    private List<ShareUtils.MediaItem> queryImages(String[] pathFilters) {
        ArrayList<ShareUtils.MediaItem> result = new ArrayList<>();
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
        };
        // The DATA column holds the file path; the selection arguments are the caller's patterns.
        String selection = MediaStore.Images.Media.DATA + " LIKE ? OR " + MediaStore.Images.Media.DATA + " LIKE ?";
        // One timestamp for the whole query, so every item loaded together starts with the same
        // title.
        long timestamp = System.currentTimeMillis();

        // try-with-resources closes the cursor even if a column lookup throws; a null cursor or no
        // rows leaves the result empty.
        try (Cursor cursor = this.context.getContentResolver().query(queryUri, projection, selection, pathFilters, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                HashSet<String> allowedExtensions = new HashSet<>(Arrays.asList(IMAGE_EXTENSIONS));
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                do {
                    String filePath = cursor.getString(dataColumn);
                    // Rows without a path or with any other extension are skipped.
                    if (filePath != null && allowedExtensions.contains(this.getExtension(filePath))) {
                        File file = new File(filePath);
                        int id = cursor.getInt(idColumn);
                        String titleTimestamp = String.valueOf(timestamp);
                        // The timestamp string becomes the item title, which onBindViewHolder
                        // passes to Glide as the cache signature.
                        result.add(new ShareUtils.MediaItem(file, 1, id, titleTimestamp));
                    }
                } while (cursor.moveToNext());
            }
        }
        return result;
    }

    /**
     * Text after the last dot, lower-cased: "/x/IMG.JPG" yields "jpg"; a path with no dot yields
     * "" and is rejected by the extension set.
     */
    private String getExtension(String path) {
        int index = path.lastIndexOf(".");
        return index >= 0 ? path.substring(index + 1).toLowerCase() : "";
    }

    private void onItemClick(MediaViewHolder holder, int index, View view) {
        if (this.selectMode) {
            // The checked state is read from the holder's overlay before flipping it, so the list
            // and the overlay stay in step because binding draws the overlay from selectedItems.
            boolean isChecked = holder.isChecked();
            holder.setChecked(!isChecked);
            if (!isChecked) {
                // Adding here, removing below and the contains check on bind all rely on MediaItem
                // equality.
                this.selectedItems.add(this.items.get(index));
            } else {
                this.selectedItems.remove(this.items.get(index));
            }
        }
        // A new title changes the image signature so the thumbnail is reloaded.
        String newTimestamp = String.valueOf(System.currentTimeMillis());
        this.items.get(index).setTitle(newTimestamp);
        this.listener.onSelected(index);
    }

    /**
     * Returns the live list, so callers see later reloads and title changes.
     */
    synchronized ArrayList<ShareUtils.MediaItem> getItems() {
        return this.items;
    }

    synchronized ArrayList<ShareUtils.MediaItem> getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * Compares sizes only; with no items both are 0 and this returns true.
     */
    public synchronized boolean isAllSelected() {
        return this.selectedItems.size() == this.items.size();
    }

    synchronized boolean isEmpty() {
        return this.items.size() == 0;
    }

    synchronized void reload() {
        // Removal is announced before clearing and insertion after refilling, so each notification
        // matches the list's state at that step; the selection is cleared along with the items.
        int prevSize = this.items.size();
        notifyItemRangeRemoved(0, prevSize);
        this.items.clear();
        this.items.addAll(this.queryImages(this.paths));
        this.selectedItems.clear();
        notifyItemRangeInserted(0, this.items.size());
    }

    synchronized void setSelectMode(boolean enable) {
        this.selectMode = enable;
    }

    /**
     * Either empties the selection or fills it with every item, then rebinds every cell so the
     * overlays follow the list.
     */
    synchronized void selectAll(boolean doSelect) {
        this.allSelected = doSelect;
        this.selectedItems.clear();
        if (this.allSelected) {
            this.selectedItems.addAll(this.items);
        }
        notifyItemRangeChanged(0, this.items.size());
    }

    @Override
    public int getItemCount() {
        // Never zero: an empty list still reports one cell for the placeholder.
        return this.items.size() > 0 ? this.items.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is an image cell and type 1 the placeholder; every position shares one type
        // because the list is either all images or empty.
        return this.items.size() > 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MediaViewHolder) {
            MediaViewHolder vh = (MediaViewHolder) holder;
            ItemMediaBinding binding = vh.binding;
            Glide.with(this.context)
                    .load(this.items.get(position).getFile())
                    .signature(new MediaKey(this.items.get(position).getTitle()))
                    .placeholder(R.drawable.media_placeholder)
                    .error(R.drawable.media_default)
                    .centerCrop()
                    .into(binding.thumbnailImage);
            // The position is captured at bind time and used by this listener until the holder is
            // bound again.
            binding.getRoot().setOnClickListener(v -> this.onItemClick(vh, position, v));
            // The overlay is redrawn from selectedItems on every bind, overriding whatever state a
            // recycled holder carried.
            binding.selectionOverlay.getRoot().setVisibility(this.selectedItems.contains(this.items.get(position)) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Matches getItemViewType: 0 inflates an image cell, any other type the placeholder
        // layout.
        if (viewType == 0) {
            ItemMediaBinding binding = ItemMediaBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new MediaViewHolder(binding);
        } else {
            View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_empty, parent, false);
            return new EmptyViewHolder(emptyView);
        }
    }

    static {
        IMAGE_EXTENSIONS = new String[]{"jpg", "jpeg", "png"};
    }

    /**
     * Implemented by the hosting screen to react after a tap has been applied.
     */
    interface SelectionListener {
        void onSelected(int index);
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        ItemMediaBinding binding;

        public MediaViewHolder(ItemMediaBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public boolean isChecked() {
            // Checked state lives only in the overlay's visibility.
            return this.binding.selectionOverlay.getRoot().getVisibility() == View.VISIBLE;
        }

        public void setChecked(boolean checked) {
            this.binding.selectionOverlay.getRoot().setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View v) {
            super(v);
        }
    }
}
