/*
 * Deletes the file at the first path on a background thread and hands the outcome to the callback
 * on the main thread.
 */
package com.mivorio.dev137436.app246764;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file = new File(paths[0]);
        // A file that was already missing counts as deleted, so true means nothing is left at the
        // path.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onComplete(deleted);
    }
}
