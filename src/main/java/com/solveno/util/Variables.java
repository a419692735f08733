/*
 * Builds every URL constant from SERVER_URL by string concatenation in declaration order, so the
 * URLs are fixed once the class loads. The remaining members are plain mutable statics that other
 * classes read and assign directly. Their defaults differ: some can be read before they are
 * filled, while others are null until their owner sets them.
 */
package com.solveno.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/** Application-wide settings and shared state: server URLs, the session user and screen flags. */
public class Variables {

    // Base of every server URL. It points at the backend (on this machine, its stand-in);
    // the system property "addabaji.server" overrides it.
    public static final String SERVER_URL = System.getProperty("addabaji.server", "http://127.0.0.1:18080/");
    private static final String API_URL = SERVER_URL + "api/";
    /** Base of media paths (profile images, audio, stickers) returned by the server. */
    public static final String CONTENT_URL = SERVER_URL + "content/";

    //  ################ API URLs (parameters are appended after the "?") ################
    public static final String USER_MSISDN_API = API_URL + "user_msisdn_api" + "?";
    /**
     * Each endpoint already ends in "?", so callers append only the query, e.g. LOGIN_API +
     * "a=1&b=2" gives the base + "api/login_api?a=1&b=2".
     */
    public static final String SIP_API = API_URL + "sip_api" + "?";
    public static final String USER_LOG_API = API_URL + "user_log_api" + "?";
    public static final String LOGIN_API = API_URL + "login_api" + "?";
    public static final String CHECK_NIC_MOBILE_API = API_URL + "check_nic_mobile_api" + "?";
    public static final String REGISTRATION_API = API_URL + "registration_api" + "?";
    public static final String ADDABAJI_REGISTRATION_API = API_URL + "addabaji_registration_api" + "?";
    public static final String BOOMTALK_REGISTRATION_API = API_URL + "boomtalk_registration_api" + "?";
    public static final String SEND_TMP_PASSWORD = API_URL + "send_tmp_password" + "?";
    public static final String CHECK_TMP_PASSWORD = API_URL + "check_tmp_password" + "?";
    public static final String RESET_PASSWORD_API = API_URL + "reset_password_api" + "?";
    public static final String GET_SINGLE_USER_DETAIL_API = API_URL + "get_single_user_detail_api" + "?";
    public static final String HOME_LIST_API = API_URL + "home_list_api" + "?";
    public static final String CALL_HISTORY_LIST_API = API_URL + "call_history_list_api" + "?";
    public static final String FOLLOWER_LIST_API = API_URL + "follower_list_api" + "?";
    public static final String FOLLOWING_LIST_API = API_URL + "following_list_api" + "?";
    public static final String STICKER_LIST_API = API_URL + "sticker_list_api" + "?";
    public static final String BLOCKED_LIST_API = API_URL + "blocked_list_api" + "?";
    public static final String BLOCKED_BY_API = API_URL + "blocked_by_api" + "?";
    public static final String USER_DETAIL_API = API_URL + "user_detail_api" + "?";
    public static final String USER_DETAIL_STATUS_API = API_URL + "user_detail_status_api" + "?";
    public static final String PASSWORD_UPDATE_API = API_URL + "password_update_api" + "?";
    public static final String PROFILE_INFO_UPDATE_API = API_URL + "profile_info_update_api" + "?";
    public static final String PROFILE_AUDIO_UPDATE_API = API_URL + "profile_audio_update_api" + "?";
    public static final String NEW_STATUS_AUDIO_API = API_URL + "new_status_audio_api" + "?";
    public static final String DELETE_STATUS_AUDIO_API = API_URL + "delete_status_audio_api" + "?";
    public static final String LIKE_STATUS_AUDIO_API = API_URL + "like_status_audio_api" + "?";
    public static final String FOLLOW_USER_API = API_URL + "follow_user_api" + "?";
    public static final String UNFOLLOW_USER_API = API_URL + "unfollow_user_api" + "?";
    public static final String BLOCK_USER_API = API_URL + "block_user_api" + "?";
    public static final String UNBLOCK_USER_API = API_URL + "unblock_user_api" + "?";
    public static final String SAVE_USER_FEEDBACK_API = API_URL + "save_user_feedback_api" + "?";
    public static final String GET_INTEREST_API = API_URL + "get_interest_api" + "?";
    public static final String SAVE_INTEREST_API = API_URL + "save_interest_api" + "?";
    public static final String GET_ACTIVE_PACKAGE_API = API_URL + "get_active_package_api" + "?";
    public static final String GET_ACTIVE_TOPUP_API = API_URL + "get_active_topup_api" + "?";
    public static final String GET_IMAGES_API = API_URL + "get_images_api" + "?";
    public static final String PROFILE_IMAGE_API = API_URL + "profile_image_api" + "?";
    public static final String UPLOAD_AUDIO_API = API_URL + "upload_audio_api" + "?";
    public static final String UPLOAD_IMAGE_API = API_URL + "upload_image_api" + "?";
    public static final String FILTER_HOME_API = API_URL + "filter_home_api" + "?";
    public static final String SEARCH_RESULT_API = API_URL + "search_result_api" + "?";
    public static final String SEARCH_HOME_API = API_URL + "search_home_api" + "?";
    public static final String NEARBY_USER_LATLON_API = API_URL + "nearby_user_latlon_api" + "?";
    public static final String GET_CITY_AREA_API = API_URL + "get_city_area_api" + "?";
    public static final String SAVE_CURRENT_LOC_API = API_URL + "save_current_loc_api" + "?";
    public static final String GET_SUBSCRIPTION_HISTORY_API = API_URL + "get_subscription_history_api" + "?";
    public static final String USER_SUBSCRIPTION_API = API_URL + "user_subscription_api" + "?";
    public static final String SUBSCRIBE_USER = API_URL + "subscribe_user" + "?";
    public static final String TOPUP_USER = API_URL + "topup_user" + "?";
    public static final String UNSUBSCRIBE_USER = API_URL + "unsubscribe_user" + "?";
    public static final String OUTGOING_HISTORY_API = API_URL + "outgoing_history_api" + "?";
    public static final String CHECK_PROFILE_USER_API = API_URL + "check_profile_user_api" + "?";
    public static final String UPDATE_USER_MOOD_API = API_URL + "update_user_mood_api" + "?";
    public static final String USER_CALL_NUMBER_API = API_URL + "user_call_number_api" + "?";

