/*
 * Sends C# error reports to Firebase Crashlytics, dropping a repeat of the same title and text
 * within one minute, and copies tagged log lines to both Crashlytics and logcat.
 */
package com.lansaren.shooting.ball;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DebugUtils {

    private static String TAG = "EventUtils";
    private static String lastError = null;
    private static long lastErrorTime = -1;

    public static void reportError(String errTitle, String error) {
        if (error == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // A report equal to the last one is skipped if fewer than 60 * 1000 ms have passed; a
        // different report restarts the window. For the error "a\nb", Crashlytics gets the log
        // lines "a", the title and the full text, then a non-fatal CustomException.
        if (lastError != null && lastError.equals(errTitle + error)) {
            if (now < lastErrorTime + 1 * 60 * 1000) {
                Log.d("DebugUtils", "report the same CSharp Error...");
                return;
            }
        }
        lastError = errTitle + error;
        lastErrorTime = now;

        String[] lines = error.split("\n");
        if (lines == null || lines.length <= 0) {
            return;
        }
        String errorFirst = lines[0];
        FirebaseCrashlytics.getInstance().log(errorFirst);
        FirebaseCrashlytics.getInstance().log(errTitle);
        FirebaseCrashlytics.getInstance().log(error);
        CustomException exception = new CustomException(errTitle, error);
        FirebaseCrashlytics.getInstance().recordException(exception);
        reportErrorBugly(errTitle, error);
    }

    public static void reportErrorBugly(String errTitle, String error){
    }


    public static void log(String tag, String msg){
        try{
            FirebaseCrashlytics.getInstance().log("3  "+tag + "     "+msg);
            Log.d(tag, msg);
        }catch(Exception e){
            Log.e(TAG, "log error", e);
        }
    }
}
