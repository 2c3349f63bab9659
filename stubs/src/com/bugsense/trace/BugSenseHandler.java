package com.bugsense.trace;

import android.util.Log;

/**
 * Stand-in for the BugSense crash reporter, which is not served by any registry the build
 * reaches. Reports go to the log.
 */
public class BugSenseHandler {

    public static void log(String name, Exception exception) {
        Log.e("BugSense", name, exception);
    }
}
