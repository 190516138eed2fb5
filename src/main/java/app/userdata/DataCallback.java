/*
 * A callback for a request's outcome, given as data or as a reason for failure.
 */
package app.userdata;

public interface DataCallback {

    void onSuccess(String data);

    void onFail(String reason);
}
