/*
 * Holds app-wide static values: preference and key names, broadcast action strings, and mutable
 * static state read across components.
 */
package com.zenlemex.app.constances;

import android.app.Activity;

import java.util.ArrayList;

public class CONSTANCES {

    public static final String SHAREDPREFERENCE_TITLE = "SP_MOTORBIKE";

    public static final String GCM_REGISTRATION_ID ="android_gcm_id";

    public static ArrayList<Activity> activityStack = new ArrayList<Activity>();

    // Intent Notification
    public static final String UI_UPDATE_RESULT = "com.zenlemex.app.ui.update";
    public static final String UI_UPDATE_MESSAGE = "com.zenlemex.app.ui.message";

    public static String IS_LICENSE_SHOWN = "isLicenseShow";

    public static boolean isWebServiceCallDone = true;

    /**
     * Kept as a string because GpsService puts it straight into the JSON body as "speed".
     */
    public static String currentSpeed = "0";

    public static double StartLatitude, StartLongitude;
    public static ArrayList<String> mCountryList = new ArrayList<>();


    // current Selected Menu
    public static boolean isHomeFragmentActivated = false;

}
