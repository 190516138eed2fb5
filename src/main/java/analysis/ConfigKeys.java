/*
 * Holds the string constants the SDK shares, grouped by use, plus one check on the session state.
 * Nothing here is computed except hasRequiredValues. That method reads the current SessionState
 * from AnalysisController on each call, so it only turns true once initialize has stored the app
 * id and key. Several names share one value (for example "switches", "user_id", "device_id",
 * "saved_id" and "success"), so a value alone does not tell which role it plays. Change a constant
 * only together with its readers, since parameter names, preference keys and JSON keys must keep
 * matching what the other side expects.
 */
package analysis;

import android.text.TextUtils;

import analysis.controller.AnalysisController;
import analysis.controller.SessionState;

/**
 * Plain names shared by the SDK: request headers, parameter and JSON keys, preference keys and
 * file names. BaseHttpRequest and its subclasses read their parameter names on this class
 * itself; everything else, the request headers included, is in the nested StringConfig.
 */
public final class ConfigKeys {

    public static final String PARAM_CLIENT_INFO = "client_info";
    public static final String PARAM_FLAG = "flag";
    public static final String PARAM_REQUEST_ID = "request_id";
    /**
     * Also reused as StringConfig.PF_VALUE, so both always carry the same platform text.
     */
    public static final String PLATFORM_VALUE = "android";
    /**
     * A preference key, separate from the parameter name PARAM_REQUEST_ID even though both concern
     * the request id.
     */
    public static final String PREF_REQUEST_ID = "pref_request_id";

    /**
     * Private constructor: this is only a holder of constants and is never instantiated.
     */
    private ConfigKeys() {
    }

    /**
     * Nested holder for every name except the five parameter constants on the outer class.
     */
    public static final class StringConfig {

        // Request headers.
        public static final String HEADER_CONTENT_TYPE = "Content-Type";
        /**
         * The two Content-Type values: form encoding for key=value pairs, and JSON for JSON text.
         */
        public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
        public static final String CONTENT_TYPE_JSON = "application/json";
        public static final String HEADER_ACCEPT = "Accept";
        public static final String ACCEPT_ALL = "*/*";
        public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
        /**
         * Sent as the Accept-Encoding value, "identity" asks the server for an uncompressed
         * answer.
         */
        public static final String ENCODING_IDENTITY = "identity";
        public static final String HEADER_DEVICE_KEY = "X-Device-Key";
        public static final String HEADER_USER_AGENT = "User-Agent";

        // Request parameters.
        public static final String CONNECTION_TYPE_KEY = "net";
        /**
         * "uid" is the request parameter, whereas a response carries the user id under
         * KEY_USER_ID, "userId".
         */
        public static final String USER_ID_KEY = "uid";
        public static final String PID = "pid";
        public static final String APP_TYPE = "app_type";
        public static final String APP_ID = "app_id";
        public static final String APP_KEY = "app_key";
        public static final String DEVICE_ID = "device_id";
        public static final String OAID = "oaid";
        public static final String OPEN_ID = "open_id";
        public static final String SDK_CODE = "sdk_code";
        public static final String SIGNATURE = "signature";
        public static final String PLATFORM_TYPE = "platform_type";
        public static final String CONNECTION_TYPE = "connection_type";
        public static final String GAID = "gaid";
        /**
         * The value is "device_data", not the constant's name; go by the value.
         */
        public static final String ENCODED_PARAMS = "device_data";
        public static final String PARAM_SAVED_ID = "saved_id";
        public static final String PARAM_DEVICE_INFO = "device_info";
        /**
         * An alias of the outer PLATFORM_VALUE, so changing that value changes this one too.
         */
        public static final String PF_VALUE = PLATFORM_VALUE;
        public static final String ACCESS_KEY = "analysis-layer-access";
        public static final String SECRET_KEY = "analysis-layer-secret";

