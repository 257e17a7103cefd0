/*
 * Stand-in for the Facebook SDK 3 (a sign-in service that can't be had here): the states a
 * sign-in session goes through.
 */
package com.facebook;

/**
 * State of a {@link Session}: CREATED, then OPENING, then OPENED or CLOSED_LOGIN_FAILED; an open
 * session ends CLOSED.
 */
public enum SessionState {
    /**
     * Lacks the SDK's CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED states.
     */
    CREATED(false, false),
    OPENING(false, false),
    OPENED(true, false),
    CLOSED_LOGIN_FAILED(false, true),
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
