/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), an ad service that no
 * package registry here serves. Plain and offline: it lets the app's ad code run and shows no real
 * ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
