/*
 * Stand-in for xUtils 2's HTTP error (xUtils 2 is served by no registry; see HttpUtils).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private final int exceptionCode;

    /** code is the HTTP status, or 0 when no answer arrived (network failure). */
    public HttpException(int code, String message) {
        super(message);
        this.exceptionCode = code;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
