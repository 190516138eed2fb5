/*
 * Wraps an EventPayload in an insert task. The payload's fields are copied into ContentValues only
 * when the worker runs the task on its own thread, into the table the worker passes in.
 */
package analysis.event;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import analysis.db.task.EventTask;
import analysis.db.task.EventType;

/**
 * Turns a logged event into the task that stores it.
 */
public final class EventConverter {

    private EventConverter() {
    }

    /**
     * The row is written when the task runs, so sendState and failtime take their column defaults
     * ('1' and 0). Returns null for a null event.
     */
    public static EventTask convert(final EventPayload event) {
        if (event == null) {
            return null;
        }
        // Typed as an insert so that the worker asks the host for a sync once the row is written.
        return new EventTask(EventType.ALYDBOrderTypeInsert) {
            @Override
            public void run(SQLiteDatabase db, String table) {
                ContentValues values = new ContentValues();
                // The payload is read when the task runs, not when convert is called, so a change
                // made to it in between reaches the row.
                values.put(COL_KEY, event.key);
                values.put(COL_TYPE, event.type);
                values.put(COL_LEVEL, event.level);
                values.put(COL_VALUE, event.value);
                values.put(COL_DATE, event.date);
                values.put(COL_TIME, event.time);
                // Throws on failure, so the worker logs it and asks for no sync.
                db.insertOrThrow(table, null, values);
            }
        };
    }
}
