/*
 * The contract for the events store: open prepares the database, attachHost names the table, and
 * enqueue hands tasks on to be run in order.
 */
package analysis.db.worker;

import android.content.Context;

import analysis.db.host.AnalysisSdkHost;
import analysis.db.task.EventTask;

/**
 * Owns the events database and runs its tasks one at a time, in the order they were enqueued.
 */
public interface DbWorker {

    void open(Context context, String name, int version);

    /**
     * Sets the events table (created if missing) and the host told about inserts.
     */
    void attachHost(String table, AnalysisSdkHost host);

    void enqueue(EventTask task);
}
