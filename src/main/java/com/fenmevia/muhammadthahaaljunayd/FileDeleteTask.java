/*
 * doInBackground deletes on a worker thread, and onPostExecute hands the combined result to the
 * listener on the main thread, skipping it when the listener is null.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; &= still evaluates the right side, so one failure
            // makes the result false without skipping the later paths.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.onDeleted(success);
    }
}
