/*
 * Lets one thread cancel a movie search and disconnect its open HTTP connection while another runs
 * it, which calls attach, check and detach.
 */
package com.seldalin.tv;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Tracks the connection of one movie search so that it can be cancelled. */
final class MovieRequest {
    /**
     * Disconnects run on one shared daemon thread, so cancel returns without waiting for teardown.
     */
    private static final Executor CLOSER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "movie-search-close");
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean cancelled;
    private HttpURLConnection connection;

    void check() throws InterruptedIOException {
        if (cancelled) throw new InterruptedIOException("search ended");
    }

    /**
     * Checking under the lock means a connection attached after cancel is refused, and one
     * attached before it is closed by cancel.
     */
    synchronized void attach(HttpURLConnection httpConnection) throws InterruptedIOException {
        check();
        connection = httpConnection;
    }

    synchronized void detach() {
        connection = null;
    }

    synchronized void cancel() {
        cancelled = true;
        HttpURLConnection active = connection;
        connection = null;
        if (active != null) CLOSER.execute(active::disconnect);
    }
}
