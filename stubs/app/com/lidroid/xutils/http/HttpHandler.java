/*
 * Stand-in for xUtils 2's handle on a running request (xUtils 2 is served by no registry; see
 * HttpUtils).
 */
package com.lidroid.xutils.http;

public class HttpHandler<T> {

    private volatile boolean cancelled;

    /** Stops the transfer; no callback follows. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
