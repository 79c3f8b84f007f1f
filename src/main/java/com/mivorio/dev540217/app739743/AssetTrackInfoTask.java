/*
 * Reads the title, artist, album and year tags of an asset through an open AssetFileDescriptor in
 * doInBackground, and onPostExecute hands the result, or null on any failure, to an
 * AudioInfoListener. The static readTags and release helpers work on any MediaMetadataRetriever.
 */
package com.mivorio.dev540217.app739743;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final AudioInfoListener listener;

    public AssetTrackInfoTask(AudioInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its start offset and length limit the retriever
            // to that asset's bytes within the file behind the descriptor.
            retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            // The descriptor is closed once the retriever has its data source.
            afds[0].close();
            return readTags(retriever);
        } catch (Exception e) {
            // Any failure, including an empty argument array, yields null, which the listener
            // receives as its metadata.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }

    /** Title, artist, album and year (the date when there is no year). */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Missing tags arrive as empty strings, so an empty year falls back to the date tag; a
        // file with no year but a date gets the date string as its year.
        if (metadata.year.length() == 0) {
            metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become empty strings, so readTags never fills a field with null.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions from release are swallowed so the finally block in doInBackground cannot
            // replace the value already being returned.
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }
}
