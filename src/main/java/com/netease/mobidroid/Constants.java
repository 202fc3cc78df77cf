/*
 * Holds the string keys, event names, type names, file names, limits and endpoint addresses shared
 * across the SDK, grouped by the comments below. The endpoint fields are built once, during class
 * initialization, from BuildConstants.SERVER_HOST. Six of the eight take their scheme from
 * getUrlScheme, so BuildConstants.DEBUG switches all six between the secure and plain forms
 * together. RECEIVER_URL_SECURE and RECEIVER_URL have fixed schemes.
 */
package com.netease.mobidroid;

public class Constants {
    /**
     * A log tag using the "DA." prefix that the tags in DAConfig and PluginAgent also use.
     */
    public static final String REMOTE_DEBUG_TAG = "DA.RemoteDebug";
    //app conf info
    public static final String UPLOAD_NUM = "uploadNum";
    /**
     * These are plain key strings, so renaming one changes the name that every reader and writer
     * uses, and values saved under the old name are no longer matched.
     */
    public static final String UPLOAD_TIME = "uploadTime";
    public static final String PERSISTED_TIME = "persistedTime";

    // device info
    public static final String APP_KEY = "appKey";
    /**
     * The device-info keys are camelCase with no "$" prefix, unlike the page-view and user-profile
     * keys further down.
     */
    public static final String APP_VERSION = "appVersion";
    public static final String APP_CHANNEL = "appChannel";
    public static final String SDK_VERSION_KEY = "sdkVersion";
    public static final String SDK_TYPE_KEY = "sdkType";
    public static final String DEVICE_UDID = "deviceUdid";
    public static final String DEVICE_ADID = "deviceAdid";
    public static final String DEVICE_ANDROID_ID = "deviceAndroidId";
    public static final String DEVICE_PLATFORM = "devicePlatform";
    public static final String DEVICE_OS = "deviceOs";
    public static final String DEVICE_OS_VERSION = "deviceOsVersion";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String DEVICE_MAC_ADDR = "deviceMacAddr";
    public static final String DEVICE_RESOLUTION = "deviceResolution";
    public static final String DEVICE_CARRIER = "deviceCarrier";
    public static final String DEVICE_NETWORK = "deviceNetwork";
    public static final String LOCALE_LANGUAGE = "localeLanguage";
    public static final String LOCALE_COUNTRY = "localeCountry";
    public static final String DEVICE_IMEI = "deviceIMEI";
    public static final String WIFI_SSID = "wifiSsid";
    public static final String WIFI_BSSID = "wifiBssid";

    public static final String CUSTOM_UDID = "customUDID";

    // Page View Track
    public static final String SCREEN_EVENT_NAME = "da_screen";
    /**
     * Of the two page-view event names, only SCREEN_EVENT_NAME carries the "da_" prefix that the
     * auto events below also use.
     */
    public static final String PAGE_VIEW_EVENT = "pv";

    /**
     * Page-view property keys start with "$", as do the user-profile keys that follow.
     */
    public static final String SCREEN_NAME_KEY = "$screenName";
    public static final String SCREEN_TITLE_KEY = "$screenTitle";
    public static final String REFERRER_KEY = "$referrer";
    public static final String URL_KEY = "$url";

    // User profile
    public static final String USER_PROFILE_KEY = "$userProfile";
    public static final String TYPE_KEY = "$type";
    /**
     * One event name per profile operation; all share the "profile_" prefix.
     */
    public static final String PROFILE_SET_EVENT = "profile_set";
    public static final String PROFILE_SET_ONCE_EVENT = "profile_set_once";
    public static final String PROFILE_UNSET_EVENT = "profile_unset";
    public static final String PROFILE_DELETE_EVENT = "profile_delete";
    public static final String PROFILE_CHARGES_EVENT = "profile_charges";
    public static final String PROFILE_CHARGES_CLEAR_EVENT = "profile_charges_clear";
    public static final String PROFILE_COMMON_EVENT = "profile_common";
    public static final String AMOUNT_KEY = "$amount";
    public static final String TIME_KEY = "$time";
    public static final String EMPTY_STRING = "";
    public static final String ACCOUNT_KEY = "$account";
    public static final String REAL_NAME_KEY = "$realName";
    public static final String BIRTHDAY_KEY = "$birthday";
    public static final String GENDER_KEY = "$gender";
    public static final String COUNTRY_KEY = "$country";
    public static final String REGION_KEY = "$region";
    public static final String CITY_KEY = "$city";

