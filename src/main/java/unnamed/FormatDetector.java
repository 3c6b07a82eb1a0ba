package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The format the editor opens a file as: "opus" for opus audio, whether the MIME type says so or
 * the Ogg stream starts with an "OpusHead" packet; else the file's lower-case extension.
 */
public class FormatDetector {
    public static String getAudioFormat(String mime, String path) {
        if ("audio/opus".equals(mime) || hasOpusHead(path)) {
            return "opus";
        }
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static boolean hasOpusHead(String path) {
        byte[] head = new byte[64];
        try (FileInputStream in = new FileInputStream(path)) {
            int n = in.read(head);
            return n > 4 && new String(head, 0, n, StandardCharsets.ISO_8859_1).startsWith("OggS")
                    && new String(head, 0, n, StandardCharsets.ISO_8859_1).contains("OpusHead");
        } catch (IOException e) {
            return false;
        }
    }
}
