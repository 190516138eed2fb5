/*
 * Per-session values that AnalysisController fills from preferences and config, kept as public
 * mutable fields with no locking of their own.
 */
package analysis.controller;

import java.util.Map;

public class SessionState {
    public String appId;
    public String appKey;
    public String customerId;
    public String userId;
    public long lastRefreshTime;
    public boolean accessPrivacyDisabled;
    public Map<String, String> extraParams;
    public Map<String, Object> configValues;
    public int networkType;
    public int appType;
}
