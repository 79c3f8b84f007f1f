/*
 * Static HTTP helpers used in sequence. openConnection connects and rejects error responses, and
 * hasContentType checks the reply's media type. writeToFile then streams the body into a file
 * while reporting progress to a DownloadListener that may cancel. writeToFile always disconnects
 * the connection it is given.
 */
package com.mivorio.dev540217.app739743;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers of FileDownloader.
 */
public final class HttpDownloader {

    public interface DownloadListener {
        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);

        /**
         * Called once, before any progress, with the Content-Length when the server sends one; it
         * is not called when the length is unknown.
         */
        void addToTotal(long increment);
    }

    private HttpDownloader() {
    }

    /**
     * Opens and connects an http(s) connection, or returns null for another scheme. A response
     * code of 400 or more is thrown as an IOException.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> extraHeaders, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // Any other scheme, such as file or content uris, gets null rather than an exception, so
        // callers must check for it.
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.connect();
        // getResponseCode waits for the response headers, so the connect and read timeouts apply
        // here.
        int code = connection.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + uri);
        }
        return connection;
    }

    /** True when the response Content-Type, without parameters, is one of mimeTypes. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters are cut off before comparing: "text/html; charset=utf-8" becomes "text/html",
        // which then matches case-insensitively.
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body into file. When the listener cancels, the partial file is deleted and this
     * returns normally.
     */
    public static void writeToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        // -1 when the server sends no Content-Length, and then no total is added.
        long length = connection.getContentLengthLong();
        if (length >= 0) {
            listener.addToTotal(length);
        }
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        boolean cancelled = false;
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int count;
            // The chunk that triggers a cancel is still written, but no further read follows.
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                cancelled = listener.onProgress(done);
            }
        } finally {
            out.close();
            in.close();
            // The streams and connection are closed even when reading or writing throws; a partial
            // file is removed only on cancel, not on an exception.
            connection.disconnect();
        }
        if (cancelled) {
            file.delete();
        }
    }
}
