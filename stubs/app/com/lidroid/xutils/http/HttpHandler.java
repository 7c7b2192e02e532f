/*
 * Stand-in for xUtils 2's handle on a running request (xUtils 2 is served by no registry; see
 * HttpUtils). The app only keeps it, so it carries nothing.
 */
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
