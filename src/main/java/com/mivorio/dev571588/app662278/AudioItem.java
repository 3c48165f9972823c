package com.mivorio.dev571588.app662278;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. It travels in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The playlists' track type arrays hold these names.
     */
    public enum Type {
        /** A file bundled in the app's assets, inside the playlist's folder. */
        ASSET,
        /** A file on a server, which may be downloaded into the cache. */
        REMOTE_FILE,
        /** A live stream: it has no end and can't be cached. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are items of the same track; false when either is null or empty. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri) && a.type == b.type;
    }

    public boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /** True when the uri is an address that can be shared, not a file inside the app. */
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
                json.optString("description", null), Type.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
