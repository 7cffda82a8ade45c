package com.syvitix.music.inna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

/**
 * Sets an asset or file track as the default ringtone, notification or alarm sound: copies it to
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
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_error, message));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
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
        if (item == null || item.url == null || item.url.isEmpty()
                || (item.source != AudioItem.Type.ASSET && item.source != AudioItem.Type.FILE)) {
            throw new IllegalArgumentException(getString(R.string.set_ringtone_error_source));
        }

        // Open the source: an asset inside the playlist's folder, or a file path
        InputStream in;
        String name;
        if (item.isAsset()) {
            String path = folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url;
            name = new File(path).getName();
            in = getAssets().open(path);
        } else {
            String path = item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url;
            name = new File(path).getName();
            in = new FileInputStream(path);
        }

        // Copy it to the public folder for its type
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            in.close();
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, name);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // Add a media entry for the copy and make it the default
        String path = target.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(target).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
