package analysis.db.host;

/**
 * What the database worker needs from the SDK: a nudge to upload once new events are stored.
 */
public interface AnalysisSdkHost {

    /**
     * Called on the worker thread after an event is inserted; reason says what caused it.
     */
    void requestSync(String reason);
}
