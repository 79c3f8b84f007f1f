/*
 * IntentService that reads a JSON file from app-private storage on its worker thread and rebuilds
 * an AudioCacheMap from it. The FILENAME extra names the file and is echoed in the reply so
 * receivers can match it. Success carries the map in AUDIO_CACHE under the LOADED action; failure
 * sends ERROR with no map.
 */
package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache table from an app-private file for AudioCacheService and broadcasts it.
 * A missing file gives an empty table.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev540217.app739743.extra.FILENAME", filename);
        try {
            AudioCacheMap cache;
            try {
                cache = AudioCacheMap.fromJson(readFile(filename));
            } catch (FileNotFoundException e) {
                // openFileInput throws FileNotFoundException when the file does not exist, and
                // that case yields a LOADED broadcast rather than ERROR.
                cache = new AudioCacheMap();
            }
            result.setAction("com.mivorio.dev540217.app739743.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.mivorio.dev540217.app739743.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException e) {
            // Any other read failure or malformed JSON ends here, and the broadcast then has no
            // AUDIO_CACHE extra.
            e.printStackTrace();
            result.setAction("com.mivorio.dev540217.app739743.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }

    private String readFile(String filename) throws IOException {
        InputStream in = openFileInput(filename);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, which ends the loop. Chunks of up to 8192 bytes
            // are collected and decoded as UTF-8 only once at the end, so a multibyte character
            // split across two chunks stays intact.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
