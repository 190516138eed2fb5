/*
 * Implements DbWorker with an SQLiteOpenHelper and one daemon thread. open only builds the helper.
 * attachHost stores the table name and the host, then enqueues a create-table task. Each task then
 * gets the writable database and the table name on that thread. After an insert task succeeds, the
 * host is asked for a sync, and any throwable from a task is logged and the task dropped. open has
 * to come before the first task runs, because every task reads the helper it sets.
 */
package analysis.db.worker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltavik.analysis.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import analysis.db.host.AnalysisSdkHost;
import analysis.db.task.EventTask;
import analysis.db.task.EventType;

/**
 * SQLite-backed worker. Every task, the table creation included, runs on one thread, so tasks
 * keep their order and the database is never touched from the caller's thread.
 */
public class DbWorkerImpl implements DbWorker {

    /**
     * One thread means tasks never overlap and run in enqueue order; being a daemon, it does not
     * keep the process alive while tasks wait.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "analysis_db");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * volatile because these fields are written on the caller's thread and read on the worker
     * thread.
     */
    private volatile SQLiteOpenHelper helper;
    private volatile String table;
    private volatile AnalysisSdkHost host;

    @Override
    public void open(Context context, String name, int version) {
        // The database itself opens lazily, on the worker thread, with the first task.
        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // attachHost creates the table.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // No older schema to migrate.
            }
        };
    }

    @Override
    public void attachHost(String table, AnalysisSdkHost host) {
        this.table = table;
        this.host = host;
        // The create is queued, not run here, so it runs ahead of every task enqueued after this
        // call.
        enqueue(new EventTask(EventType.ALYDBOrderTypeCreateTable) {
            @Override
            public void run(SQLiteDatabase db, String table) {
                // IF NOT EXISTS leaves an existing table and its rows as they are on a repeated
                // call; rows inserted without sendState or failtime start at SEND_STATE_DUE and 0.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
                        + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_KEY + " TEXT, "
                        + COL_TYPE + " INTEGER, "
                        + COL_LEVEL + " INTEGER, "
                        + COL_VALUE + " TEXT, "
                        + COL_DATE + " TEXT, "
                        + COL_TIME + " INTEGER, "
                        + COL_SEND_STATE + " TEXT DEFAULT '" + SEND_STATE_DUE + "', "
                        + COL_FAIL_TIME + " INTEGER DEFAULT 0)");
            }
        });
    }

    @Override
    public void enqueue(final EventTask task) {
        // A null task never reaches the executor.
        if (task == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
    }

    private void runTask(EventTask task) {
        try {
            // Throws before open, like any failing task: logged and dropped.
            task.run(helper.getWritableDatabase(), table);
            // A sync is requested only after the insert returned without throwing and only once a
            // host is attached, with "insert" as the reason.
            if (task.getType() == EventType.ALYDBOrderTypeInsert && host != null) {
                host.requestSync("insert");
            }
        } catch (Throwable e) {
            // Catching Throwable keeps a failing task from escaping into the executor, and the
            // queue goes on with the next task.
            Logger.logError("db task " + task.getType() + " failed: " + e);
        }
    }
}
