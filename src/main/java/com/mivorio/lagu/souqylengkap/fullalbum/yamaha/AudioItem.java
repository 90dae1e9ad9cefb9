/*
 * Holds one playlist track's uri, display texts and TrackType, and passes between components as a
 * Parcelable. The constructor sets only uri, title, description and type; album, artist and year
 * start null and are assigned afterwards. isSameAs and areSame decide identity from type and uri
 * alone. The parcel carries all seven fields in one fixed order, with the type written by its
 * constant name.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is read according to the type: an asset path (relative to the
 * playlist folder), a file path, or an http(s) URL for remote files, live streams and podcast
 * feeds.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track. The album arrays (R.array.AudioNNN_track_types) name it in lower case:
     * "asset", "file", "remote", "live_stream" or "podcast". A podcast entry is a feed URL that the
     * PlaylistExpander turns into the feed's episodes.
     */
    public enum TrackType
    {
        ASSET,
        FILE,
        REMOTE,
        LIVE_STREAM,
        PODCAST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** Reads an entry of a track types array, e.g. "live_stream" gives LIVE_STREAM. */
        static TrackType fromText(String text)
        {
            // trim and Locale.ROOT make " Remote " read as REMOTE in any device locale. An unknown
            // word makes valueOf throw IllegalArgumentException, and a null text throws
            // NullPointerException.
            return valueOf(text.trim().toUpperCase(Locale.ROOT));
        }
    }

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no track, for "nothing is playing". */
    public static AudioItem empty()
    {
        // The empty item has type FILE and an empty uri, so areSame treats any two empty items as
        // the same.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** Whether the track is fetched over the network: remote files and live streams. */
    public boolean isDownloadable()
    {
        // ASSET, FILE and PODCAST items give false.
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /** Whether the uri is a web address worth showing or sharing along with the title. */
    public boolean isLink()
    {
        // The prefix test is case-sensitive and gives false for a null uri.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track: same uri and same type. Titles may differ between a saved and a built list. */
    public boolean isSameAs(AudioItem other)
    {
        // Titles and other texts are ignored, and a null uri matches only another null uri of the
        // same type.
        return other != null && (other == this ||
                (type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri))));
    }

    /** isSameAs for two items of which either may be null; two nulls count as the same. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Example: (null, null) is true through a == b; (item, null) is false because isSameAs
        // rejects null; (null, item) is false because a is null.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order here must match the read order in createFromParcel field for field, or
        // values land in the wrong fields.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        // The type is written by its constant name, so renaming a TrackType constant stops parcels
        // that carry the old name from being read.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description,
                    type == null ? null : TrackType.valueOf(type));
            // album, artist and year are set after construction because the constructor does not
            // take them.
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
