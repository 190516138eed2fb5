/*
 * The base of every database task. Each task carries an EventType and a run method, which the
 * worker calls with the database and the table name. It also holds the column names and sendState
 * values of the events table for all tasks.
 */
package analysis.db.task;

import android.database.sqlite.SQLiteDatabase;

/**
 * One unit of database work. The worker runs tasks in order on its single thread, so a task never
 * sees another one half done.
 */
public abstract class EventTask {

    // Columns of the events table, shared by the tasks that read or write it.
    protected static final String COL_ID = "id";
    protected static final String COL_KEY = "key";
    protected static final String COL_TYPE = "type";
    protected static final String COL_LEVEL = "level";
    protected static final String COL_VALUE = "value";
    protected static final String COL_DATE = "date";
    protected static final String COL_TIME = "time";
    protected static final String COL_SEND_STATE = "sendState";
    /**
     * failtime counts the failed uploads of a row; RESTORE_FAILED raises it by one each time.
     */
    protected static final String COL_FAIL_TIME = "failtime";

    /** sendState of a row waiting for upload; the column default. */
    protected static final String SEND_STATE_DUE = "1";
    /** sendState of a row whose upload is in flight. */
    protected static final String SEND_STATE_SENDING = "2";

    /**
     * The factory uses ALYDBOrderTypeQuery for reads, ALYDBOrderTypeDelete for deletes and
     * ALYDBOrderTypeUpdate for restores; createSqlTask takes the type from its caller.
     */
    private final EventType type;

    protected EventTask(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }

    /**
     * Runs on the worker thread; table is the one given to DbWorker.attachHost.
     */
    public abstract void run(SQLiteDatabase db, String table);
}