    // hidden configs
    public static final String IS_DEBUG = "isDebug";
    public static final String SCREEN_WIDTH = "screenWidth";
    public static final String SCREEN_HEIGHT = "screenHeight";
    public static final String NETWORK_TYPE = "networkType";

    public static final String CIPHER_SEED_A = "!yWCaB3f{6*w5^@b";
    // track info

    public static final String PROPERTY_KEY = "property";
    /**
     * The short codes "s", "c", "e", "ie" and "o" (here and at CLOSE_EVENT_CODE, EVENT_CODE,
     * IE_EVENT_CODE and OPT_EVENT_CODE) are all distinct, and each is followed by the keys grouped
     * with it.
     */
    public static final String SESSION_EVENT_CODE = "s";
    public static final String SESSION_UUID = "sessionUuid";
    public static final String SESSION_START_TIME = "sessionStartTime";
    public static final String SESSION_NUM = "sessionNum";
    public static final String SESSION_INTERVAL = "sessionInterval";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    /**
     * Keys that go with the close code, next to the session keys above.
     */
    public static final String CLOSE_EVENT_CODE = "c";
    public static final String SESSION_CLOSE_TIME = "sessionCloseTime";
    public static final String SESSION_TOTAL_LENGTH = "sessionTotalLength";

    public static final String EVENT_CODE = "e";
    public static final String IE_EVENT_CODE = "ie";
    public static final String EVENT_ID = "eventId";
    public static final String OCCUR_TIME = "occurTime";
    /**
     * EVENT_TIME_KEY is "time", while TIME_KEY among the profile keys is "$time". The two differ
     * only by the prefix, so they must not be swapped.
     */
    public static final String EVENT_TIME_KEY = "time";

    public static final String COST_TIME = "costTime";

    public static final String USER_ID = "userId";
    public static final String CATEGORY = "category";
    public static final String LABEL = "label";
    public static final String ATTRIBUTES = "attributes";

    public static final String TIME_ZONE = "timeZone";

    /**
     * A log tag like REMOTE_DEBUG_TAG; the experiment keys follow it.
     */
    public static final String EXPERIMENT_TAG = "DA.Experiment";
    public static final String VAR_VALUE = "varValue";
    public static final String EXPERIMENTS = "experiments";
    public static final String EXPERIMENT_ID = "experimentId";
    public static final String VERSION_ID = "versionId";
    public static final String VARIABLES = "variables";

    public static final String RECORDS = "records";
    /**
     * Both action strings are prefixed with this class's fully qualified name, which keeps them
     * distinct from action names outside this package.
     */
    public static final String ACTION_VAR_VERSION_CHANGED = "com.netease.mobidroid.Constants.DA_ACTION_ON_VAR_VERSION_CHANGED";
    public static final String ACTION_CLOSE = "com.netease.mobidroid.Constants.DA_CLOSE_ACTION";


