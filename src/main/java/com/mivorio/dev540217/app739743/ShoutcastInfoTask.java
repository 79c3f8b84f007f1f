/*
 * Looks up a live stream's status in the background. doInBackground downloads uri + "/7.html",
 * strips HTML tags, splits the remaining line into seven comma fields and parses the six numbers
 * into a TrackInfo. Each failure returns null and records a code in errorCode. onPostExecute, on
 * the main thread, hands that code to the listener together with the uri saved in the field.
 */
package com.mivorio.dev540217.app739743;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's 7.html status page and parses it into a TrackInfo.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final AudioCallbacks.ResultListener listener;
    private String uri;
    /**
     * -2 for a network or read failure, -3 for an empty page, -1 for a line with too few fields or
     * a non-number.
     */
    private int errorCode;

    public ShoutcastInfoTask(AudioCallbacks.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri + "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers send an HTML page instead of the status line to other agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                body = out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
        // Removing tags turns "<html><body>5,1,9,...</body></html>" into the bare status line.
        String line = body.replaceAll("<[^>]*>", "").trim();
        if (line.length() == 0) {
            errorCode = -3;
            return null;
        }
        // The limit of 7 keeps commas inside the song title: "5,1,9,100,8,128,A, B" gives
        // fields[6] = "A, B". Exactly six fields leave the title empty.
        String[] fields = line.split(",", 7);
        try {
            TrackInfo info = new TrackInfo(fields.length == 7 ? fields[6] : "");
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // On failure onError runs first, and onTrackInfo is then called with null.
        if (info == null) {
            listener.onError(uri, errorCode);
        }
        listener.onTrackInfo(info);
    }
}
