/*
 * Builds every endpoint as the configured base followed by a fixed path. For example, with
 * analysis.server.url set to B, getEventsUrl returns B + "/v1/events" and getAbTestUrl returns B +
 * "/v1/abtest".
 */
package app.analysis.sdk.net.url;

/**
 * Every endpoint of the SDK's server is a path on one base URL. The base is read from the system
 * property analysis.server.url on each call, so a run or a test can point the SDK at another
 * server.
 */
public final class UrlProvider {

    public static final String SERVER_URL_PROPERTY = "analysis.server.url";
    /**
     * Used only when the property is unset; a property set to an empty string is returned as it
     * is.
     */
    private static final String DEFAULT_SERVER_URL = "https://reports.example";

    private UrlProvider() {
    }

    /**
     * Each getter appends a path starting with "/" to this value exactly as the property holds it,
     * with nothing trimmed.
     */
    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    public static String getLongUrl() {
        return getServerUrl() + "/v1/user/device";
    }

    public static String getShortUrl() {
        return getServerUrl() + "/v1/user/short";
    }

    public static String getFirebaseUrl() {
        return getServerUrl() + "/v1/firebase";
    }

    public static String getAfidUrl() {
        return getServerUrl() + "/v1/afid";
    }

    public static String getLayerUrl() {
        return getServerUrl() + "/v1/layer";
    }

    public static String getConversionUrl() {
        return getServerUrl() + "/v1/conversion";
    }

    public static String getDlUrl() {
        return getServerUrl() + "/v1/dl";
    }

    public static String getAbTestUrl() {
        return getServerUrl() + "/v1/abtest";
    }

    public static String getInstallUrl() {
        return getServerUrl() + "/v1/install";
    }

    public static String getEventsUrl() {
        return getServerUrl() + "/v1/events";
    }
}
