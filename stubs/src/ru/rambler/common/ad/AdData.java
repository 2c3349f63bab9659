package ru.rambler.common.ad;

import android.net.Uri;

/**
 * Stand-in for the Rambler ad SDK's banner data (an ad service, not rebuilt here).
 */
public class AdData {

    public Uri clickUri;
}
