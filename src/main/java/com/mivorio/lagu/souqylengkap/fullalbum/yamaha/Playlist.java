/*
 * Holds an album's tracks, a current position and the play modes, and works out where next and
 * previous go. playOrder gives either the plain positions 0..n-1 or a cached shuffle, and both
 * moves step through that order. Three helpers create playlists: PlaylistBuilder from an album's
 * string arrays, PlaylistExpander from the same arrays with podcast feeds fetched and replaced by
 * their episodes, and PlaylistLoader, which writes a playlist to a JSON file and reads it back.
 * The loader and the expander keep a volatile state so another thread can cancel them while they
 * run.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An album's tracks with the current track, the play modes and the playback state the service
 * last reported. Indexes are positions in the list as shown; in SHUFFLE mode next and previous
 * walk a shuffled order of those positions instead.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: built from an album's resource arrays rather than put together by the user. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL for the next button; AUTOMATIC when a track has finished playing. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String artist;
    public String album;
    public String description;
    public String artwork;
    /** Asset folder that asset uris are relative to; null or empty for the assets root. */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Nothing in this class changes this field after construction, and it is not saved to JSON.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled by copying the constructor's list, so later changes to that list do not reach the
     * playlist. No method here adds or removes items afterwards.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Positions of items in shuffled play order; null until shuffle is called. */
    private int[] shuffleOrder;
    /**
     * -1 means no current track. setCurrentIndex keeps it at -1 or a valid position, and next and
     * previous only ever set positions taken from the play order.
     */
    private int currentIndex = -1;

    private static final Random random = new Random();

    Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        this.items.addAll(items);
    }

    /**
     * Whether the album's arrays hold an entry of the expandable (podcast) type, whose file entry
     * is then the feed URL.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The loop stops at the shorter array, so extra entries in either one are ignored. A
        // podcast entry whose file entry is empty does not count.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.fromText(types[i]) == AudioItem.TrackType.PODCAST &&
                    files[i].length() > 0)
                return true;
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index outside the list clears the current track (-1). */
    public void setCurrentIndex(int index)
    {
        // Example: with 5 items, both 7 and -3 become -1, while 4 is kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 check makes the answer for index -1 false, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** Position of the first item that isSameAs the given one, or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** Position of the first item with this uri, or -1. */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Objects.equals lets a null uri match an item whose uri is null.
            if (Objects.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so the tracks after it
     * are all still to be heard.
     */
    public void shuffle()
    {
        int n = items.size();
        int[] order = new int[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        // This is a Fisher-Yates shuffle: each i, counting down from the end, swaps with a random
        // j in 0..i, which gives every order the same chance.
        for (int i = n - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Example: the order {2,0,3,1} with current track 3 swaps positions 0 and 2, giving
        // {3,0,2,1}. With no current track, the shuffle is kept as it is.
        if (isValidIndex(currentIndex))
        {
            for (int i = 0; i < n; i++)
            {
                if (order[i] == currentIndex)
                {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        shuffleOrder = order;
    }

    /** The positions in the order next walks them. */
    private int[] playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // A missing order, or one made for a different number of items, is rebuilt, which also
            // moves the current track to the front. As a result, even hasSameOrder can create a
            // shuffle as a side effect.
            if (shuffleOrder == null || shuffleOrder.length != items.size())
                shuffle();
            return shuffleOrder;
        }
        // SEQUENTIAL mode builds a new array on each call. The cached shuffleOrder is left
        // untouched for a later switch back to SHUFFLE.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        return order;
    }

    private static int find(int[] order, int index)
    {
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == index)
                return i;
        }
        // Returns -1 when the position is not in the order, as happens for a currentIndex of -1.
        return -1;
    }

    /**
     * Moves to the next track of the play order. A finished track (AUTOMATIC) in ONE_TRACK mode is
     * played again. Past the last track the order starts over in ALL_TRACKS mode; otherwise
     * nothing moves and false is returned.
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // Only a finished track repeats; a MANUAL next in ONE_TRACK mode still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentIndex))
            return true;
        int[] order = playOrder();
        // With no current track, find gives -1, so position + 1 is 0 and playback starts at the
        // first track of the order.
        int position = find(order, currentIndex);
        // Example: in SEQUENTIAL mode with 3 items and current track 2, position is 2 and 3 is not
        // less than 3. OFF then returns false, while ALL_TRACKS wraps to track 0.
        if (position + 1 < order.length)
        {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track of the play order. Before the first track it wraps to the last
     * in ALL_TRACKS mode; otherwise nothing moves and false is returned.
     */
    public boolean previous()
    {
        if (items.isEmpty())
            return false;
        int[] order = playOrder();
        int position = find(order, currentIndex);
        // With no current track, previous starts at the first track of the order, just as next
        // does.
        if (position == -1)
        {
            currentIndex = order[0];
            return true;
        }
        if (position > 0)
        {
            currentIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            // Example: in the order {3,0,2,1} with current track 3, the position is 0. In
            // ALL_TRACKS mode, previous goes to 1, the last track of the order.
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    private boolean hasSameItems(Playlist other)
    {
        // Items are compared position by position, so the same tracks in another order do not
        // count as the same.
        if (other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** The same album list: same id and the same tracks in the same positions. */
    public boolean matches(Playlist other)
    {
        // Only the id and the tracks are compared; the title, modes, current index and shuffle
        // order may all differ.
        return other != null && (other == this ||
                (Objects.equals(id, other.id) && hasSameItems(other)));
    }

    /** The very same list object, e.g. the one the service already holds. */
    public boolean isIdentical(Object other)
    {
        return other == this;
    }

    /** The same tracks, walked in the same play order (the same shuffle, if shuffled). */
    public boolean hasSameOrder(Playlist other)
    {
        return other != null && (other == this ||
                (hasSameItems(other) && Arrays.equals(playOrder(), other.playOrder())));
    }

    /** Builds a playlist from an album's four string arrays, each entry becoming a track. */
    public static class PlaylistBuilder
    {
        /** Becomes the playlist's id. */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /** The arrays are read through the context given to fromResources. */
        public PlaylistBuilder(Context context)
        {
        }

        /**
         * Adds a track per entry of the files array, with the title, description and type at the
         * same position of the other arrays.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The loop runs over the files array and reads the other arrays at the same i, so each
            // of them must be at least as long; a shorter one throws
            // ArrayIndexOutOfBoundsException. Calling this again appends to the tracks already
            // added.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromText(types[i])));
            return this;
        }

        public Playlist build()
        {
            // path may be null, which gives a playlist with a null id. The constructor copies the
            // builder's item list, so build may be called more than once.
            Playlist playlist = new Playlist(path, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A SHUFFLE build shuffles at once; no track is current yet, so the whole order is
            // random.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a whole playlist as JSON in the app's files directory, with the time it was
     * saved. The state may be set to CANCELLED from another thread to stop a read.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Milliseconds since the epoch at which the file that was loaded had been saved. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        private void finish(LoaderState end)
        {
            // Only a RUNNING loader moves to its end state, so a cancel made while it runs is not
            // overwritten by FINISHED or FAILED.
            if (state == LoaderState.RUNNING)
                state = end;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a saved
         * playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            // The state is reset to RUNNING on every call, so a loader that was once cancelled can
            // run again.
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Cancellation is checked once per line. Returning here leaves the state
                    // CANCELLED and the earlier playlist in place.
                    if (isCancelled())
                        return;
                    text.append(line).append('\n');
                }
            }
            catch (IOException e)
            {
                // This also covers a missing file, so the caller sees FAILED together with the
                // exception.
                finish(LoaderState.FAILED);
                throw e;
            }
            try
            {
                JSONObject json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException. Like a bad enum name
                // rejected by valueOf, it ends as FAILED without an exception reaching the caller.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                finish(LoaderState.FINISHED);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist the last load read, or null. */
        public Playlist read(Context context)
        {
            // The context is not used. After a failed or cancelled load, the field still holds the
            // earlier playlist or the one given to the constructor.
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONObject json = new JSONObject();
                // The timestamp is written beside the playlist, not inside it, and load reads it
                // back into the timestamp field.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.FINISHED);
            }
            catch (JSONException e)
            {
                finish(LoaderState.FAILED);
                // JSON errors are wrapped so callers deal with only one exception type,
                // IOException.
                throw new IOException(e);
            }
            catch (IOException e)
            {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            // source is left out when it is null, and fromJson then reads it back as null.
            if (playlist.source != null)
                json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // currentIndex is saved but the shuffle order is not. fromJson makes a new shuffle
            // with the saved track first.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("description", item.description);
                // Types are stored by enum name and read back with valueOf, so renaming a
                // TrackType constant makes older files fail to load.
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject entry = array.getJSONObject(i);
                // uri and type are required: getString throws JSONException when either one is
                // missing.
                AudioItem item = new AudioItem(entry.getString("uri"), optString(entry, "title"),
                        optString(entry, "description"),
                        AudioItem.TrackType.valueOf(entry.getString("type")));
                item.album = optString(entry, "album");
                item.artist = optString(entry, "artist");
                item.year = optString(entry, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(optString(json, "id"), items);
            playlist.title = optString(json, "title");
            playlist.artist = optString(json, "artist");
            playlist.album = optString(json, "album");
            playlist.description = optString(json, "description");
            playlist.artwork = optString(json, "artwork");
            playlist.folder = optString(json, "folder");
            playlist.ownerClassName = optString(json, "ownerClassName");
            String source = optString(json, "source");
            if (source != null)
                playlist.source = PlaylistSource.valueOf(source);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // An index outside the loaded items becomes -1 through setCurrentIndex.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /** The string under the name, or null when it is missing or JSON null. */
        private static String optString(JSONObject json, String name)
        {
            // Checking isNull first keeps a JSON null, like a missing key, from being turned into
            // a string.
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Builds a playlist from an album's four arrays like PlaylistBuilder, but each podcast entry is
     * fetched over HTTP and replaced by the feed's episodes (remote tracks). The feed's author,
     * title, image and description fill in the playlist's artist, album, artwork and description.
     */
    public static class PlaylistExpander
    {
        public String artist;
        public String album;
        public String description;
        public String artwork;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because cancel may be called from another thread while expand runs.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Set only while a feed is being fetched, so that cancel can disconnect it and make the
         * blocked read fail.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops the expansion; a feed being downloaded is disconnected. */
        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
            // The field is read once into a local, since expand may set it to null at any moment.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        /**
         * Adds the tracks of the four arrays, expanding podcast entries. A feed that cannot be
         * fetched or parsed leaves the expander FAILED, and build then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes)
        {
            // A cancel made before expand begins skips all the work and leaves build returning
            // null.
            if (isCancelled())
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            try
            {
                // Cancellation is checked between entries. Within a feed, parseFeed checks it on
                // each event, and a disconnect makes the open read fail.
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.fromText(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST)
                        addFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                if (state == PlaylistLoader.LoaderState.RUNNING)
                    state = PlaylistLoader.LoaderState.FINISHED;
            }
            catch (IOException | XmlPullParserException | IllegalArgumentException e)
            {
                // A disconnect from cancel also lands here as an IOException. The RUNNING check
                // keeps such a run CANCELLED rather than FAILED.
                if (state == PlaylistLoader.LoaderState.RUNNING)
                    state = PlaylistLoader.LoaderState.FAILED;
            }
            finally
            {
                // Cleared on every exit, so cancel only ever reaches the connection of a running
                // expand.
                connection = null;
            }
            return this;
        }

        /** The expanded playlist, or null unless expand finished. */
        public Playlist build()
        {
            // Example: a cancelled or failed expand gives null, even if some tracks were already
            // added to items.
            if (state != PlaylistLoader.LoaderState.FINISHED)
                return null;
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.artist = artist;
            playlist.album = album;
            playlist.description = description;
            playlist.artwork = artwork;
            return playlist;
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException
        {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before connecting, so cancel can reach a connection that is still waiting
            // on the network.
            connection = c;
            // 15000 ms means 15 seconds each for connecting and between reads before a
            // SocketTimeoutException, which is an IOException.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            try
            {
                // Any final status other than 200 throws, which fails the whole expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                try (InputStream in = c.getInputStream())
                {
                    parseFeed(in);
                }
            }
            finally
            {
                // disconnect runs on every path, including after a parse error or a cancel.
                c.disconnect();
            }
        }

        /**
         * Reads an RSS feed: the channel's title, itunes:author, image and description, and each
         * item with an enclosure as a remote track (its title and description, the enclosure url).
         */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names arrive as written, such as itunes:image, and
            // that is how the tag tests below match them.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(in, null);

            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String channelTitle = null;
            String channelAuthor = null;
            String channelImage = null;
            String channelDescription = null;
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String itemUrl = null;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next())
            {
                // A cancel ends parsing at once; this feed's episodes are dropped and the channel
                // fields are left unchanged.
                if (isCancelled())
                    return;
                String name = parser.getName();
                // Channel fields are set only outside an item, and titles and descriptions only
                // outside image, so an image's own title does not replace the channel title.
                // itunes:image is taken every time it appears, while image/url is taken only when
                // no image is known yet, so itunes:image wins in either order.
                if (event == XmlPullParser.START_TAG)
                {
                    if ("item".equals(name))
                    {
                        inItem = true;
                        // A new item clears the previous item's fields, so one item's values never
                        // carry over into the next.
                        itemTitle = itemDescription = itemUrl = null;
                    }
                    else if ("enclosure".equals(name) && inItem)
                        itemUrl = parser.getAttributeValue(null, "url");
                    else if ("itunes:image".equals(name) && !inItem)
                        channelImage = parser.getAttributeValue(null, "href");
                    else if ("image".equals(name) && !inItem)
                        inImage = true;
                    else if ("url".equals(name) && inImage && channelImage == null)
                        channelImage = parser.nextText().trim();
                    else if ("title".equals(name) && !inImage)
                    {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // which the loop then steps past.
                        if (inItem)
                            itemTitle = parser.nextText().trim();
                        else
                            channelTitle = parser.nextText().trim();
                    }
                    else if ("description".equals(name) && !inImage)
                    {
                        if (inItem)
                            itemDescription = parser.nextText().trim();
                        else
                            channelDescription = parser.nextText().trim();
                    }
                    else if ("itunes:author".equals(name) && !inItem)
                        channelAuthor = parser.nextText().trim();
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    if ("image".equals(name))
                        inImage = false;
                    else if ("item".equals(name))
                    {
                        inItem = false;
                        // An item without an enclosure url is not a playable episode and is
                        // dropped.
                        if (itemUrl != null && itemUrl.length() > 0)
                            episodes.add(new AudioItem(itemUrl, itemTitle, itemDescription,
                                    AudioItem.TrackType.REMOTE));
                    }
                }
            }

            // Album and artist are set after the whole feed has been read, so channel fields that
            // come after the items still reach every episode.
            for (AudioItem episode : episodes)
            {
                episode.album = channelTitle;
                episode.artist = channelAuthor;
            }
            items.addAll(episodes);
            // Only the values this feed provides replace the public fields. Values set beforehand,
            // or by an earlier feed, are kept when this feed lacks them, and with several feeds
            // the last one's values win.
            if (channelTitle != null)
                album = channelTitle;
            if (channelAuthor != null)
                artist = channelAuthor;
            if (channelImage != null)
                artwork = channelImage;
            if (channelDescription != null)
                description = channelDescription;
        }
    }
}
