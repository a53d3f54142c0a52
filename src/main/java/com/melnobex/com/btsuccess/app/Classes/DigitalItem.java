/*
 * A value object for one piece of digital content, carrying its name, URLs, position, flags and
 * watched time. It can be passed between Android components either by parcel or by Java
 * serialization. writeToParcel and the private Parcel constructor form one format and must stay in
 * the same field order.
 */
package com.melnobex.com.btsuccess.app.Classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DigitalItem implements Parcelable, Serializable
{
    private String name;
    private String downloadUrl;
    private int ordinal;
    private String imageUrl;
    private String hdVideoUrl;
    private String videoUrl;
    /**
     * Boxed, so these two flags stay null until set, and isLesson() or getIsDownload() then return
     * null.
     */
    private Boolean isLesson;
    private Boolean isDownload;
    /**
     * Defaults to 0 until set.
     */
    private int watchedSeconds;

    public DigitalItem()
    {

    }

    public Boolean isLesson()
    {
        return this.isLesson;
    }

    public void setIsLesson(Boolean isLesson)
    {
        this.isLesson = isLesson;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDownloadUrl()
    {
        return this.downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }

    public int getOrdinal()
    {
        return this.ordinal;
    }

    public void setOrdinal(int ordinal)
    {
        this.ordinal = ordinal;
    }

    public String getImageUrl()
    {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getHdVideoUrl()
    {
        return this.hdVideoUrl;
    }

    public void setHdVideoUrl(String hdVideoUrl)
    {
        this.hdVideoUrl = hdVideoUrl;
    }

    public String getVideoUrl()
    {
        return this.videoUrl;
    }

    public void setVideoUrl(String videoUrl)
    {
        this.videoUrl = videoUrl;
    }

    public Boolean getIsDownload()
    {
        return isDownload;
    }

    public void setIsDownload(Boolean isDownload)
    {
        this.isDownload = isDownload;
    }

    public int getWatchedSeconds()
    {
        return this.watchedSeconds;
    }

    public void setWatchedSeconds(int seconds)
    {
        this.watchedSeconds = seconds;
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor, since a parcel
     * carries values by position, not by name.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.name);
        dest.writeString(this.downloadUrl);
        dest.writeInt(this.ordinal);
        dest.writeString(this.imageUrl);
        dest.writeString(this.hdVideoUrl);
        dest.writeString(this.videoUrl);

        // writeValue records a type tag with the value, so a null flag survives the round trip
        // where writeInt would not.
        dest.writeValue(this.isLesson);
        dest.writeValue(this.isDownload);
        dest.writeInt(this.watchedSeconds);
    }

    /**
     * Android finds this field by name when rebuilding a DigitalItem from a parcel, for example
     * out of an Intent extra.
     */
    public static Parcelable.Creator<DigitalItem> CREATOR =
            new Parcelable.Creator<DigitalItem>()
            {
                public DigitalItem createFromParcel(Parcel in)
                {
                    return new DigitalItem(in);
                }

                public DigitalItem[] newArray(int size)
                {
                    return new DigitalItem[size];
                }
            };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Reordering either side shifts
     * every later value.
     */
    private DigitalItem(Parcel parcel)
    {
        this.name = parcel.readString();
        this.downloadUrl = parcel.readString();
        this.ordinal = parcel.readInt();
        this.imageUrl = parcel.readString();
        this.hdVideoUrl = parcel.readString();
        this.videoUrl = parcel.readString();

        this.isLesson = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.isDownload = (Boolean)parcel.readValue(Boolean.class.getClassLoader());
        this.watchedSeconds = parcel.readInt();
    }
}
