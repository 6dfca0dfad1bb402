/*
 * Runs File.delete on the first path given to execute, on a background thread, and passes whether
 * it succeeded to the callback on the main thread.
 */
package com.ralvovia.songs.fnichelb;

import android.os.AsyncTask;

import java.io.File;

// Deletes one file in the background and reports the result on the main thread.
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted( boolean success );
    }

    private final DeleteCallback callback;

    public FileDeleter( DeleteCallback callback )
    {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground( String... paths )
    {
        // Only paths[0] is used; any further paths are ignored.
        return new File( paths[0] ).delete();
    }

    @Override protected void onPostExecute( Boolean success )
    {
        callback.onDeleted( success );
    }
}
