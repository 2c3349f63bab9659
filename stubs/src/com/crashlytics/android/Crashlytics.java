package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (crash reporting service), which is not served by any registry
 * the build reaches. It is only handed to the Fabric stand-in.
 */
public class Crashlytics {
}
