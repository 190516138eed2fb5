/*
 * Maps each EventSource from the collector to an EventTask that the worker runs on its single
 * thread. READ_DUE reads the due rows, marks them as sending and hands them to a RowsCallback.
 * DELETE_SENT and RESTORE_FAILED each loop over row ids inside one transaction. Together they move
 * a row from due to sending, and then either out of the table or back to due with one more
 * failtime.
 */
package analysis.db.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import analysis.event.EventPayload;

/**
 * Builds the database tasks the controller and the collector ask for. Values always go in as bind
 * arguments.
 */
public final class EventTaskFactory {

    /**
     * Receives the rows READ_DUE read, keyed by row id in id order; empty when there are none or
     * the read failed. Called on the worker thread.
     */
    public interface RowsCallback {
        void onRowsRead(Map<Long, EventPayload> rows);
    }

    private EventTaskFactory() {
    }

    /**
     * Runs sql exactly as given.
     */
    public static EventTask createSqlTask(final String sql, EventType type) {
        // The SQL runs with no bind arguments.
        return new EventTask(type) {
            @Override
            public void run(SQLiteDatabase db, String table) {
                db.execSQL(sql);
            }
        };
    }

    /**
     * data must be what the EventSource constant names; returns null for a null source.
     */
    @SuppressWarnings("unchecked")
    public static EventTask create(EventSource source, Object data) {
        // A null or unhandled source yields null, so the caller gets no task. Data of the wrong
        // type fails the cast below with a ClassCastException.
        if (source == null) {
            return null;
        }
        switch (source) {
            case READ_DUE:
                return readDue((RowsCallback) data);
            case DELETE_SENT:
                return deleteRows((Collection<Long>) data);
            case RESTORE_FAILED:
                return restoreRows((Collection<Long>) data);
            default:
                return null;
        }
    }

    private static EventTask readDue(final RowsCallback callback) {
        return new EventTask(EventType.ALYDBOrderTypeQuery) {
            @Override
            public void run(SQLiteDatabase db, String table) {
                Map<Long, EventPayload> rows = new LinkedHashMap<>();
                Cursor c = null;
                try {
                    String[] due = {SEND_STATE_DUE};
                    // Ordered by id, so the LinkedHashMap holds the rows lowest id first.
                    c = db.query(table, null, COL_SEND_STATE + "=?", due, null, null, COL_ID);
                    while (c.moveToNext()) {
                        EventPayload e = new EventPayload();
                        e.key = c.getString(c.getColumnIndexOrThrow(COL_KEY));
                        e.type = c.getInt(c.getColumnIndexOrThrow(COL_TYPE));
                        e.level = c.getInt(c.getColumnIndexOrThrow(COL_LEVEL));
                        e.value = c.getString(c.getColumnIndexOrThrow(COL_VALUE));
                        e.date = c.getString(c.getColumnIndexOrThrow(COL_DATE));
                        e.time = c.getLong(c.getColumnIndexOrThrow(COL_TIME));
                        // Keyed by row id, so the collector can name exactly these rows in
                        // DELETE_SENT or RESTORE_FAILED.
                        rows.put(c.getLong(c.getColumnIndexOrThrow(COL_ID)), e);
                    }
                    // No task runs in between, so these are exactly the rows just read.
                    ContentValues values = new ContentValues();
                    values.put(COL_SEND_STATE, SEND_STATE_SENDING);
                    // Marking them as sending keeps a later READ_DUE from reading them again while
                    // their upload is in flight.
                    db.update(table, values, COL_SEND_STATE + "=?", due);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                    // Always answers, so the collector never waits on a failed read.
                    if (callback != null) {
                        callback.onRowsRead(rows);
                    }
                }
            }
        };
    }

    private static EventTask deleteRows(final Collection<Long> ids) {
        return new EventTask(EventType.ALYDBOrderTypeDelete) {
            @Override
            public void run(SQLiteDatabase db, String table) {
                // One transaction for the whole batch: if a delete throws, endTransaction runs
                // without setTransactionSuccessful and rolls all of them back.
                db.beginTransaction();
                try {
                    for (Long id : ids) {
                        // Each id goes in as a string bind argument.
                        db.delete(table, COL_ID + "=?", new String[]{String.valueOf(id)});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        };
    }

    private static EventTask restoreRows(final Collection<Long> ids) {
        return new EventTask(EventType.ALYDBOrderTypeUpdate) {
            @Override
            public void run(SQLiteDatabase db, String table) {
                // Only the table name is concatenated; the state and the id are bound. For
                // example, a row with failtime 2 becomes failtime 3 with sendState "1", so the
                // next READ_DUE picks it up again.
                String sql = "UPDATE " + table + " SET " + COL_SEND_STATE + "=?, "
                        + COL_FAIL_TIME + "=" + COL_FAIL_TIME + "+1 WHERE " + COL_ID + "=?";
                db.beginTransaction();
                try {
                    for (Long id : ids) {
                        // The same transaction rule as the delete applies: either all rows are
                        // restored or none are.
                        db.execSQL(sql, new Object[]{SEND_STATE_DUE, id});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        };
    }
}
