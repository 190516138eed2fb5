/*
 * Labels each EventTask with the kind of work it does; the worker reads the label after a task
 * succeeds and when it logs a failure.
 */
package analysis.db.task;

/**
 * What a database task does; the worker asks for a sync after ALYDBOrderTypeInsert.
 */
public enum EventType {
    ALYDBOrderTypeCreateTable,
    ALYDBOrderTypeInsert,
    /** Reads the rows due for upload and marks them as sending. */
    ALYDBOrderTypeQuery,
    ALYDBOrderTypeDelete,
    /** Puts rows whose upload failed back to due, one more failtime each. */
    ALYDBOrderTypeUpdate,
    ALYDBOrderTypeResetSendState
}
