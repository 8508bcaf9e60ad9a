/*
 * Wraps android.util.Log so that every message is tagged with a class name fixed once in the
 * constructor.
 */
package com.galvirex.wodconnect.util;

public class Log {

    private final String className;

    public Log(Object object) {
        // Uses the runtime class, so an instance of a subclass is tagged with the subclass's full
        // name.
        className = object.getClass().getName();
    }

    public void e(String msg) {
        android.util.Log.e(className, msg);
    }

    public void d(String msg) {
        android.util.Log.d(className, msg);
    }

    public void i(String msg) {
        android.util.Log.i(className, msg);
    }

    public void w(String msg) {
        android.util.Log.w(className, msg);
    }

    public void wtf(String msg) {
        android.util.Log.wtf(className, msg);
    }
}
