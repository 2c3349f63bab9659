package com.mopub.common;

/**
 * Stand-in for the MoPub ad SDK's settings (an ad service, not rebuilt here): there is no ad
 * request for the location settings to shape, so they change nothing.
 */
public class MoPub {

    public enum LocationAwareness { TRUNCATED }

    public static void setLocationAwareness(LocationAwareness awareness) {
    }

    public static void setLocationPrecision(int precision) {
    }
}
