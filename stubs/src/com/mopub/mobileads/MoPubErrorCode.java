package com.mopub.mobileads;

/**
 * Stand-in for MoPub's load error codes.
 */
public enum MoPubErrorCode {
    NO_FILL
}
