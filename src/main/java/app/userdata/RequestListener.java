/*
 * A callback for an HTTP request, given the body or the error together with the status code.
 */
package app.userdata;

public interface RequestListener {

    void onHttpRequestCompleted(String result, int code);

    void onHttpRequestFailed(String message, int code);
}
