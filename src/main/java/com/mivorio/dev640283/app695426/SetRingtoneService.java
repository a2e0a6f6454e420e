package com.mivorio.dev640283.app695426;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound: copies it (an
 * asset, or a download of a remote file) into the public Ringtones, Notifications or Alarms folder
 * of external storage, adds it to the MediaStore flagged for that use, sets it as the default
 * sound of its type and broadcasts RINGTONE_SET, or ERROR when a step fails. A live stream has no
 * file to copy and is refused with ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String AUDIO_ITEM = "com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.mivorio.dev640283.app695426.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.mivorio.dev640283.app695426.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivorio.dev640283.app695426.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ERROR;
        try {
            if (item.type.isLiveStream()) {
                throw new IOException("A live stream cannot be set as a sound: " + item.uri);
            }
            try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
                String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
                Uri sound = save(in, name, item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            }
            result = RINGTONE_SET;
        } catch (IOException | SecurityException e) {
            // SecurityException: the app may not write the system settings or external storage
            e.printStackTrace();
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    /** The track's audio: the asset in the playlist folder, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = HttpUtil.openConnection(item.uri, "audio/*", null, 30000, 60000);
        if (HttpUtil.hasContentTypeIn(connection, Collections.singleton("text/html"))) {
            connection.disconnect();
            throw new IOException("Not an audio file: " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies the audio into the public folder of the sound type and returns its MediaStore entry.
     * From Android 10 the MediaStore names the file, and its entry stays pending until the file is
     * written (by its path, which Android 11 and later allow for the app's own media, and Android
     * 10 with the legacy storage the manifest asks for); before, the file is written and then
     * registered by its path.
     */
    private Uri save(InputStream in, String name, String title, int type) throws IOException {
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = null;
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The MediaStore did not take " + name);
            }
            try (Cursor row = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (row != null && row.moveToFirst()) {
                    file = new File(row.getString(0));
                }
            }
        }
        try {
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            file.delete();
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        }
        if (uri != null) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // A file set before is registered anew rather than twice.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + file);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                target.write(buffer, 0, n);
            }
        }
    }
}
