/*
 * Drives the screen's track context menu under Robolectric to check that setting a track as
 * ringtone, notification or alarm sound inserts a media row, copies the track's bytes into it and
 * makes it the default of that type, and that sharing sends the track's text. setUp grants storage
 * permission, mounts external storage and maps media URIs /1 to /3 to in-memory streams so the
 * copies can be read back. select fires a menu item with a group and a track index, then idles the
 * host so background work finishes before the asserts. The permission test walks the order the
 * screen needs: write-settings confirmation, then the settings screen, then the storage permission
 * request.
 */
package com.syvitix.music.inna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Set as ringtone, notification or alarm sound (track menu groups 1 to 3), and share a track (group 4). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Indexed by group minus one: the media column flag that each of groups 1 to 3 must set on the
     * inserted row.
     */
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    /**
     * Same index as FLAGS: the RingtoneManager type whose default each group changes.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Slot n receives the bytes written to media row n; the tests count the nth insert as row n,
     * so slot 0 is never filled.
     */
    private final ByteArrayOutputStream[] copies = new ByteArrayOutputStream[4];
    private Host host;
    private Audio533287 screen;

    @Before
    public void setUp() {
        // Resets the static current playlist so that a launch does not reuse one left by an
        // earlier test.
        Audio533287_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the .wav extension a MIME type, so the asset track tone.wav has one in the test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        for (int id = 1; id < copies.length; id++) {
            copies[id] = new ByteArrayOutputStream();
            // Each stream is tied to the exact row URI, so the copy written for row n can be read
            // back from copies[n].
            shadowOf(host.app.getContentResolver()).registerOutputStream(
                    Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id), copies[id]);
        }
    }

    /**
     * Fires the context menu item as the screen would get it, with the track's list index as item
     * id and the action as group id, and requires that the screen handles it.
     */
    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        host.idle();
    }

    /**
     * Sets the write-settings app op for this app's uid and package, which decides whether the
     * screen first asks to open the settings screen.
     */
    private void setWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Checks that the default for type index is the last inserted row: with n inserts so far its
     * URI must end in /n, so the third pass of the loop expects /3. That row must carry the type's
     * flag and the asset's name, and stream n must hold exactly the asset's bytes.
     */
    private void assertDefaultIsCopyOfTone(int index) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[index]);
        List<InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + inserts.size(), uri.toString());
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(Boolean.TRUE, values.getAsBoolean(FLAGS[index]));
        assertEquals("tone.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try (InputStream tone = host.app.getAssets().open("tone.wav")) {
            assertArrayEquals(tone.readAllBytes(), copies[inserts.size()].toByteArray());
        }
    }

    /** With the permissions held, each menu group makes a copy of the asset track the default of its type. */
    @Test
    public void setsTheAssetTrackAsRingtoneNotificationAndAlarm() throws IOException {
        screen = host.launch(null).get();
        // Each pass adds one insert, so group g is checked against row g.
        for (int group = 1; group <= 3; group++) {
            select(group, 0);
            assertDefaultIsCopyOfTone(group - 1);
        }
    }

    /** An HTTP file track is read from its URL: the notification sound is a copy of the server's bytes. */
    @Test
    public void setsAnHttpFileTrackFromItsUrl() throws IOException {
        // Track 1 is an HTTP file whose URL points at the local server, so the bytes served here
        // must become the stored copy.
        byte[] body = "ID3 track two".getBytes();
        TestServer server = new TestServer().serve("/audio/track2.mp3", "audio/mpeg", body);
        try {
            screen = host.launch(null).get();
            select(2, 1);
        } finally {
            server.stop();
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        // The only insert in this test, so the row is /1 and its bytes are in copies[1].
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", uri.toString());
        ContentValues values = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The display name is the last segment of the track's URL.
        assertEquals("track2.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(body, copies[1].toByteArray());
    }

    /** A live stream and unmounted storage are refused with their toasts; no sound is set. */
    @Test
    public void refusesALiveStreamAndMissingStorage() {
        screen = host.launch(null).get();
        // Track 2 is the live stream, which is refused before any insert.
        select(1, 2);
        assertEquals("Unable to set a live stream as ringtone", ShadowToast.getTextOfLatestToast());

        // Storage is unmounted after launch, so the check must happen when the action runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        // Neither refusal inserted a row or wrote the ringtone setting.
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
    }

    /** Without write-settings access: confirm, the settings screen (request 50), then back with access: the storage step. */
    @Test
    public void writeSettingsStepLeadsToTheStorageStep() throws IOException {
        // Write-settings access is off and storage permission denied, so both steps must run in
        // order.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.launch(null).get();
        select(1, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click handler run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Access is granted before the result comes back, as the user would grant it on the
        // settings screen; the screen then moves on and asks for storage with request code 1.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant by hand; the pending group 1 action then finishes and sets the
        // ringtone.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertDefaultIsCopyOfTone(0);
    }

    /** Share on a saved track with title, artist and album sends "T (A, B)" and its URL. */
    @Test
    public void shareSendsTitleArtistAndAlbum() throws IOException {
        AudioItem.Builder track = new AudioItem.Builder();
        track.url = "http://localhost:8765/audio/t.mp3";
        track.title = "T";
        track.artist = "A";
        track.album = "B";
        track.type = AudioItem.Type.HTTP;
        // Builds an empty playlist under the name the screen loads from, adds one track with
        // title, artist and album and a current timestamp, and writes it to the file the screen
        // reads at launch, so track 0 is this track.
        Playlist saved = new Playlist.Expander("Audio533287/playlist_974187_856827_533287", null)
                .expand(new String[0], new String[0], new String[0], new String[0]).build();
        saved.items.add(track.build());
        saved.timestamp = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(
                host.app.getFileStreamPath("Audio533287_playlist.json")))) {
            new Playlist.FileHandler(saved).write(out);
        }
        screen = host.launch(null).get();

        select(4, 0);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Expected format: title, then artist and album in parentheses, then the URL.
        assertEquals("Listening to T (A, B) http://localhost:8765/audio/t.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
