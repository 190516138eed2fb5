/*
 * A callback for a user-id lookup: the id on success, a reason on failure.
 */
package com.zaltavik.analysis.sdk.api;

public interface GetUerIdListener {

    void onSuccess(String userId);

    void onFail(String reason);
}
