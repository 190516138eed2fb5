/*
 * The upload contract: register the listener first, then call collectData or onUserIdChanged to
 * start uploads.
 */
package analysis.collector;

/**
 * Uploads the stored events.
 */
public interface DataCollector {

    void registerListener(SdkStateListener l);

    /**
     * Starts an upload of the due events unless one is in flight or the listener says not now.
     */
    void collectData();

    void onUserIdChanged();
}