    //  ################ Session user ################
    /** The logged-in user's record as the server sent it (userid, msisdn, name, gender, ...). */
    public static JSONObject USER_INFO_JSON = new JSONObject();
    /**
     * This is a separate map from USER_INFO_JSON, and nothing in this class keeps the two in step.
     */
    public static HashMap<String, String> USER_INFO = new HashMap<>();
    /**
     * Sent as the productid of the consent page. Until it is set, the page is asked for an empty
     * productid.
     */
    public static String SUBSCRIPTION_PRODUCTID = "";
    /** "|"-separated sticker paths relative to CONTENT_URL. */
    public static String STICKERS = "";
    /** Talk time left, in seconds. */
    public static int USER_REMAINING_TALK_TIME = 0;

    //  ################ Flags ################
    public static boolean CAN_CALL_RECEIVE = true;
    /**
     * CAN_IM_RECEIVE and CAN_IM_SEND start true, like CAN_CALL_RECEIVE, so calls and messages are
     * allowed from the start until something turns them off.
     */
    public static boolean CAN_IM_RECEIVE = true;
    public static boolean CAN_IM_SEND = true;
    /**
     * Starts false, so the session counts as unsubscribed until something sets it.
     */
    public static boolean IS_SUBSCRIBED = false;
    /**
     * The screen flags start false, and they reflect whether a screen is running or visible only
     * as far as the screens themselves keep them up to date.
     */
    public static boolean IS_CALL_ACTIVITY_RUNNING = false;
    public static boolean IS_HOME_PAGE_VISIBLE = false;
    public static boolean IS_MAIN_ACTIVITY_VISIBLE = false;
    public static boolean IS_PROFILE_EDIT_VISIBLE = false;

    //  ################ Lists (filled by LoginActivity.init) ################
    public static HashMap<String, String> AGE_GROUP_LIST;
    /**
     * These maps have no initializer, so they are null until filled, and a lookup made earlier
     * throws NullPointerException instead of returning null.
     */
    public static HashMap<String, String> AGE_GROUP_LIST2;
    public static HashMap<String, String> GENDER_LIST;
    public static HashMap<String, String> GENDER_LIST2;

    //  ################ Lists fetched from the server (null until fetched) ################
    public static JSONArray FOLLOWING_LIST = null;
    /**
     * Null here means not fetched yet, which readers can tell apart from an empty array the server
     * returned. Calling a method on one of these before then throws.
     */
    public static JSONArray BLOCKED_LIST = null;
    public static JSONArray GET_IMAGES_JSON_LIST = null;
    /** interestName -> "true"/"false" */
    public static JSONObject INTEREST_JSON = new JSONObject();
    /**
     * Unlike the lists above, the interest holders start empty, so they can be read at once
     * without a null check.
     */
    public static JSONArray INTEREST_JSON_LIST = new JSONArray();

    //  ################ Screen size in pixels (set by GeneralFunctions.getScreenSizeDP) ################
    public static int DISPLAY_WIDTH;
    /**
     * Both are 0 until set, so a size computed from them before then comes out as 0.
     */
    public static int DISPLAY_HEIGHT;
}
