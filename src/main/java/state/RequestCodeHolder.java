/*
 * Keeps one process-wide instance, created eagerly, whose fields screens set and later read back.
 * The current and last request codes both start at 1100 and change only through their setters.
 * setItems stores the caller's list itself, not a copy, so later edits to that list show through
 * getMediaItems.
 */
package state;

import java.util.ArrayList;

import app.common.ShareUtils;

/**
 * Holds the request code of the media screens and the media selection handed from one screen to
 * the next. 1100 is a mirror or album share (the default), 1101 and 1102 the media shares.
 */
public class RequestCodeHolder {
    private static final int DEFAULT_REQUEST_CODE = 1100;
    private static final RequestCodeHolder instance = new RequestCodeHolder();

    private int requestCode = DEFAULT_REQUEST_CODE;
    private int lastRequestCode = DEFAULT_REQUEST_CODE;
    /**
     * Empty until setItems replaces it; it becomes null only if a null list is passed.
     */
    private ArrayList<ShareUtils.MediaItem> mediaItems = new ArrayList<>();
    /**
     * Starts at 0 and is never checked against the list size, in setItems or in setIndex.
     */
    private int index;
    private boolean autoPlay;

    private RequestCodeHolder() {
    }

    public static RequestCodeHolder getInstance() {
        return instance;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getDefaultRequestCode() {
        return DEFAULT_REQUEST_CODE;
    }

    public int getLastRequestCode() {
        return lastRequestCode;
    }

    public void setLastRequestCode(int lastRequestCode) {
        this.lastRequestCode = lastRequestCode;
    }

    /**
     * Stores the selection, the index to start at and whether playback starts by itself.
     */
    public void setItems(ArrayList<ShareUtils.MediaItem> mediaItems, int index, boolean autoPlay) {
        this.mediaItems = mediaItems;
        this.index = index;
        this.autoPlay = autoPlay;
    }

    public ArrayList<ShareUtils.MediaItem> getMediaItems() {
        return mediaItems;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }
}
