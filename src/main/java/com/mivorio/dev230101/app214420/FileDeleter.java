/*
 * Runs File.delete on a new thread named FileDeleter and posts its result through a Handler bound
 * to the main looper, so the callback always runs on the main thread whichever thread calls
 * execute.
 */
package com.mivorio.dev230101.app214420;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the result on the main thread.
 */
public class FileDeleter {
    public interface DeleteResultCallback {
        /** True when the file was deleted. */
        void onResult(boolean result);
    }

    private final DeleteResultCallback callback;

    public FileDeleter(DeleteResultCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // False when the file is missing or could not be deleted; no exception reaches the
                // callback.
                final boolean result = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }, "FileDeleter").start();
    }
}
