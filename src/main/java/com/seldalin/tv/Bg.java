/*
 * Runs a Work task on a shared pool of four daemon threads, then posts its result to the main
 * looper. Done receives either the value with a null error, or a null value with the exception
 * that run() threw. The pool is held in a volatile field, so it can be replaced.
 */
package com.seldalin.tv;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Runs work on a background pool and delivers the result on the UI thread. */
final class Bg {
    interface Work<T> {
        T run() throws Exception;
    }

    interface Done<T> {
        void done(T value, Exception error);
    }

    /**
     * Daemon threads do not keep the process alive, and exec is volatile so that a replacement
     * pool is seen by later run() calls.
     */
    static volatile Executor exec = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "seldalin-bg");
        thread.setDaemon(true);
        return thread;
    });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Bg() {
    }

    static <T> void run(Work<T> work, Done<T> done) {
        exec.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                value = work.run();
            } catch (Exception e) {
                error = e;
            }
            final T out = value;
            final Exception err = error;
            MAIN.post(() -> done.done(out, err));
        });
    }
}
