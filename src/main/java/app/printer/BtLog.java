/*
 * Static helpers send every printer-library message to android.util.Log. Callers use isEnabled and
 * isDebug to decide whether to build debug or verbose text. info, log, error and logException
 * write without checking any level themselves.
 */
package app.printer;

import android.util.Log;

/**
 * The printer library's logging, over android.util.Log under one tag. Debug and verbose output
 * follow the tag's loggable level.
 */
final class BtLog {
    private static final String TAG = "BluetoothPrinter";

    private BtLog() {
    }

    static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    static boolean isDebug() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    // Logs the name of the calling method
    static void trace() {
        if (isDebug()) {
            // Frame 0 of a fresh Throwable is trace itself, so frame 1 is the method that called
            // it.
            Log.v(TAG, new Throwable().getStackTrace()[1].getMethodName());
        }
    }

    static void info(String str) {
        Log.i(TAG, str);
    }

    static void log(String str) {
        Log.d(TAG, str);
    }

    static void error(String str, Exception e) {
        Log.e(TAG, str, e);
    }

    static void logException(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    /**
     * Each byte as two upper-case hex digits and a space, so {0x1B, 0x00} gives "1B 00 ".
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }
}
