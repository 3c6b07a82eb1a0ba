package unnamed;

import android.app.Activity;

/**
 * The editors' interstitial ad before a save. No ad network is part of this build (ads are not
 * rebuilt), so a load never fills, isAdLoaded stays false and the save goes straight on. show(),
 * if reached, hands on to the close listener as a closed ad does.
 */
public class InterstitialManager {
    private final Activity activity;
    private String adUnitId;
    private AdCloseListener closeListener;
    private boolean loaded;

    public InterstitialManager(Activity activity) {
        this.activity = activity;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        AppLogger.logEvent(activity, "No ad network: interstitial " + adUnitId + " not loaded");
        loaded = false;
    }

    public void setAdCloseListener(AdCloseListener listener) {
        closeListener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        if (closeListener != null) {
            closeListener.onAdClosed();
        }
    }
}
