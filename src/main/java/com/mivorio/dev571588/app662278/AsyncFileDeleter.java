package com.mivorio.dev571588.app662278;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean status);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean status = true;
        for (String path : paths)
            status &= new File(path).delete();
        return status;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        if (callback != null)
            callback.onResult(status);
    }
}
