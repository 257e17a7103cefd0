/*
 * Builds endpoint addresses by appending path segments to NEW_COMMON_URL, so changing that base
 * moves every endpoint derived from it. The image display and upload addresses are separate full
 * strings that do not follow the base.
 */
package com.zenlemex.app.constances;

public interface URLS {
    public static final String NEW_COMMON_URL = "https://api.roadguard.example/api/RegistrationNew/";
    public static final String REGISTRATION_URL = NEW_COMMON_URL+"userRegistation";
    public static final String IMAGE_DISPLAY_URL = "https://api.roadguard.example/upload/image/";
    public static final String LOGIN_URL = NEW_COMMON_URL+"CheckUserLogin";
     public static final String FORGOT_PASSWORD_URL = NEW_COMMON_URL+"Forgotpassword";

    public static final String UPDATE_PROFILE_URL = NEW_COMMON_URL+"EditProfile";
    public static final String CHECK_SOCIAL_LOGIN_ID = NEW_COMMON_URL+"CheckSocialID";
    /**
     * GpsService posts each location tick here and reads alert messages from the "Message" array
     * of the response.
     */
    public static final String EIGHT_DIRECTION_URL = NEW_COMMON_URL+"detectLocation";
    public static final String GET_COUNTRY_LIST = NEW_COMMON_URL+"CountryList";
    public static final String GET_NEAR_BY_VEHICLES_GOOGLE_MAP = NEW_COMMON_URL+"GetUserRadiousInfo";
    public static final String SETTING_SAVE = NEW_COMMON_URL+"UserPushSettings";
    /**
     * Ends with "user_id=", so callers append the id directly to form the query.
     */
    public static final String LOGOUT_URL = NEW_COMMON_URL+"logout?user_id=";
    public static final String CHANGE_PASSWORD_URL = NEW_COMMON_URL+"ChangePassword";
    public static final String IMAGE_UPLOAD = "https://api.roadguard.example/upload/upload.php";

}
