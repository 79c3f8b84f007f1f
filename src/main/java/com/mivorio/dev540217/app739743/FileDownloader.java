/*
 * Runs each download request on the IntentService worker thread. onHandleIntent reads the source
 * URI, target path, Accept header, refused MIME types and flags from the intent. download then
 * resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING, and hands the connection
 * to HttpDownloader with a ProgressReporter that broadcasts PROGRESS. The outcome is broadcast as
 * DOWNLOADED, ERROR or CANCELLED, each with the source URI. Cancellation comes from the main
 * thread, through CANCEL intents in onStartCommand or through onDestroy, which set the shared
 * cancelled flags on the service and the current reporter; the worker reads them during the
 * transfer and after download returns.
 */
package com.mivorio.dev540217.app739743;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files in the background and broadcasts the progress, the result,
 * errors and cancellations.
 */
public class FileDownloader extends IntentService {
    /**
     * URI of the request being handled; onStartCommand matches CANCEL requests against it and puts
     * it in the CANCELLED broadcast.
     */
    private volatile String currentUri;
    /**
     * Set from the main thread on cancel or destroy; onHandleIntent checks it once download
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Reporter of the transfer in progress, replaced by each download call; cancel paths flag it
     * so its next onProgress returns true to HttpDownloader.
     */
    ProgressReporter listener;
    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Returns null for a null URI or path, and for any IOException, which is broadcast as ERROR
     * first; otherwise it returns the target file. An unguessable file name throws
     * IllegalArgumentException instead.
     */
    private File download(final String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExistingFile) {
        if(fromUri == null || toPath == null) {
            return null;
        }
        
        final File file;
        File dest = new File(toPath);
        // When toPath is a directory the name comes from the URI, e.g. "/sdcard/Music" with a URI
        // ending in "song.mp3" gives "/sdcard/Music/song.mp3"; otherwise toPath is the file
        // itself.
        if(dest.isDirectory()) {
            // The file name is taken from the source URI
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, filename);
        }
        file = dest;

        // With overwrite off, an existing file is returned untouched, and onHandleIntent still
        // broadcasts it as DOWNLOADED.
        if(!overwriteExistingFile && file.exists()) {
            // TODO - Inform the caller somehow?
            return file;
        }
        
        WifiManager wfMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wfLock = wfMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        
        try {
            if(wfLock != null) {
                // Not reference counted, so a single release frees the lock
                wfLock.setReferenceCounted(false);
                try {
                    wfLock.acquire();
                } catch(UnsupportedOperationException uoe) {
                    // If the device doesn't support Wi-Fi, skip it
                    uoe.printStackTrace();
                }
            }
            
            String path = file.getAbsolutePath();
            // Sent before the connection is opened, so receivers learn the resolved absolute path
            // even if the request then fails.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev540217.app739743.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev540217.app739743.extra.TO_PATH", path);
            sendBroadcast(broadcast);
        
            // Stored in the field before connecting so a cancel arriving during the request
            // reaches this reporter.
            this.listener = new ProgressReporter(fromUri);
            ProgressReporter reporter = this.listener;
            if(fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if(connection != null) {
                // A refused content type becomes a FileNotFoundException, which is an IOException,
                // so the catch below turns it into an ERROR broadcast and a null result.
                if(unacceptableMimeTypes != null && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.writeToFile(connection, file, reporter);
            }
        } catch(IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage());
            return null;
        } finally {
            // isHeld guards the release because acquire may have failed on a device without Wi-Fi
            // support.
            if(wfLock != null && wfLock.isHeld()) {
                wfLock.release();
            }
        }
        
        return file;
    }
    
    private void sendError(String fromUri, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app739743.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev540217.app739743.extra.ERROR_MESSAGE", error);
        sendBroadcast(broadcast);
    }
    
    /**
     * Flags the transfer as cancelled when the service is torn down, so progress broadcasts stop
     * and onHandleIntent reports CANCELLED.
     */
    @Override
    public void onDestroy() {
        this.cancelled = true;
        if(this.listener != null) {
            this.listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one intent at a time. currentUri and
        // cancelled are volatile because onStartCommand and onDestroy change them from the main
        // thread. A CANCEL intent was acted on in onStartCommand and is still queued here; it is no
        // download.
        if("com.mivorio.dev540217.app739743.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev540217.app739743.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, and autoplay below to false, when the extras are absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540217.app739743.extra.OVERWRITE", true);
        
        // Both extras are required; the ERROR broadcast carries a null URI when the source is the
        // missing one.
        if(currentUri == null || toPath == null) {
            sendError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        
        File file = download(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        
        // Cancellation wins over the result: even a completed file is reported as CANCELLED, not
        // DOWNLOADED.
        if(cancelled) {
            sendCancelled(currentUri);
            return;
        }
        
        if(file != null) {
            // Autoplay is only passed through to DOWNLOADED receivers; this service does nothing
            // else with it.
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", false);
            
            String fromUri = currentUri;
            String path = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev540217.app739743.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev540217.app739743.extra.TO_PATH", path);
            broadcast.putExtra("com.mivorio.dev540217.app739743.extra.AUTOPLAY", autoplay);
            sendBroadcast(broadcast);
        }
        // else the error was already broadcast
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if(action != null && action.equals("com.mivorio.dev540217.app739743.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev540217.app739743.extra.FROM_URI");
                
                // Parsed as fromUri == null || (non-empty && equal): a CANCEL without a URI stops
                // whatever runs, one with a URI stops only a matching download, and an empty URI
                // stops nothing.
                if(fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri)) {
                    this.cancelled = true;
                    if(this.listener != null) {
                        this.listener.cancelled = true;
                    }
                    
                    sendCancelled(currentUri);
                    stopSelf();
                }
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void sendCancelled(String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app739743.FileDownloader.broadcast.CANCELLED");
        broadcast.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        sendBroadcast(broadcast);
    }
    
    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts for one source URI; its cancelled
     * flag is written on the main thread and read on the worker.
     */
    private final class ProgressReporter implements HttpDownloader.DownloadListener {
        /**
         * Sum of all addToTotal increments, starting at 0, so progress sent before any increment
         * shows a total of 0; increments of 500 and 300 give 800.
         */
        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }
        
        /**
         * Broadcasts only while not cancelled and returns the flag, so a true result tells the
         * caller the download was cancelled.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if(!this.cancelled) {
                sendProgress(this.fromUri, progressBytes, this.totalBytes);
            }
            
            return this.cancelled;
        }

        @Override
        public final void addToTotal(long increment) {
            this.totalBytes += increment;
        }
    }
    
    private void sendProgress(String fromUri, long bytesDone, long totalBytes) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app739743.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540217.app739743.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev540217.app739743.extra.PROGRESS_BYTES", bytesDone);
        broadcast.putExtra("com.mivorio.dev540217.app739743.extra.TOTAL_BYTES", totalBytes);
        
        sendBroadcast(broadcast);
    }
    
}
