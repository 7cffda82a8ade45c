/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * its playlist folder and the sound type, calls setSound, and always answers with exactly one
 * local broadcast carrying the type. setSound checks the type and source, builds the media-store
 * values, opens the source stream and picks the store path by SDK level: copyAndInsert writes the
 * file first and registers it by path, while insertAndCopy registers first and writes through the
 * returned uri. Either way the uri goes to RingtoneManager, and any IOException or
 * RuntimeException along the way becomes the ERROR broadcast.
 */
package com.syvitix.music.inna;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets an asset, file or HTTP file track as the default ringtone, notification or alarm sound: copies it to
 * the matching public folder of external storage, adds it to the media store and hands that entry
 * to RingtoneManager. Ends with the local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.syvitix.music.inna.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.syvitix.music.inna.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.syvitix.music.inna.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.syvitix.music.inna.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "com.syvitix.music.inna.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.syvitix.music.inna.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call with no broadcast at all.
        if (intent == null) {
            return;
        }
        // A missing type defaults to TYPE_RINGTONE; an unknown value fails in setSound's default
        // branch and comes back as an ERROR broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so toString supplies at least the class name for
            // the error text.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_error, message));
        }
        // LocalBroadcastManager matches through IntentFilter, so a receiver's filter must list
        // CATEGORY_DEFAULT to get either broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes carry the type, so one receiver can tell which sound was set or failed.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // The type is checked first, so a bad type fails before the source is opened or anything
        // is written.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException(getString(R.string.set_ringtone_error_type, type));
        }
        // Stream items have no file to copy and are refused here, as are items without a URL or a
        // source type.
        if (item == null || item.url == null || item.url.isEmpty()
                || item.source == null || item.source.isStream()) {
            throw new IllegalArgumentException(getString(R.string.set_ringtone_error_source));
        }

        // The source: an asset inside the playlist's folder, a file path, or a URL
        String source = item.isAsset() ? (folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)
                : item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url;
        // The last path part becomes the file name and the fallback title, e.g. b.mp3 for an HTTP
        // URL ending in /audio/b.mp3.
        String name = new File(source).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        // The text after the last dot is looked up in lower case, e.g. Song.MP3 gives mp3 and
        // audio/mpeg; with no dot lastIndexOf is -1, the whole name is looked up, and an unknown
        // result leaves MIME_TYPE unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Marks the entry as a sound of the chosen kind and keeps it out of music.
        values.put(flag, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Assets are opened through the AssetManager with the folder-prefixed path, HTTP sources
        // through URL.openStream, and anything else as a local file path.
        InputStream in = item.isAsset() ? getAssets().open(source)
                : item.source == AudioItem.Type.HTTP ? new URL(source).openStream() : new FileInputStream(source);
        try {
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? insertAndCopy(in, name, directory, values) : copyAndInsert(in, name, directory, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            // The input is closed here whatever happens; copy closes only the output side.
            in.close();
        }
    }

    /**
     * Up to Android 9: the copy is written to the public folder, then added by its path (DATA).
     */
    private Uri copyAndInsert(InputStream in, String name, String directory, ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs also creates missing parents; a folder that neither exists nor can be made ends
        // in IOException before anything is written.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, name);
        // FileOutputStream replaces a file already present under the same name.
        copy(in, new FileOutputStream(target));
        String path = target.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // getContentUriForPath picks the internal or external audio table from where the path
        // lies.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    /**
     * Android 10 and later: the media store places the entry in the public folder (it refuses
     * DATA), and the bytes are written through it.
     */
    private Uri insertAndCopy(InputStream in, String name, String directory, ContentValues values) throws IOException {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The trailing slash makes a folder path such as Ringtones/ under which the store places
        // the entry.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            // No entry without its bytes
            resolver.delete(uri, null, null);
            // The same exception is rethrown after the delete, so onHandleIntent still reports it.
            throw e;
        }
        return uri;
    }

    /**
     * Closes out in every case, even after a read error, while in stays open for the caller to
     * close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end, and each pass writes just the n bytes actually
            // read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
