/*
 * Keeps the SDK's log. Every Logger call goes through write, which prints the line to logcat. Once
 * init has bound a context and a config exists, write also inserts a row (timestamp, level name,
 * message) into the log table, but only when the line's level is at or under logger.logLevel.
 * readLog first prunes rows older than logger.logMaxDays, then renders the rows a SQLQuery selects
 * as UTC-stamped text lines. getLog, uploadLog and emailLog pass that text on to a callback, an
 * HTTP POST or a mail intent, and destroyLog empties the table. Until init runs, lines go to
 * logcat only.
 */
package com.dorbefen.locationmanager.logger;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.TSDatabase;
import com.dorbefen.locationmanager.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK log: each line goes to {@link Log} and, at or under {@code logger.logLevel}, to the
 * SQLite log table, whose entries older than {@code logger.logMaxDays} are pruned.
 */
public final class TSLog {
    public static final String TAG = "TSLocationManager";
    /**
     * Lower numbers are more severe. write stores a line when its level is no greater than
     * logger.logLevel, so a logLevel of 2 keeps ERROR and WARN rows and drops INFO and DEBUG.
     */
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_DEBUG = 4;

    /**
     * The shared entry point; each of its methods passes a numeric level plus a name, and the name
     * becomes the stored row's level column.
     */
    public static final Logger logger = new Logger();
    /**
     * A single worker thread, so uploads run one after another and off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile so a context set by init on one thread is seen by write on another; write copies it
     * once into a local before using it.
     */
    private static volatile Context context;

    private TSLog() {}

    /** Binds the log to the application; the SDK's entry points call it. */
    public static void init(Context ctx) {
        // Keeps the application context rather than the one passed in, so an Activity handed to
        // uploadLog or init is not held by this static field.
        context = ctx.getApplicationContext();
    }

    /**
     * These only prefix a marker glyph and log nothing themselves; callers wrap them in a logger
     * call, as in logger.warn(warn(...)).
     */
    public static String info(String message) { return "ℹ️  " + message; }
    public static String warn(String message) { return "⚠️  " + message; }
    public static String error(String message) { return "‼️  " + message; }

    /** Writes to the log at the levels of {@code logger.logLevel}. */
    public static final class Logger {
        public void debug(String message) { write(LEVEL_DEBUG, "DEBUG", message, null); }
        public void debug(String message, Throwable t) { write(LEVEL_DEBUG, "DEBUG", message, t); }
        public void info(String message) { write(LEVEL_INFO, "INFO", message, null); }
        public void info(String message, Throwable t) { write(LEVEL_INFO, "INFO", message, t); }
        public void warn(String message) { write(LEVEL_WARN, "WARN", message, null); }
        public void warn(String message, Throwable t) { write(LEVEL_WARN, "WARN", message, t); }
        public void error(String message) { write(LEVEL_ERROR, "ERROR", message, null); }
        public void error(String message, Throwable t) { write(LEVEL_ERROR, "ERROR", message, t); }
    }

    private static void write(int level, String name, String message, Throwable t) {
        // logcat receives every line whatever logLevel says, and only the database copy is
        // filtered; DEBUG and INFO both print at Log.INFO, and a throwable adds its stack trace on
        // a new line.
        Log.println(level == LEVEL_ERROR ? Log.ERROR : level == LEVEL_WARN ? Log.WARN : Log.INFO, TAG,
                t == null ? message : message + "\n" + Log.getStackTraceString(t));
        Context ctx = context;
        // Before init there is no context for the database, so the line stays in logcat only.
        if (ctx == null) return;
        try {
            TSConfig config = TSConfig.current();
            // A missing config also skips storage. Example: with logLevel 3 a DEBUG (4) line
            // returns here, while an INFO (3) line is stored.
            if (config == null || level > config.logger().logLevel) return;
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", name);
            // The stored row keeps only the throwable's toString, not its stack trace.
            values.put("message", t == null ? message : message + " " + t);
            db().insert(TSDatabase.TABLE_LOG, null, values);
        } catch (Throwable e) {
            // Failures of the database part are reported to logcat and swallowed, so storing a log
            // line does not throw into the caller.
            Log.w(TAG, "log write failed: " + e);
        }
    }

