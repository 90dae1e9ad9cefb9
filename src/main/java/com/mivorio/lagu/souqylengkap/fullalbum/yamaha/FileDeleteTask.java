/*
 * An AsyncTask that deletes each path in the background and reports one combined result on the
 * main thread to an optional listener.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that could not be deleted but no longer exists, or never existed, still
            // counts as success; an empty list of paths also gives true.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Without a listener the result is dropped.
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
