package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in SharedPreferences.
 */
public class SettingsHelper {
    private static final String PREFS = "settings";
    private static final String INITIALIZED = "initialized";
    private static final String OUTPUT_DIR = "output_dir";
    private static final String ERROR_FLAG = "error_flag";
    private static final String FEEDBACK_SENT = "feedback_sent";
    private static final String DISPLAY_NAME = "display_name";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isInitialized(Context context) {
        return prefs(context).getBoolean(INITIALIZED, false);
    }

    /**
     * First-run defaults: the editors save under the app's folder on external storage.
     */
    public static void initialize(Context context) {
        prefs(context).edit().putString(OUTPUT_DIR, FileUtils.getRingtoneDir()).putBoolean(INITIALIZED, true).apply();
    }

    /**
     * The folder the editors save into; each type goes into its own folder below it.
     */
    public static String getOutputDir(Context context) {
        return prefs(context).getString(OUTPUT_DIR, FileUtils.getRingtoneDir());
    }

    /**
     * Records that a read, play or write failed.
     */
    public static void setErrorFlag(Context context, boolean error) {
        prefs(context).edit().putBoolean(ERROR_FLAG, error).apply();
    }

    public static boolean isFeedbackSent(Context context) {
        return prefs(context).getBoolean(FEEDBACK_SENT, false);
    }

    public static void setFeedbackSent(Context context, boolean sent) {
        prefs(context).edit().putBoolean(FEEDBACK_SENT, sent).apply();
    }

    /**
     * Whether the list queries may ask for the display name, artist and album columns. A store that
     * rejects them turns this off.
     */
    public static boolean isDisplayNameEnabled(Context context) {
        return prefs(context).getBoolean(DISPLAY_NAME, true);
    }

    public static void setDisplayNameEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(DISPLAY_NAME, enabled).apply();
    }
}
