/*
 * Stand-in for the Facebook SDK 3 (a sign-in service that can't be had here): the outcome of a
 * Request, which says whether it failed.
 */
package com.facebook;

/**
 * The outcome of a {@link Request}.
 */
public class Response {

    private final String error;

    Response(String error) {
        this.error = error;
    }

    /** The error's message, or null when the request succeeded. */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return error == null ? "Response{ok}" : "Response{error=" + error + "}";
    }
}
