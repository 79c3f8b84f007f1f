/*
 * Runs file deletion on an AsyncTask worker: doInBackground deletes each path and collects one
 * result, which onPostExecute hands to the callback on the main thread.
 */
package com.mivorio.dev540217.app739743;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** True when every path was deleted or did not exist. */
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as success; only a present file that could not be deleted
            // makes the result false, and the loop still tries the remaining paths.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
