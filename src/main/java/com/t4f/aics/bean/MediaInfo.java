/*
 * Carries one previewable media item: its id, its URL and whether it is a video. It can pass
 * between Android components as a Parcelable. The parcel constructor reads the fields in the same
 * order writeToParcel writes them, so the two must change together.
 */
package com.t4f.aics.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 预览的图片或视频
 */
public class MediaInfo implements Parcelable {
    private String uniqueId;
    private String url;
    private boolean video;

    public MediaInfo() {
    }

    protected MediaInfo(Parcel in) {
        uniqueId = in.readString();
        url = in.readString();
        // The flag is sent as an int, 1 for video and 0 otherwise, to match writeInt in
        // writeToParcel.
        video = in.readInt() != 0;
    }

    /**
     * The platform looks up this static field to rebuild instances from a parcel.
     */
    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueId);
        dest.writeString(url);
        dest.writeInt(video ? 1 : 0);
    }
}
