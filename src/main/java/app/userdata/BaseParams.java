/*
 * The base for requests that answer false to waitsForUserId and so are sent without waiting for a
 * user id.
 */
package app.userdata;

import app.request.BaseRequest;

/**
 * A request that goes out at once, without waiting for a user id: the user-id requests
 * themselves, the layer requests and the reports (which wait for the id on their own).
 */
public abstract class BaseParams extends BaseRequest {

    @Override
    protected boolean waitsForUserId() {
        return false;
    }
}
