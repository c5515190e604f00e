/*
 * Queries the media store for images and videos, groups them into albums by bucket name, and feeds
 * a RecyclerView in one of three modes: albums, or the photos or the videos of one album. loadData
 * fills the lists, and setAlbumIndex followed by setMediaType narrows photos and videos to the
 * chosen album. Item count, holder creation and binding all switch on that mode, so it must be set
 * before the list binds. Media taps toggle a mark that is kept in a set, so it survives view
 * recycling, and each toggle is reported to the listener; album taps report the album's position.
 */
package com.brarovex.qshare.client.media;

import com.brarovex.qshare.R;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.common.ShareUtils;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String[] IMAGE_MIME_TYPES = new String[]{"image/png", "image/jpeg"};
    private static final String[] IMAGE_EXTENSIONS = new String[]{"jpg", "jpeg", "png"};
    private static final String[] VIDEO_MIME_TYPES = new String[]{"video/mp4", "video/webm", "video/quicktime"};
    private static final String[] VIDEO_EXTENSIONS = new String[]{"mp4", "webm", "mov"};
    private Context context;
    /**
     * Maps a bucket name to its items, images and videos together; loadData rebuilds it and turns
     * each entry into an album.
     */
    private HashMap<String, ArrayList<ShareUtils.MediaItem>> buckets;
    private ArrayList<ShareUtils.MediaGroup> albums;
    /**
     * After loadData these two lists hold every image and every video; once setMediaType is given
     * 1 or 2 they hold only the chosen album's items.
     */
    private ArrayList<ShareUtils.MediaItem> photos;
    private ArrayList<ShareUtils.MediaItem> videos;
    // 0: albums, 1: photos, 2: videos
    private int mediaType;
    /**
     * Position in albums that setMediaType reads; it must be a valid index whenever the mode is 1
     * or 2.
     */
    private int albumIndex;
    private MediaSelectionListener listener;
    // The marked items, so a rebind shows each item's own mark.
    private final Set<ShareUtils.MediaItem> selectedItems = new HashSet<>();
    /**
     * The last media cell tapped, kept so setSelectedViewEnabled can switch it on or off; it is
     * null until the first tap.
     */
    private View selectedView;

    /**
     * Does nothing before any media cell has been tapped.
     */
    public void setSelectedViewEnabled(boolean enabled) {
        if (selectedView != null) {
            selectedView.setEnabled(enabled);
        }
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * Mode 1 checks photos; every other mode, album mode included, checks videos.
     */
    public boolean isCurrentEmpty() {
        if (mediaType == 1) {
            return photos.isEmpty();
        }
        return videos.isEmpty();
    }

    /**
     * The callbacks the adapter drives. Selection start and end pass the whole current list. Item
     * clicks pass the list, the tapped index and "add" or "remove". Album clicks pass the album
     * list and the album's position.
     */
    interface MediaSelectionListener {
        void onSelectionStart(ArrayList<ShareUtils.MediaItem> medias);

        void onSelectionEnd(ArrayList<ShareUtils.MediaItem> medias);

        void onItemClick(ArrayList<ShareUtils.MediaItem> medias, int pos, String action);

        void onAlbumClick(ArrayList<ShareUtils.MediaGroup> medias, int pos);
    }

    /**
     * Loads the media store right away, so the lists exist before any mode is set or any count is
     * asked for.
     */
    MediaAdapter(Context context, MediaSelectionListener listener) {
        this.context = context;
        this.listener = listener;
        loadData();
    }

    /**
     * Appends the item to its bucket's list, creating the list on first use; for example, two
     * images in "Camera" give one list of two. A key that is present with a null list drops the
     * item.
     */
    private void addToBucket(String bucketName, ShareUtils.MediaItem item) {
        if (buckets.keySet().contains(bucketName)) {
            ArrayList<ShareUtils.MediaItem> temp = buckets.get(bucketName);
            if (temp != null) {
                temp.add(item);
            }
        } else {
            ArrayList<ShareUtils.MediaItem> list = new ArrayList<>();
            list.add(item);
            buckets.put(bucketName, list);
        }
    }

    /**
     * Reads every image row with no filter or sort order and keeps those whose path ends in jpg,
     * jpeg or png, in any case. Each kept item is added both to its bucket and to the photo list.
     */
    private void loadImages() {
        Uri imagesCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // 0
                MediaStore.Images.Media.DISPLAY_NAME,  // 1
                MediaStore.Images.Media.DATA, // 2 path
                MediaStore.Images.Media.MIME_TYPE, // 3
                MediaStore.Images.Media._ID, //4
                MediaStore.Images.Media.WIDTH, //5
                MediaStore.Images.Media.HEIGHT //6
        };
        // With null selection, arguments and sort order the query returns all rows in provider
        // order; a null cursor adds nothing.
        Cursor cursor = context.getContentResolver().query(
                imagesCollection,
                projection,
                null,
                null,
                null);
        // One timestamp, taken before the loop, is shared by every item of this load.
        String now = String.valueOf(System.currentTimeMillis());
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    // Takes the text after the last dot; for example, "/dcim/a.JPG" gives "JPG",
                    // which matches. With no dot, lastIndexOf is -1 and the whole path is taken.
                    String extension = path.substring(path.lastIndexOf(".") + 1);
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    if (Arrays.stream(IMAGE_EXTENSIONS).anyMatch(i -> i.equalsIgnoreCase(extension))) {
                        File file = new File(path);
                        // Images carry the platform's image media-type code and videos carry 2;
                        // setMediaType later sorts items into photos and videos by the codes 1 and
                        // 2.
                        ShareUtils.MediaItem mediaItem = new ShareUtils.MediaItem(file, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, id, now);
                        addToBucket(bucketName, mediaItem);
                        photos.add(mediaItem);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Walks the video rows the same way loadImages walks images, also reading duration, width and
     * height, and keeps paths ending in mp4, webm or mov.
     */
    private void loadVideos() {
        Uri videosCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, // 0
                MediaStore.Video.Media.DISPLAY_NAME,  // 1
                MediaStore.Video.Media.DATA, // 2 path
                MediaStore.Video.Media.MIME_TYPE, // 3
                MediaStore.Video.Media.DURATION, // 4
                MediaStore.Video.Media._ID, //5
                MediaStore.Video.Media.WIDTH, //6
                MediaStore.Video.Media.HEIGHT //7
        };
        Cursor cursor = context.getContentResolver().query(
                videosCollection,
                projection,
                null,
                null,
                null);
        String now = String.valueOf(System.currentTimeMillis());
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    String extension = path.substring(path.lastIndexOf(".") + 1);
                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    // The flag is set from the file extension, as in loadImages.
                    boolean matchMimeType = Arrays.stream(VIDEO_EXTENSIONS).anyMatch(i -> i.equalsIgnoreCase(extension));
                    int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                    int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                    if (matchMimeType) {
                        File file = new File(path);
                        ShareUtils.MediaItem mediaItem = new ShareUtils.MediaItem(file, 2, id, duration, width, height, now);
                        addToBucket(bucketName, mediaItem);
                        this.videos.add(mediaItem);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Replaces all four collections, so lists that setMediaType had narrowed go back to all media.
     * The mode must therefore be applied again afterwards, as MediaFragment.onRefresh does.
     */
    void loadData() {
        this.buckets = new HashMap<>();
        this.albums = new ArrayList<>();
        this.photos = new ArrayList<>();
        this.videos = new ArrayList<>();
        loadImages();
        loadVideos();
        // Creates one album per bucket, in the map's iteration order; album positions and
        // albumIndex refer to that order in the rebuilt list.
        Set<String> buckets = this.buckets.keySet();
        for (String bucketName : buckets) {
            ShareUtils.MediaGroup mediaGroup = new ShareUtils.MediaGroup(bucketName, this.buckets.get(bucketName));
            albums.add(mediaGroup);
        }
    }

    /**
     * In modes 1 and 2 this marks every item of the current list and passes that list to the
     * listener; album mode does nothing. The adapter is not notified here, so marks appear as
     * cells are rebound.
     */
    public void startSelection() {
        switch (mediaType) {
            case 0:
                break;
            case 1:
                selectedItems.addAll(this.photos);
                listener.onSelectionStart(this.photos);
                break;
            case 2:
                selectedItems.addAll(this.videos);
                listener.onSelectionStart(this.videos);
                break;
        }
    }

    /**
     * Takes effect only at the next setMediaType call with 1 or 2.
     */
    public void setAlbumIndex(int pos) {
        this.albumIndex = pos;
    }

    /**
     * Mode 0 leaves the lists untouched. Modes 1 and 2 rebuild both photos and videos from the
     * album at albumIndex, so with no albums or an out-of-range index the get throws. Items with
     * any other type code go into neither list.
     */
    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
        if (mediaType == 0) {
            return;
        }
        photos.clear();
        videos.clear();
        for (ShareUtils.MediaItem item : this.albums.get(this.albumIndex).getItems()) {
            if (item.getMediaType() == 1) {
                photos.add(item);
            } else if (item.getMediaType() == 2) {
                videos.add(item);
            }
        }
    }

    /**
     * Clears every mark first, then in modes 1 and 2 hands the current list to the listener.
     */
    public void finishSelection() {
        selectedItems.clear();
        switch (mediaType) {
            case 0:
                break;
            case 1:
                listener.onSelectionEnd(this.photos);
                break;
            case 2:
                listener.onSelectionEnd(this.videos);
                break;
        }
    }

    /**
     * An unknown mode gives zero rows.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        switch (this.mediaType) {
            case 0:
                size = this.albums.size();
                break;
            case 1:
                size = this.photos.size();
                break;
            case 2:
                size = this.videos.size();
                break;
            default:
                break;
        }
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each cast relies on onCreateViewHolder having built the holder under the same mode,
        // which is why the fragments notify the adapter after each mode change.
        switch (this.mediaType) {
            case 0:
                ((AlbumViewHolder) holder).bind(this.albums.get(position));
                break;
            case 1:
                ((MediaViewHolder) holder).bind(this.photos.get(position));
                break;
            case 2:
                ((MediaViewHolder) holder).bind(this.videos.get(position));
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; the holder class follows the current mode.
        if (this.mediaType == 0) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.holder_album_item, null);
            return new AlbumViewHolder(view);
        } else {
            View view = LayoutInflater.from(this.context).inflate(R.layout.holder_media_item, null);
            return new MediaViewHolder(view);
        }
    }

    /**
     * One album row, showing a cover, a name and a count, and reporting its position when tapped.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ShareUtils.MediaGroup album;
        private ImageView thumbnail;
        private TextView nameView;
        private TextView countView;

        AlbumViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
            this.nameView = itemView.findViewById(R.id.name);
            this.countView = itemView.findViewById(R.id.count);
        }

        /**
         * Glide loads the album's first file as the cover, showing a placeholder while it loads
         * and a fallback image on error.
         */
        void bind(ShareUtils.MediaGroup album) {
            this.album = album;
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(album.getFirstFile())
                    .placeholder(R.drawable.media_placeholder)
                    .error(R.drawable.media_default);
            requestBuilder.centerCrop().into(thumbnail);
            this.nameView.setText(album.getName());
            this.countView.setText(String.valueOf(album.getCount()));
        }

        @Override
        public void onClick(View v) {
            // The position comes from indexOf on the current album list, so an album that is no
            // longer in it gives -1.
            listener.onAlbumClick(albums, albums.indexOf(album));
        }
    }

    /**
     * One grid cell for a photo or video, with an optional duration label and a selection mark.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ShareUtils.MediaItem item;
        private ImageView thumbnail;
        private TextView durationView;
        private View selectionMark;

        MediaViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
            this.durationView = itemView.findViewById(R.id.duration);
            this.selectionMark = itemView.findViewById(R.id.selection_mark);
        }

        /**
         * The duration label shows only for type-2 items. The mark is set from selectedItems
         * rather than from the view's state, because a recycled view still has the previous item's
         * visibility.
         */
        void bind(ShareUtils.MediaItem item) {
            this.item = item;
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(item.getFile())
                    .placeholder(R.drawable.media_placeholder)
                    .error(R.drawable.media_default);
            requestBuilder.centerCrop().into(thumbnail);
            if (item.getMediaType() == 2) {
                this.durationView.setVisibility(View.VISIBLE);
                this.durationView.setText(ShareUtils.formatDuration(this.item.getDuration()));
            } else {
                this.durationView.setVisibility(View.GONE);
            }
            if (selectedItems.contains(item)) {
                this.selectionMark.setVisibility(View.VISIBLE);
            } else {
                this.selectionMark.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Recorded so setSelectedViewEnabled can act on this cell later.
            selectedView = v;
            String action = "";
            // The mark's visibility is the toggle state: hidden means add and shown means remove.
            // For example, tapping an unmarked photo shows the mark, adds the photo and sends
            // "add". An INVISIBLE mark leaves the action empty.
            if (selectionMark.getVisibility() == View.GONE) {
                selectionMark.setVisibility(View.VISIBLE);
                selectedItems.add(item);
                action = "add";
            } else if (selectionMark.getVisibility() == View.VISIBLE) {
                selectionMark.setVisibility(View.GONE);
                selectedItems.remove(item);
                action = "remove";
            }
            // Album mode never creates media cells, so it has no case here.
            switch (mediaType) {
                case 1:
                    listener.onItemClick(photos, photos.indexOf(item), action);
                    break;
                case 2:
                    listener.onItemClick(videos, videos.indexOf(item), action);
                    break;
            }

        }
    }
}
