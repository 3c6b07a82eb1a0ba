package com.rensavex.ringtonemp3.maker;

import com.google.android.gms.ads.AdView;

/**
 * Holds the banner that the screens share. It stays null until an ad SDK sets it; the editors show
 * it on large screens and destroy it when they close.
 */
public class MainActivity {
    public static AdView adView;
}
