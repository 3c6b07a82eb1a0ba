package unnamed;

import android.content.Context;

/**
 * Audio files that a scan found outside the media store (in hidden folders), kept across runs. The
 * list tab shows them after the store rows.
 */
public class HiddenAudioStore extends StoredAudioItems {
    private static HiddenAudioStore instance;

    private HiddenAudioStore(Context context) {
        super(context, "hidden_audio");
    }

    public static synchronized HiddenAudioStore getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new HiddenAudioStore(context);
        }
        return instance;
    }
}
