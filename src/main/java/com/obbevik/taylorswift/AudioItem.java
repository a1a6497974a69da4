/*
 * Data object for one playlist track, with its source location and display tags. It is passed
 * between components as a Parcelable. Two comparisons exist: matches identifies the same source by
 * type and uri, while areEqual compares every field and is used to decide whether a paused track
 * may simply resume.
 */
package com.obbevik.taylorswift;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (uri and type) and what is known about it.
 * Parcelable, so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of entries in a screen's track arrays (the _types entries, in upper case).
     */
    public enum ItemType {
        /** A bundled file in assets/&lt;playlist folder&gt;/, the uri is its file name. */
        ASSET,
        /** A remote audio file, the uri is its http URL. */
        REMOTE,
        /** A live stream, the uri is its http URL. */
        LIVE,
        /** A remote playlist file (M3U) whose entries become REMOTE tracks when expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * The fields are public and mutable, so holders can fill in tags such as artist or year after
     * construction.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public ItemType type;

    public AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that stands for no track: empty texts, and neither a stream nor cacheable.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", ItemType.ASSET);
    }

    /**
     * True for remote files and live streams, whose uri is an http(s) URL.
     */
    public boolean isStream() {
        return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return type == ItemType.REMOTE;
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /**
     * Whether the other item is the same track: same type and same uri.
     */
    public boolean matches(AudioItem other) {
        // Title and tags are ignored, so a copy with edited metadata still matches the original.
        return (other != null) && (type == other.type) && same(uri, other.uri);
    }

    /**
     * Whether both items are null, or hold equal values in every field.
     */
    public static boolean areEqual(AudioItem first, AudioItem second) {
        if (first == second) return true;
        if ((first == null) || (second == null)) return false;
        return (first.type == second.type)
                && same(first.uri, second.uri)
                && same(first.title, second.title)
                && same(first.description, second.description)
                && same(first.artist, second.artist)
                && same(first.album, second.album)
                && same(first.year, second.year);
    }

    static boolean same(String first, String second) {
        // Null-safe string equality: two nulls count as equal, and null never equals a non-null
        // string.
        return (first == null) ? (second == null) : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields must be read back in exactly this order; createFromParcel mirrors it.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written as its enum name, and null is preserved as null.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            // ItemType.valueOf throws IllegalArgumentException for a name that is not one of the
            // constants.
            item.type = (typeName != null ? ItemType.valueOf(typeName) : null);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