    //Auto TrackView
    public static final String JS_BRIDGE_NAME = "HubbleData_APP_JS_Bridge";
    /**
     * Two separate preference file names: one for configuration and one for the udid.
     */
    public static final String PREF_CONFIG_NAME = "da_pref_config";
    public static final String PREF_UDID_NAME = "da_pref_udid";
    /**
     * Each *_TYPE value names one kind of auto-tracked interaction; all are camelCase and distinct
     * from each other.
     */
    public static final String AUTO_TRACK_TYPE = "auto";
    public static final String VIEW_CLICK_TYPE = "viewClick";
    public static final String ITEM_CLICK_TYPE = "itemClick";
    public static final String CHILD_CLICK_TYPE = "childClick";
    public static final String GROUP_CLICK_TYPE = "groupClick";
    public static final String SEARCH_BAR_CLICK_TYPE = "searchBarClick";
    public static final String SWITCH_CLICK_TYPE = "switchClick";
    public static final String RATING_BAR_CLICK_TYPE = "ratingBarClick";

    /**
     * EVENT_TYPE_KEY is "type", without the "$" that TYPE_KEY carries.
     */
    public static final String EVENT_TYPE_KEY = "type";
    public static final String FRAME_KEY = "frame";
    public static final String PAGE_KEY = "page";
    public static final String PATH_KEY = "path";

    public static final String TEXT_KEY = "text";

    public static final String SEARCH_TEXT_EDIT_TYPE = "searchTextEdit";

    public static final String CHECKED_ID_KEY = "checkedId";

    public static final String CIPHER_SEED_B = "zy!CaD3{36*w56#c";

    /**
     * The opt code and the keys that go with it, in the same pattern as the session and close
     * groups.
     */
    public static final String OPT_EVENT_CODE = "o";
    public static final String OPT_VALUE_KEY = "optValue";
    public static final String OPT_TIME_KEY = "optTime";

    // auto event stats
    public static final String EXCEPT_EVENT = "da_except";
    /**
     * Built-in event names share the "da_" prefix. The user events add "u_", and the mission
     * events add "s_", "c_" or "f_".
     */
    public static final String SEARCH_EVENT = "da_search";
    public static final String SHARE_EVENT = "da_share";
    public static final String COMMENT_EVENT = "da_comment";
    public static final String FAVORITE_EVENT = "da_favorite";
    public static final String DB_FULL_EVENT = "da_db_full";
    public static final String CRASH_EVENT = "da_crash";
    public static final String LOGIN_EVENT = "da_u_login";
    public static final String SIGNUP_EVENT = "da_u_signup";
    public static final String LOGOUT_EVENT = "da_u_logout";
    public static final String LOCATION_EVENT = "da_location";
    public static final String START_MISSION_EVENT = "da_s_mission";
    public static final String COMPLETE_MISSION_EVENT = "da_c_mission";
    public static final String FAIL_MISSION_EVENT = "da_f_mission";
    public static final String ACTIVATE_EVENT = "da_activate";
    public static final String USER_PROFILE_EVENT = "da_user_profile";
    public static final String ABTEST_EVENT = "da_abtest";
    public static final String ORDER_PAY_EVENT = "da_orderPay";


    /**
     * These two keys are "$"-prefixed like the profile keys.
     */
    public static final String TOTAL_VALUE_KEY = "$totalValue";
    public static final String CURRENCY_KEY = "$currency";


    public static final String VARIABLE_KEY = "variable";
    public static final String NAME_KEY = "name";

    /**
     * This repeats the literal in BuildConstants.VERSION_NAME rather than referring to it, so the
     * two agree only while both literals are edited together.
     */
    public static final String SDK_VERSION_NAME="2.2.8";

    public static final String SWITCH_STATE_KEY = "switchState";
    public static final String RATING_VALUE_KEY = "ratingValue";
    public static final String FROM_USER_KEY = "fromUser";

    /**
     * PluginAgent stores the dialog's which argument under this key.
     */
    public static final String WHICH_KEY = "which";

    /**
     * ID_KEY and ID_VALUE_KEY are both "id", so child clicks (ID_KEY) and item and group clicks
     * (ID_VALUE_KEY) in PluginAgent write the same property name.
     */
    public static final String ID_KEY = "id";

    /**
     * Keys used by PluginAgent's ExpandableListView hooks for the group and child indexes.
     */
    public static final String GROUP_POSITION_KEY = "groupPosition";
    public static final String CHILD_POSITION_KEY = "childPosition";

