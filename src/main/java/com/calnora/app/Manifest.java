/*
 * Permission name strings for push-message delivery and map receiving, prefixed with the app
 * package.
 */
package com.calnora.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calnora.app.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.calnora.app.permission.MAPS_RECEIVE";
    }
}
