package com.selrarel.android.sdk.tools;

import android.util.Log;

import com.selrarel.android.sdk.core.SWSdk;

/**
 * Selrarel SDK Log Manager
 *
 * Manages Log System of Selrarel SDK according to Log levels
 */
public class SWLog {

    /** LOG TAG **/
    public static final String TAG = "selrarel_sdk_log";

    /** Log Verbose status **/
    public final static boolean LOG_VERBOSE = true;

    /** Log Debug status **/
    public final static boolean LOG_DEBUG = true;

    /** Log Warning status **/
    public final static boolean LOG_WARNING = true;

    /** Log Information status **/
    public final static boolean LOG_INFO = true;

    /** Log Error status **/
    public final static boolean LOG_ERROR = false;

    /** Log WTF status **/
    public final static boolean LOG_WTF = true;

    /** Log Benchmarking status **/
    public final static boolean LOG_BENCH = true;

    /** Log WS Calls status **/
    public final static boolean LOG_WS_CALL = true;

    /** Log WS Results status **/
    public final static boolean LOG_WS_RESULT = true;

    /**
     * Prints debug log
     * @param message Log message
     */
    public static void d(final String message) {
        // Each method prints only when SWSdk.DEBUG and its own flag are both true. The flags are
        // constants, so changing one needs a rebuild.
        if(SWSdk.DEBUG && LOG_DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Prints warning log
     * @param message Log message
     */
    public static void w(final String message) {
        if(SWSdk.DEBUG && LOG_WARNING) {
            Log.w(TAG, message);
        }
    }

    /**
     * Prints information log
     * @param message Log message
     */
    public static void i(final String message) {
        if(SWSdk.DEBUG && LOG_INFO) {
            Log.i(TAG, message);
        }
    }

    /**
     * Prints error log
     * @param message Log message
     */
    public static void e(final String message) {
        // LOG_ERROR is false, so this call never prints, whatever SWSdk.DEBUG is.
        if(SWSdk.DEBUG && LOG_ERROR) {
            Log.e(TAG, message);
        }
    }

    /**
     * Prints verbose log
     * @param message Log message
     */
    public static void v(final String message) {
        if(SWSdk.DEBUG && LOG_VERBOSE) {
            Log.v(TAG, message);
        }
    }

    /**
     * Prints critical log
     * @param message Log message
     */
    public static void wtf(final String message) {
        if(SWSdk.DEBUG && LOG_WTF) {
            Log.wtf(TAG, message);
        }
    }

    /**
     * Prints application benchmarking log
     *
     * <p>
     *     Used to test response times between function calls
     * </p>
     *
     * @param message Log message
     */
    public static void bench(final String message) {
        if(SWSdk.DEBUG && LOG_BENCH) {
            // Benchmark lines use debug priority and the shared TAG, so only the message text
            // tells them apart from d() output.
            Log.d(TAG, message);
        }
    }

    /**
     * Logs Web Service API call
     * @param message Log message
     */
    public static void ws(final String message) {
        if(SWSdk.DEBUG && LOG_WS_CALL) {
            // Web service calls log at info priority, so filtering logcat to warning or above
            // hides them.
            Log.i(TAG, message);
        }
    }

    /**
     * Logs Web Service API result
     * @param message Log message
     */
    public static void wsr(final String message) {
        if(SWSdk.DEBUG && LOG_WS_RESULT) {
            // Results log at verbose, the lowest priority, so they show only when logcat is set to
            // verbose.
            Log.v(TAG, message);
        }
    }

}
