/*
 * Drives the screen's set-as-sound context items under Robolectric and checks what they leave in
 * Settings.System and the MediaStore. Each test opens the screen, sets the shadowed storage
 * permission and, where needed, the WRITE_SETTINGS app op, picks a context item, then reads the
 * latest toast and the chosen setting. assertIsTheTrack follows the setting's URI back into the
 * MediaStore and checks the row's title, its kind flag, and that its bytes equal the asset's. A
 * passing test therefore shows the track was copied, registered and chosen, not only that a
 * setting was written.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Set as ringtone (group 1), notification sound (2) and alarm sound (3) on Audio317009. */
@RunWith(RobolectricTestRunner.class)
public class Audio317009RingtoneTest {
    @Before
    public void mountStorage() {
        // Every test starts with storage mounted, so an outcome a test sees comes from the
        // permission, app op or track it sets up rather than from storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Grants or denies WRITE_EXTERNAL_STORAGE on the shadowed application, which is what the
     * screen's permission check reads in these tests.
     */
    private static void allowStorage(boolean allowed) {
        if (allowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private static void allowWriteSettings(Context context, boolean allowed) {
        // WRITE_SETTINGS is an app op, not a runtime permission, so it is switched through the
        // shadowed AppOpsManager for this process's uid and package, with MODE_ERRORED standing
        // for refused.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The refusal tests expect null here, meaning nothing was written under that name.
     */
    private static String setting(Context context, String name) {
        return Settings.System.getString(context.getContentResolver(), name);
    }

    @Test
    public void eachKindIsSetFromAnAssetTrack() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        allowStorage(true);
        // The three arrays are indexed together by kind: 0 is the ringtone (group 1), 1 the
        // notification sound (group 2) and 2 the alarm sound (group 3).
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] names = {"ringtone", "notification sound", "alarm sound"};

        for (int kind = 0; kind < 3; kind++) {
            // Group is kind + 1 and position 0 is the first row, so every kind is set from the
            // same track, Morning Tone from track01.mp3.
            Screens.contextItem(screen, kind + 1, 0);

            assertEquals("Morning Tone set as " + names[kind], ShadowToast.getTextOfLatestToast());
            // The setting holds a content URI string; parsing and querying it proves the setting
            // points at the new MediaStore row.
            assertIsTheTrack(screen, Uri.parse(setting(screen, settings[kind])), flags[kind], "Morning Tone", "track01.mp3");
        }
    }

    /** The entry is in the MediaStore as that kind of sound, under the track's title, with the track's sound. */
    private static void assertIsTheTrack(Context context, Uri entry, String kindFlag, String title, String asset) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // try-with-resources closes the cursor; moveToFirst returning false means the URI names no
        // row.
        try (Cursor row = resolver.query(entry, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // Only the chosen kind's flag is checked to read 1; the other two flags are not looked
            // at.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(kindFlag)));
        }
        // Both streams are read to the end and compared byte for byte, so a truncated or altered
        // copy fails.
        try (InputStream track = context.getAssets().open(asset); InputStream copy = resolver.openInputStream(entry)) {
            assertArrayEquals(readAll(track), readAll(copy));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream and may fill only part of the buffer, so just count
        // bytes are written each pass.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void refusedStoragePermissionSetsNothing() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        allowStorage(false);

        // With storage denied, asking for the ringtone makes the screen request the permission
        // with request code 1.
        Screens.contextItem(screen, 1, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Robolectric records the request but never answers it, so the refusal is fed back by
        // hand.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Lets queued service work run, so a null setting afterwards means nothing was set rather
        // than nothing was set yet.
        Host.runServices();

        assertNull(setting(screen, Settings.System.RINGTONE));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsOpenedAndItsResultGoesOn() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        allowStorage(true);
        allowWriteSettings(screen, false);

        // Group 3, position 1 asks to set the second track as alarm sound; without WRITE_SETTINGS
        // the screen shows a dialog whose positive button leads on to the system settings screen.
        Screens.contextItem(screen, 3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click's work, including starting the settings activity, is
        // done before the started intents are read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started;
        // Skips recorded starts until the one with request code 50, which is the one checked to
        // carry ACTION_MANAGE_WRITE_SETTINGS.
        do {
            // The launcher's start of the screen is recorded first.
            started = shadowOf(screen).getNextStartedActivityForResult();
        } while (started.requestCode != 50);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());

        // The op is granted before the result is delivered, as for a user who allowed it on the
        // settings screen, so the screen's resumed attempt goes through.
        allowWriteSettings(screen, true);
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        Host.runServices();

        assertEquals("Evening Tone set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertIsTheTrack(screen, Uri.parse(setting(screen, Settings.System.ALARM_ALERT)), MediaStore.Audio.Media.IS_ALARM, "Evening Tone", "track02.mp3");
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        Audio317009 screen = Screens.open(Audio317009.class).get();
        allowStorage(true);

        // Position 3 is the live stream; group 2 tries it as notification sound, and the screen
        // refuses with a toast and leaves the setting unset.
        Screens.contextItem(screen, 2, 3);

        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(setting(screen, Settings.System.NOTIFICATION_SOUND));
    }
}
