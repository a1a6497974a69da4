/*
 * Runs File.delete on a background thread for the first path given to execute, then hands the
 * boolean result to the callback on the main thread.
 */
package com.obbevik.taylorswift;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() on a background thread and reports the result
 * on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean wasDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // False when the file was missing or could not be removed; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean wasDeleted)
    {
        callback.onDeleted(wasDeleted);
    }
}
