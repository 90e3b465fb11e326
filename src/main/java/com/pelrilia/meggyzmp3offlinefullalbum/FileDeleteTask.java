/*
 * Combines the File.delete results over all paths, and the optional callback receives the combined
 * result in onPostExecute.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so a failed delete still lets the rest run; no paths at
            // all yields true, and a path that isn't there counts as a failure.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
