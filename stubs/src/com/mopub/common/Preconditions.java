/*
 * Throws NullPointerException when the object passed is null.
 */
package com.mopub.common;

/**
 * Stand-in for MoPub's argument checks.
 */
public class Preconditions {

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException("Object can not be null.");
        }
    }
}
