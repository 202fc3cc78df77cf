/*
 * Installs a process-wide handler for uncaught exceptions that first marks the stored session as
 * crashed and then passes the exception on. init must run before any crash is handled, because it
 * stores the Context and captures the thread's own handler and the earlier default handler.
 * uncaughtException calls those handlers in that order of preference and kills the process only
 * when neither exists.
 */
package com.netease.mobidroid;

import android.content.Context;
import android.os.Process;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    private static class InstanceHolder {
        public static CrashHandler INSTANCE = new CrashHandler();
    }

    public static CrashHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        this.context = context;

        // the previous handler. we need to set a null value
        previousHandler = Thread.currentThread().getUncaughtExceptionHandler();
        if (previousHandler instanceof ThreadGroup) previousHandler = null; // no handler of its own: its group ends in this class
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // With the thread's own handler cleared, this thread's uncaught exceptions go through its
        // ThreadGroup to the default handler, which is this class; this class still forwards them
        // to the cleared handler.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The session is marked before any chained handler runs, so the mark is requested even if
        // the next handler or killProcess ends the process.
        recordCrashSession();

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        } else if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Asks DatabaseHelper to set session_start_type to "crash" in da_session, using the Context
     * that init stored.
     */
    private void recordCrashSession() {
        DatabaseHelper sessionDB = DatabaseHelper.getInstance(this.context);
        sessionDB.update("da_session", "session_start_type", "crash");
    }
}
