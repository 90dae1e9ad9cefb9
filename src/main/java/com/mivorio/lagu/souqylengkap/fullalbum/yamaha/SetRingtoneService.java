/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, the asset
 * folder and the ringtone type from the extras, then rejects live streams and storage that is not
 * mounted. Next it opens the source and only then creates the MediaStore entry, copies the bytes
 * into that entry through the content resolver, and finally registers it with RingtoneManager.
 * Each handled outcome, including an IOException, ends in exactly one local broadcast. An
 * unsupported ringtone type instead throws IllegalArgumentException from getRingtoneTypeName
 * before any check, and nothing here catches it.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: adds it to the MediaStore
 * as that kind of sound in the matching public directory of the external storage, copies it there
 * from the assets, the download cache or its file, and hands it to RingtoneManager. The outcome is
 * broadcast locally as RINGTONE_SET or ERROR, with a message for the user in EXTRA_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Must hold a Parcelable AudioItem, because onHandleIntent reads item.type straight away.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_ITEM";
    /**
     * Optional asset subfolder; null or empty means the asset sits at the root of the assets.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, read as TYPE_RINGTONE
     * when the extra is absent.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_MESSAGE = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.MESSAGE";

    static final String BROADCAST_RINGTONE_SET = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.lagu.souqylengkap.fullalbum.yamaha.SetRingtoneService.ERROR";

    /** The cache file that the screens select as the shared download cache. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Resolved first so that every later message can name the kind of sound; any other type
        // throws here.
        String typeName = getRingtoneTypeName(ringtoneType);

        if (item.type.isLiveStream()) {
            broadcast(BROADCAST_ERROR, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcast(BROADCAST_ERROR, getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }

        // The source is opened before the MediaStore entry exists, so an unreadable source lands
        // in the IOException branch before any entry is inserted.
        try (InputStream in = openTrack(item, folder)) {
            Uri uri = addToMediaStore(item, ringtoneType);
            // insert returns null when the provider creates no row, and that gives no detail
            // beyond the generic error message.
            if (uri == null) {
                broadcast(BROADCAST_ERROR, getString(R.string.error_unknown_error));
                return;
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // Copies up to 8192 bytes per read, writing only count bytes because the last
                // chunk is usually shorter, until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Runs only after the output stream has closed, so the default points to a fully
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            broadcast(BROADCAST_RINGTONE_SET, getString(R.string.sound_set_as, item.title, typeName));
        } catch (IOException e) {
            // getMessage() may be null, and the error broadcast then carries no message text.
            broadcast(BROADCAST_ERROR, e.getMessage());
        }
    }

    /**
     * Assets are read as folder/uri (or uri when there is no folder), downloaded tracks from the
     * cache, anything else from the uri as a file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "albums" with uri "a.mp3" opens the asset albums/a.mp3, while a
            // null or empty folder opens a.mp3.
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }
        return new FileInputStream(getLocalPath(item.uri));
    }

    /**
     * The downloaded copy when the shared cache has one, otherwise the uri itself.
     */
    private static String getLocalPath(String uri) {
        // A missing cache map, or a record that is not fully cached, falls back to the uri as a
        // file path.
        AudioCacheMap cache = AudioCacheService.findCacheMap(CACHE_FILE);
        CacheItem record = (cache != null) ? cache.getItem(uri) : null;
        if ((record != null) && record.cached) {
            return cache.getPath(uri);
        }
        return uri;
    }

    /**
     * The new entry lies in the public directory of its kind of sound: named by its relative path
     * from Android 10 on, and by its file path before.
     */
    private Uri addToMediaStore(AudioItem item, int ringtoneType) {
        String name = new File(item.uri).getName();
        // For example, uri "x/Song.MP3" gives the name "Song.MP3" and the extension "mp3". A name
        // with no dot makes lastIndexOf return -1, so the whole name becomes the extension.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);

        ContentValues values = new ContentValues();
        // From Android 10 (Q), MediaStore places the file under RELATIVE_PATH itself. Before that,
        // the directory is created here and the full path is given in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(ringtoneType));
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));
            directory.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(directory, name).getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // getMimeTypeFromExtension returns null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // For a valid type, exactly one of the three kind flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void broadcast(String action, String message) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match, because a filter matches only
        // if it contains every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Any type other than notification or alarm maps to the ringtones directory; onHandleIntent
     * has already rejected unknown types through getRingtoneTypeName.
     */
    private static String getDirectoryName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
