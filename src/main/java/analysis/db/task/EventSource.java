package analysis.db.task;

/**
 * What the collector asks the database for through SdkStateListener.recordEvent; each constant
 * says what its data must be.
 */
public enum EventSource {
    /**
     * Reads the rows with sendState '1' and marks them as sending; data: an
     * EventTaskFactory.RowsCallback.
     */
    READ_DUE,
    /** Deletes the uploaded rows; data: a Collection of Long row ids. */
    DELETE_SENT,
    /** Sets sendState back to '1' and adds one to failtime; data: a Collection of Long row ids. */
    RESTORE_FAILED
}
