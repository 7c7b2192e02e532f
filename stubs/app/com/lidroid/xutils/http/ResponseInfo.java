/*
 * Stand-in for xUtils 2's response (xUtils 2 is served by no registry; see HttpUtils).
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    /** For a download, the written file. */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
