package unnamed;

/**
 * Told when an interstitial ad has been closed.
 */
public interface AdCloseListener {
    void onAdClosed();
}
