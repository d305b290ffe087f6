package com.mitanix.dimelosdk.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task once, POLLING_DELAY_MS after startDelayedTask(), on the main thread. Polling tasks
 * re-arm themselves by calling startDelayedTask() again. While future tasks are prevented (a send
 * is in flight) nothing runs: a run that falls in that window is held back and scheduled again by
 * allowFutureTasks().
 */
public class MitanixTaskDelayer {

    /**
     * Polling interval for new messages and threads. 10 s keeps the chat fresh without loading the
     * server; pushes bring new messages in between.
     */
    private static final long POLLING_DELAY_MS = 10000;

    private final Handler mHandler;
    private final Runnable mTask;
    private boolean mFutureTaskAllowed = true;
    /**
     * True when a run was asked for or came due while future tasks were prevented.
     */
    private boolean mDeferred = false;

    private final Runnable mDelayedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFutureTaskAllowed) {
                mTask.run();
            } else {
                mDeferred = true;
            }
        }
    };

    public MitanixTaskDelayer(Runnable task) {
        mTask = task;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Schedules one run, replacing a pending one.
     */
    public void startDelayedTask() {
        mHandler.removeCallbacks(mDelayedRunnable);
        if (!mFutureTaskAllowed) {
            mDeferred = true;
            return;
        }
        mHandler.postDelayed(mDelayedRunnable, POLLING_DELAY_MS);
    }

    /**
     * Cancels the pending run, including one held back by preventFutureTasks().
     */
    public void stopDelayedTask() {
        mHandler.removeCallbacks(mDelayedRunnable);
        mDeferred = false;
    }

    public void preventFutureTasks() {
        mFutureTaskAllowed = false;
    }

    public void allowFutureTasks() {
        mFutureTaskAllowed = true;
        if (mDeferred) {
            mDeferred = false;
            startDelayedTask();
        }
    }

    public boolean isFutureTaskAllowed() {
        return mFutureTaskAllowed;
    }
}
