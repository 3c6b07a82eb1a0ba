package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * The app's event and error log, written to the Android log.
 */
public class AppLogger {
    private static final String TAG = "RingtoneMaker";

    public static void logEvent(Context context, String event) {
        Log.i(TAG, name(context) + ": " + event);
    }

    public static void logError(Context context, String error) {
        Log.e(TAG, name(context) + ": " + error);
    }

    private static String name(Context context) {
        return context == null ? "-" : context.getClass().getSimpleName();
    }
}
