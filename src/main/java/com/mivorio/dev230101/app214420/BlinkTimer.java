package com.mivorio.dev230101.app214420;

import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the task of a blink timer and the main-thread handler it would run on. Nothing starts it:
 * the screen only creates one.
 */
final class BlinkTimer {

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());

    BlinkTimer(Runnable task) {
        this.task = task;
    }
}
