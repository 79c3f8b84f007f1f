/*
 * Reads the tags of the first uri on the background thread with MediaMetadataRetriever, passing an
 * empty header map. Tag reading and release are shared with AssetTrackInfoTask. Any exception
 * gives null, and the retriever is released either way. onPostExecute hands the result, null
 * included, to the listener on the main thread.
 */
package com.mivorio.dev540217.app739743;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final AudioInfoListener listener;

    public RemoteTrackInfoTask(AudioInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetTrackInfoTask.readTags(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            AssetTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
