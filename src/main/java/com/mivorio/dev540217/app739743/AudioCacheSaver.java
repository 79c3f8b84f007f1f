/*
 * IntentService that serializes the AudioCacheMap from the AUDIO_CACHE extra and writes it, UTF-8
 * encoded, to the file named in the FILENAME extra. The reply echoes the file name and uses SAVED
 * on success or ERROR when the write fails.
 */
package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache table handed over by AudioCacheService to an app-private file and broadcasts
 * the result.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev540217.app739743.extra.AUDIO_CACHE");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev540217.app739743.extra.FILENAME", filename);
        try {
            // MODE_PRIVATE replaces any earlier content, so each save writes the whole table. The
            // stream is closed in finally even when the write throws.
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(cache.toJson().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            result.setAction("com.mivorio.dev540217.app739743.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev540217.app739743.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
