package unnamed;

import java.util.Locale;

/**
 * The MIME type of an audio file, from its extension; null for an extension it does not know.
 */
public class MimeTypeHelper {
    public static String getMimeType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/x-wav";
            case "m4a":
                return "audio/mp4";
            case "opus":
                return "audio/opus";
            default:
                return null;
        }
    }
}
