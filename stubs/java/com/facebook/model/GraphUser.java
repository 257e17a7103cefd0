/*
 * Stand-in for the Facebook SDK 3 (a sign-in service that can't be had here): the signed-in
 * user as a "me" request returns it.
 */
package com.facebook.model;

import java.util.Map;

/**
 * A user: id and name, and all the account's fields (e.g. "email", "gender") in asMap().
 */
public interface GraphUser {

    /**
     * Lacks the SDK's other getters, e.g. getFirstName.
     */
    String getId();

    String getName();

    /** The account's fields by name; read-only. */
    Map<String, Object> asMap();
}
