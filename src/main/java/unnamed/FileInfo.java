package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * Title and artist of a file: from its media store row, else the file name without its extension
 * and an empty artist.
 */
public class FileInfo {
    public String title;
    public String artist;

    public FileInfo(Context context, String path) {
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(path),
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            if (c != null && c.moveToFirst()) {
                title = c.getString(0);
                artist = c.getString(1);
            }
        } catch (RuntimeException e) {
            AppLogger.logError(context, "FileInfo: " + e.getMessage());
        }
        if (title == null || title.isEmpty()) {
            String name = new File(path).getName();
            title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        }
        if (artist == null) {
            artist = "";
        }
    }
}
