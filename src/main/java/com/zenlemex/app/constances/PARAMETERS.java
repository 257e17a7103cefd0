/*
 * Groups constants into three nested interfaces: VALUES for fixed values, SHARED_PREFERENCE_KEYS
 * for keys in the app's preference file, and SETTING_KEYS for user settings read from that same
 * file. Interface fields are implicitly public, static and final.
 */
package com.zenlemex.app.constances;

public class PARAMETERS {


    /***
     * @class VALUES
     *
     * Interface to Hold Static Values
     */
    public interface VALUES {
        /**
         * Vehicle strings are compared with equals against NOW_ACTIVATED_VEHICLE and also sent as
         * vehicle_category. Changing the text therefore changes both the matching and what the
         * server receives.
         */
        public static final String KEY_BICYCLE = "Bicycle";
        public static final String KEY_BIKE = "Motorcycle";
        public static final String KEY_CAR = "Four Wheeled";
        public static final String KEY_TAXI = "Four Wheeled - Taxi";
        public static final double IDEAL_SPEED_FOR_APPLICATION = 5;
        /**
         * Sent by GpsService as device_type on every location post.
         */
        public static final String DEVICE_TYPE = "2";
        public static final int TOTAL_CYCLE_COUNT = 11;
        public static final int AVERAGE_SPEED = 0;

        public static final String DATE_PICKER = "datePicker";
    }

    public interface SHARED_PREFERENCE_KEYS {
        /**
         * This file name is opened by both GCMIntentService and GpsService. It differs from
         * CONSTANCES.SHAREDPREFERENCE_TITLE, so values in one file are not visible through the
         * other.
         */
        public static final String SHARED_PREFERENCE_TITLE = "SP_BIKE_SHIELD";
        public static final String DEVICE_ID = "device_id";
        public static final String KEY_EMAIL = "email";
        public static final String KEY_PASSWORD = "password";
        public static final String KEY_BIRTHDAY = "birthday";
        public static final String KEY_ZIP_CODE = "zipcode";
        public static final String KEY_GENDER = "gender";
        public static final String KEY_COUNTRY = "country";
        public static final String KEY_USERNAME = "username" ;
        /**
         * GpsService reads this and the longitude key each tick and treats an empty value as
         * unknown.
         */
        public static final String KEY_CURRENT_LATITUDE = "current_latitude";
        public static final String KEY_CURRENT_LONGITUDE = "current_longitude";
        public static final String KEY_USER_ID = "user_id";
        public static final String KEY_AUTH_ID = "auth_id";
        public static final String KEY_IS_LOGGED_IN = "user_loged_in";
        public static final String KEY_IS_APP_IS_ON = "is_app_is_on";
        public static final String KEY_IS_ON_SCREEN_DIALOG_OPENED = "is_on_screen_dialog_opened";
        public static final String KEY_IS_LOCK_SCREEN_DIALOG_OPENED = "is_lock_screen_dialog_opened";
        public static final String KEY_IS_REMEMBER = "is_remember";
        public static final String KEY_IS_AUTOMATIC_ACTIVATION = "is_automatic_activation";
        public static final String KEY_IS_ENTER_WITH_SOCIAL_MEDIA = "is_enter_with_social_media";
        public static final String KEY_SHIELD_STATUS = "shield_status";
        public static final String KEY_COUNTRY_LIST = "country_list";
        public static final String KEY_PROFILE_IMAGE = "profile_image";
        public static final String KEY_SOCIAL_IMAGE_URL = "social_image_url";
        public static final String KEY_DEACTIVATE_COUNTER = "deactivate_counter";
        public static final String KEY_HANDLER_MESSAGE = "handler_message";
        /**
         * UpdateDataOnServer writes this pair before each post, and the next post reads it back as
         * prev_latitude and prev_longitude.
         */
        public static final String KEY_PREVIOUS_LATITUDE = "previous_latitude";
        public static final String KEY_PREVIOUS_LONGITUDE = "previous_longitude";
        public static final String KEY_ON_DESK_COUNTER = "on_desk_counter";
        public static final String KEY_NO_OF_DEACTIVATION_COUNT = "no_of_deactivation_count";

        public static final String IS_REGISTRATION_COMPLETED = "is_registration_completed";
        /**
         * Its value differs from CONSTANCES.IS_LICENSE_SHOWN, so the two names address different
         * preference entries.
         */
        public static final String IS_LICENSE_SHOWN = "is_license_shown";
        /**
         * GpsService sends this value as vehicle_category and raises alerts only when it equals
         * KEY_CAR or KEY_TAXI.
         */
        public static final String NOW_ACTIVATED_VEHICLE = "now_which_vehicle";
        /**
         * Checked by GpsService before every alert; a missing entry reads false, so no alert is
         * shown.
         */
        public static final String IS_SHIELD_ACTIVATE = "is_shield_activate";
        public static final String IS_STATE_ACTIVATE = "is_state_activate";
        public static final String IS_INDIEGOGO_SHOWN = "is_indiegogo_shown";
        public static final String GOT_5_KM_HOUR_SPEED = "got_5_km_hour_speed";
        public static final String GET_CURRENT_ACTIVATED_VEHICLE = "current_activated_vehicle";
    }

    public interface SETTING_KEYS {
        public static final String REMEMBER_LAST_SHIELD = "setting_remember_last_shield";
        public static final String AUTOMATIC_ACTIVATION = "setting_automatic_activation";
        public static final String EMAIL_TRIP_TYPE = "setting_email_trip_type";
        public static final String EMAIL_TRIP_REPORT = "setting_email_trip_report";
        public static final String MIN_SPEED_TO_ACTIVATE_SHIELD = "min_speed_to_activate_shield";

        /**
         * ACOUSTIC and VISUAL are read with default false, so each alert kind stays off until true
         * has been stored.
         */
        public static final String ACOUSTIC = "setting_acoustic";
        public static final String VISUAL = "setting_visual";
        public static final String IM_SERVICES_ON_OFF = "setting_im_services_on_off";
        public static final String VOICE = "setting_voice";
    }
}
