package unnamed;

import android.content.Context;

/**
 * The editors' record of the files they saved, kept across runs.
 */
public class AudioLibrary extends StoredAudioItems {
    private static AudioLibrary instance;

    private AudioLibrary(Context context) {
        super(context, "audio_library");
    }

    public static synchronized AudioLibrary getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new AudioLibrary(context);
        }
        return instance;
    }
}