    public static final String ID_VALUE_KEY = "id";

    /**
     * PluginAgent's item-click hook stores the adapter position under this key, as a decimal
     * string.
     */
    public static final String POSITION_KEY = "position";

    /**
     * Values that describe this SDK build and the platform, as opposed to the key names above.
     */
    public static final String SDK_TYPE_NATIVE_ANDROID = "nativeAndroid";
    public static final String PLATFORM_ANDROID = "Android";

    public static final String DATABASE_FILE_NAME = "mobidroid.sqlite";

    /**
     * A cap of 5,000,000 bytes, a little under 5 MiB (5,242,880 bytes).
     */
    public static final int MAX_DATABASE_BYTES = 5000000;

    /**
     * The default batch limit of 60 is separate from DAConfig's default flush bulk size of 100.
     */
    public static final int DEFAULT_BATCH_LIMIT = 60;

    /**
     * Always uses the secure scheme, whatever BuildConstants.DEBUG is, on SERVER_HOST with the
     * path /track/m/receiver.
     */
    public static final String RECEIVER_URL_SECURE = String.format("https://%s/track/m/receiver", BuildConstants.SERVER_HOST);
    /**
     * A fixed plain-http address that does not use SERVER_HOST.
     */
    public static final String RECEIVER_URL = "http://collector.example/receiver";

    /**
     * Returns the suffix that turns "http" into "https" and "ws" into "wss": "s" when DEBUG is
     * false, nothing when it is true. Because it is a static method, the static URL initializers
     * below can call it while the class is still being initialized.
     */
    private static String getUrlScheme() {
        return BuildConstants.DEBUG ? "" : "s";
    }

    /**
     * With DEBUG false, this is the https form of SERVER_HOST followed by /debug/track.
     */
    public static final String DEBUG_TRACK_URL = String.format("http" + getUrlScheme() + "://%s/debug/track", BuildConstants.SERVER_HOST);

    public static final String EXPERIMENT_URL = String.format("http" + getUrlScheme() + "://%s/cc/a_exp", BuildConstants.SERVER_HOST);

    /**
     * Ends in "appKey=" so callers can append the key directly; nothing here encodes it.
     */
    public static final String CONFIG_URL = String.format("http" + getUrlScheme() + "://%s/cc/a_conf?appKey=", BuildConstants.SERVER_HOST);


    /**
     * WebSocket endpoints follow the same scheme rule: wss when DEBUG is false and ws when it is
     * true.
     */
    public static final String ABTEST_SDK_SOCKET_URL = String.format("ws" + getUrlScheme() + "://%s/debug/abtest_sdk", BuildConstants.SERVER_HOST);
    public static final String ABTEST_VISUAL_SOCKET_URL = String.format("ws" + getUrlScheme() + "://%s/debug/abtest_visual_sdk", BuildConstants.SERVER_HOST);

    public static final String VISUAL_SOCKET_URL = String.format("ws" + getUrlScheme() + "://%s/debug/visual_sdk", BuildConstants.SERVER_HOST);


    /**
     * This is a separate file name from DATABASE_FILE_NAME.
     */
    public static final String ABTEST_DATABASE_NAME = "mobidroid.abtest";
    public static final String ABTEST_TABLE = "abtest";
    public static final String LOG_TYPE = "log";

    /**
     * ABTEST_CONFIG_TYPE and ABTEST_TABLE share the value "abtest" but are separate constants.
     */
    public static final String ABTEST_CONFIG_TYPE = "abtest";
    public static final String ABTEST_VISUAL_TYPE = "abtest_visual";

    public static final String VISUAL_TYPE = "visual";

    public static final String DEBUG_TYPE = "debug";

    public static final String CONFIG_TYPE = "config";

    public static final String DATA_TYPE_KEY = "dataType";

    public static final String HOST_FLAG_KEY = "h";

}
