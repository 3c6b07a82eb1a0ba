package unnamed;

import java.util.Locale;

/**
 * The audio formats the app lists, browses and edits.
 */
public class AudioFormats {
    private static final String[] EXTENSIONS = {"mp3", "wav", "m4a", "opus"};

    public static String[] getSupportedExtensions() {
        return EXTENSIONS.clone();
    }

    /**
     * True when the file name ends in one of the supported extensions, in any case.
     */
    public static boolean isSupported(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String ext : EXTENSIONS) {
            if (lower.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }
}
