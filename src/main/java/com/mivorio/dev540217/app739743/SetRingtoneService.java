/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, asset
 * folder and sound type from extras, copies the audio into the matching public directory and
 * registers it in the media store. It then makes the track the default for that type and answers
 * with exactly one broadcast. From Android Q the media store row is inserted first and the bytes
 * go through its output stream. Before Q the file is written directly, and the row, carrying the
 * file's absolute path, is inserted afterwards. open() supplies the source stream, and copy() owns
 * and closes both streams.
 */
package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra and action name, so senders and receivers must build their keys with
     * the same string.
     */
    private static final String PREFIX = "com.mivorio.dev540217.app739743.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE; any type other than notification or
        // alarm is labelled and filed as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (item == null || item.type.isLive()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream, typeName));
            }
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last uri segment: "sounds/bell.wav" gives "bell.wav". In a uri
            // without '/', lastIndexOf gives -1, so the whole uri is used.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR").putExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(result);
    }

    /** The bundled asset, or a download of the uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths are resolved under folder when one is given: folder "tones" and uri
        // "bell.wav" open "tones/bell.wav". A null or empty folder opens the uri as is.
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection connection = HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000);
        // A null connection becomes an IOException, which onHandleIntent reports as the
        // broadcast's error message.
        if (connection == null) {
            throw new IOException("Cannot read " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Takes ownership of both streams and closes them even when reading or writing throws, so
        // callers must not reuse them.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