        // Device JSON keys.
        public static final String BRAND = "brand";
        public static final String MODEL = "model";
        public static final String RESOLUTION = "resolution";
        public static final String CARRIER = "carrier";
        public static final String CPU_COUNT = "cpu_count";
        public static final String TOTAL_MEMORY = "total_memory";
        public static final String BATTERY_LEVEL = "battery_level";
        public static final String SCREEN_DENSITY = "screen_density";
        public static final String SIM_STATE = "sim_state";
        public static final String LOCALE = "locale";
        public static final String WIFI_STATE = "wifi_state";
        public static final String AVAILABLE_STORAGE = "available_storage";
        public static final String UPTIME = "uptime";
        public static final String BOOT_COUNT = "boot_count";
        public static final String APP_VERSION = "app_version";
        public static final String SENSOR_INFO = "sensor_info";
        public static final String RINGER_MODE = "ringer_mode";
        public static final String SIM_OPERATOR = "sim_operator";
        public static final String BATTERY_STATUS = "battery_status";
        public static final String IP_ADDRESS = "ip_address";
        public static final String ORIENTATION = "orientation";
        public static final String DEVICE_TYPE = "device_type";
        public static final String OS_VERSION = "os_version";

        // Response JSON keys.
        public static final String KEY_SUCCESS = "success";
        /**
         * The same text as EventRecord's own body key for the user id, "userId".
         */
        public static final String KEY_USER_ID = "userId";
        public static final String HTTP_STATUS_KEY = "status";
        public static final String STATUS_CODE_KEY = "code";

        // Config JSON keys.
        public static final String JSON_KEY_VERSION = "version";
        /**
         * JSON_KEY_SWITCHES and KEY_SWITCHES both hold "switches". The config applied in the
         * example app uses this key together with "version" and per-key "enabled" values, as in
         * {"version":"2","switches":{"level_start":{"enabled":"0"}}}.
         */
        public static final String JSON_KEY_SWITCHES = "switches";
        public static final String JSON_KEY_ENABLED = "enabled";
        /**
         * "config_version" is a different key from JSON_KEY_VERSION, "version".
         */
        public static final String KEY_CONFIG_VERSION = "config_version";
        public static final String KEY_SWITCHES = "switches";
        /**
         * The config asset wraps its settings as JSON text under "body", and that inner JSON
         * carries "promotion", "channel" and "campaign", as the example app's asset shows.
         */
        public static final String CONFIG_BODY_KEY = "body";
        public static final String PROMOTION_JSON_KEY = "promotion";
        public static final String CHANNEL_JSON_KEY = "channel";
        public static final String CAMPAIGN_JSON_KEY = "campaign";
        /**
         * The literal text "(none)" is a visible marker, not an empty string.
         */
        public static final String UNSET_VALUE = "(none)";

        // Preference keys.
        public static final String PREF_USER_ID = "user_id";
        /**
         * Preference keys name entries kept between runs; renaming one leaves any value stored
         * under the old name unread.
         */
        public static final String PREF_CUSTOMER_ID = "customer_id";
        public static final String PREF_ACCESS_PRIVACY = "access_privacy_disabled";
        public static final String PREF_LAST_REFRESH_TIME = "last_refresh_time";
        public static final String PREF_PROMOTION = "promotion";
        public static final String PREF_CI_FLAG = "ci_flag";
        /**
         * The same "device_id" as DEVICE_ID and KEY_DEVICE_ID, so a preference, a request
         * parameter and a report parameter share one name.
         */
        public static final String PREF_DEVICE_ID = "device_id";
        public static final String PREF_BUILD_EXTRA = "build_extra";
        /**
         * The same "saved_id" as PARAM_SAVED_ID.
         */
        public static final String PREF_SAVED_ID_KEY = "saved_id";
        public static final String SAVED_AFID = "saved_afid";
        public static final String KEY_STATUS_FLAG = "user_id_status";
        public static final String APK_PROMOTION = "apk_promotion";
        /**
         * CHANNEL and CAMPAIGN repeat the values of CHANNEL_JSON_KEY and CAMPAIGN_JSON_KEY but
         * serve as preference keys. Likewise SERVER_CODE and SERVER_VENDOR match KEY_SERVER_CODE
         * and KEY_SERVER_VENDOR.
         */
        public static final String CHANNEL = "channel";
        public static final String CAMPAIGN = "campaign";
        public static final String MEDIA_SOURCE = "media_source";
        public static final String SERVER_CODE = "server_code";
        public static final String SERVER_VENDOR = "server_vendor";
        public static final String REFERRER = "referrer";
        public static final String PREF_FCM_TOKEN = "fcm_token";
        public static final String SEND_INSTALL_FLAG = "send_install_flag";
        public static final String INT_KEY = "saved_int";

