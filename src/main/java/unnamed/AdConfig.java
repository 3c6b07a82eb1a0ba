package unnamed;

/**
 * Whether the editors ask the ad layer before a save.
 */
public class AdConfig {
    public static boolean adsEnabled = true;
}
