/*
 * Parcelable record of four strings (title, detail, group key and note) that can be passed between
 * Android components. The parcel constructor reads the strings back in the same order that
 * writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkItem implements Parcelable
{
    /**
     * Leaves all four fields null.
     */
    public NetworkItem() { }

    public NetworkItem(String title, String addr, String groupKey, String note)
    {
        this.title = title;
        this.detail = addr;
        this.groupKey = groupKey;
        this.note = note;
    }

    public String getTitle() { return title; }

    public String getDetail() { return detail; }

    public String getNote() { return note; }

    public String getGroupKey() { return groupKey; }

    /**
     * Only the title has a setter; the fields are package-private, so other classes in app.model
     * can set them directly.
     */
    public void setTitle(String title) { this.title = title; }
    String title;
    String detail;
    String groupKey;
    String note;

    /**
     * The read order must match writeToParcel, or the fields come back swapped.
     */
    protected NetworkItem(Parcel in)
    {
        title = in.readString();
        detail = in.readString();
        groupKey = in.readString();
        note = in.readString();
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeString(groupKey);
        dest.writeString(note);
    }

    public static final Creator<NetworkItem> CREATOR = new Creator<NetworkItem>()
    {
        @Override public NetworkItem createFromParcel(Parcel in) { return new NetworkItem(in); }

        @Override public NetworkItem[] newArray(int size) { return new NetworkItem[size]; }
    };
}
