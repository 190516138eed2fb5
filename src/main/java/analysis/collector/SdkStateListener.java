/*
 * Supplies the collector's upload gates, network and user id, and queues its database work, so the
 * collector never opens the database.
 */
package analysis.collector;

import analysis.db.task.EventSource;

/**
 * What a DataCollector asks of the SDK: whether it may upload, and database work on its behalf.
 */
public interface SdkStateListener {

    boolean isNetworkAvailable();

    boolean hasUserId();

    /**
     * Queues the database task for source; data is what the EventSource constant names.
     */
    void recordEvent(EventSource source, Object data);
}
