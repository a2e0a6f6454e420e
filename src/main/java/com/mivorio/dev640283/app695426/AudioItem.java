package com.mivorio.dev640283.app695426;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a bundled asset, a remote audio file, a live stream or a feed whose
 * episodes replace it when the playlist is expanded.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of an item, named in the playlists' track-type arrays by its token.
     */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), LIVE("live"), FEED("feed");

        public final String token;

        TrackType(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The type named by a track-type token; an unknown token throws IllegalArgumentException.
         */
        public static TrackType fromToken(String token) {
            for (TrackType type : values()) {
                if (type.token.equals(token)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(TrackType.REMOTE, null, null, null);

    public final TrackType type;
    /** Asset file name, relative to the playlist folder, or the URL of a remote item. */
    public final String uri;
    public final String title;
    public final String description;
    public String artist;
    public String album;
    public String year;
    public String genre;

    public AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that stands for "no item"; it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other == this || (other != null && uri != null && type == other.type && uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded for offline use. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True when the item has a URL worth showing or sharing, that is when it is not an asset. */
    public boolean isStream() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
