package com.galtaza.activity;

import android.content.Context;
import android.util.Log;

/**
 * The process's handler of uncaught exceptions: logs the crash, then hands it on to the handler
 * that was in place before, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    protected static CrashHandler instance;
    protected Context context;
    protected Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler", "uncaught exception in " + thread.getName(), ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