        // Files and database.
        public static final String CONFIG_FILE = "analysis_config.json";
        public static final String CONFIG_FILE_PREFIX = "analysis_switches";
        public static final String DEBUG_MARKER_FILE = "analysis_debug";
        public static final String DB_NAME_PREFIX = "analysis_events_";
        /**
         * Table name "events". EventTask.run receives its table name as an argument instead of
         * reading this constant.
         */
        public static final String EVENT_TABLE = "events";

        // Events and broadcasts.
        public static final String EVENT_SESSION_START = "session_start";
        public static final String EVENT_USER_ID_RESULT = "user_id_result";
        /**
         * RESULT_SUCCESS has the same text as KEY_SUCCESS, "success", though one is a result value
         * and the other a response key.
         */
        public static final String RESULT_SUCCESS = "success";
        public static final String RESULT_FAILURE = "failure";
        public static final String ACTION_USER_ID = "com.zaltavik.analysis.ACTION_USER_ID";
        /**
         * The same "user_id" as PREF_USER_ID.
         */
        public static final String EXTRA_USER_ID = "user_id";

        // Report parameters and listener texts.
        public static final String KEY_SUID = "suid";
        public static final String KEY_GAME_ID = "game_id";
        public static final String KEY_USER_PARAMS = "user_params";
        public static final String KEY_DEVICE_ID = "device_id";
        public static final String KEY_BUILD_EXTRA = "build_extra";
        public static final String KEY_CHANNEL_CODE = "channel_code";
        public static final String KEY_APP_CODE = "app_code";
        public static final String KEY_APP_VERSION_CODE = "app_version_code";
        public static final String KEY_DEVICE_INFO = "device_info";
        public static final String KEY_PACKAGE_NAME = "package_name";
        public static final String KEY_SERVER_CODE = "server_code";
        public static final String KEY_SERVER_VENDOR = "server_vendor";
        public static final String KEY_EXTRA_VALUE = "extra_value";
        /**
         * "report_extra" is the key the example app passes to setExtra in job 14.
         */
        public static final String EXTRA_MAP_KEY = "report_extra";
        public static final String KEY_CHARGE_RATE = "charge_rate";
        public static final String KEY_EXTRA_IN = "extra_in";
        public static final String KEY_SDK_VERSION = "sdk_version";
        /**
         * The trailing space is part of the value, so a number appended to it reads "tasks: 3".
         */
        public static final String LABEL_TASK_COUNT = "tasks: ";
        public static final String TYPE_PARAMS = "params";
        public static final String TYPE_RESULT = "result";
        public static final String TYPE_REQUEST = "request";
        public static final String TYPE_GIVE_UP = "give_up";
        /**
         * A complete JSON object text with one message field, kept ready as a string.
         */
        public static final String RESULT_RETRY_EXHAUSTED = "{\"message\":\"retry exhausted\"}";

        /**
         * Private as well, so StringConfig cannot be instantiated either.
         */
        private StringConfig() {
        }

        /**
         * True when the app id and key given to initialize are both non-empty.
         */
        public static boolean hasRequiredValues() {
            // TextUtils.isEmpty is true for null and for "", so an unset or empty id or key gives
            // false. For example, appId "game-1" with appKey "" fails.
            SessionState state = AnalysisController.getInstance().getState();
            return !TextUtils.isEmpty(state.appId) && !TextUtils.isEmpty(state.appKey);
        }
    }
}