    private static SQLiteDatabase db() {
        return TSDatabase.getInstance(context).getWritableDatabase();
    }

    /** Deletes the entries older than {@code logger.logMaxDays}. */
    private static void prune() {
        long maxDays = TSConfig.getInstance(context).logger().logMaxDays;
        // Example: logMaxDays 3 gives a cutoff of now minus 259,200,000 ms, and rows stamped
        // before it are deleted; logMaxDays 0 puts the cutoff at now, which removes every earlier
        // row.
        long cutoff = System.currentTimeMillis() - maxDays * 24L * 3600L * 1000L;
        db().delete(TSDatabase.TABLE_LOG, "timestamp < ?", new String[]{String.valueOf(cutoff)});
    }

    /** The stored lines in [start, end], in the query's order, at most its limit. */
    public static String readLog(SQLQuery query) {
        // Pruning first keeps expired rows out of every read. Errors here and in the query
        // propagate to the caller; getLog and emailLog turn them into onFailure.
        prune();
        // A new formatter per call, since SimpleDateFormat is not thread-safe and readLog runs
        // both on caller threads and on the upload executor.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // Timestamps print in UTC whatever the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder out = new StringBuilder();
        // The SQLQuery supplies the where clause over timestamp, the ordering over id and the
        // limit. No selection arguments are passed, so the where text must be complete on its own.
        // try-with-resources closes the cursor even when reading fails.
        try (Cursor c = db().query(TSDatabase.TABLE_LOG, new String[]{"timestamp", "level", "message"},
                query.where("timestamp"), null, null, null, query.orderBy("id"), query.limit())) {
            while (c.moveToNext()) {
                // Each row becomes one line, "yyyy-MM-dd HH:mm:ss.SSS LEVEL message".
                out.append(format.format(new Date(c.getLong(0)))).append(' ')
                        .append(c.getString(1)).append(' ').append(c.getString(2)).append('\n');
            }
        }
        // An empty table, or no matching rows, yields an empty string.
        return out.toString();
    }

    public static void getLog(SQLQuery query, TSGetLogCallback callback) {
        try {
            // Any failure in readLog, including in prune, becomes onFailure with the exception's
            // message, which may be null.
            callback.onSuccess(readLog(query));
        } catch (Throwable e) {
            callback.onFailure(e.getMessage());
        }
    }

    public static void destroyLog(TSCallback callback) {
        try {
            // A null where clause deletes every row, whatever its age or level.
            db().delete(TSDatabase.TABLE_LOG, null, null);
            callback.onSuccess();
        } catch (Throwable e) {
            callback.onFailure(e.getMessage());
        }
    }

    /** Posts the log (text/plain) to {@code url}; a non-2xx answer is a failure. */
    public static void uploadLog(Context ctx, String url, SQLQuery query, TSCallback callback) {
        // Binding here lets an upload work even when nothing else has called init yet.
        init(ctx);
        // The callback runs on the executor thread, not on the caller's.
        executor.execute(() -> {
            try {
                HttpResponse response = HttpResponse.send("POST", url,
                        readLog(query).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8", null, 60000);
                // A response that is not a success is reported with its status and its body text.
                if (response.isSuccess()) callback.onSuccess();
                else callback.onFailure("uploadLog failed: HTTP " + response.getStatus() + " " + response.getResponseText());
            } catch (Throwable e) {
                callback.onFailure("uploadLog failed: " + e.getMessage());
            }
        });
    }

    /** Starts an ACTION_SEND to {@code email} with the log attached as a file, through {@link TSLogFileProvider}. */
    public static void emailLog(Activity activity, String email, SQLQuery query, TSEmailLogCallback callback) {
        try {
            // The file is rewritten on the calling thread before the intent starts, so the
            // provider serves the log as it is now.
            File file = TSLogFileProvider.file(activity);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(readLog(query).getBytes(StandardCharsets.UTF_8));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Background Geolocation log");
            // The attachment is the provider's content URI, not the file path; the read-grant flag
            // lets the receiving mail app open it.
            intent.putExtra(Intent.EXTRA_STREAM, TSLogFileProvider.uri(activity));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            // Success only means the send activity was started, not that any mail was sent.
            callback.onSuccess();
        } catch (Throwable e) {
            callback.onFailure(e.getMessage());
        }
    }
}
