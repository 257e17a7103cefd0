/*
 * Declares typed store and get calls over SharedPreferences by key, one pair per value type, plus
 * raw access to the preferences and an editor. The fragments reach their host activity's stored
 * values through this type.
 */
package com.zenlemex.app.sharedpreferencemanager;

import android.content.SharedPreferences;

/**
 * Typed access to the app's one preferences file, "SP_BIKE_SHIELD". Every screen and service
 * implements it the same way; missing keys read as "", false and 0.
 */
public interface PreferenceManager {

    SharedPreferences getPreferences();

    SharedPreferences.Editor editPreferences();

    void storeStringValueInPreferences(String key, String value);

    String getStringValueFromPreferences(String key);

    void storeBooleanValueInPreferences(String key, boolean value);

    boolean getBooleanValueFromPreferences(String key);

    void storeIntegerValueInPreferences(String key, int value);

    int getIntegerValueFromPreferences(String key);

    void storeFloatValueInPreferences(String key, float value);

    float getFloatValueFromPreferences(String key);
}
