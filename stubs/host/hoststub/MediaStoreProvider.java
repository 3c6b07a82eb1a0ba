/*
 * Stand-in for Android's media store (authority "media"): audio rows in an in-memory SQLite table.
 * It serves content://media/internal/audio/media and content://media/external/audio/media, and
 * their rows by id, as one table, since SDK 35 answers "internal" to getContentUriForPath for
 * Robolectric's storage.
 */
package hoststub;

import android.content.ContentValues;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

public class MediaStoreProvider extends TableProvider {
    public MediaStoreProvider() {
        super("media", "*/audio/media", "audio", "_data TEXT, title TEXT, title_key TEXT, artist TEXT, album TEXT,"
                + " _display_name TEXT, mime_type TEXT, _size INTEGER, duration INTEGER, is_ringtone INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0");
    }

    /** Fills the display name from the path and the sort key from the title, as the scanner does. */
    @Override
    ContentValues toRow(ContentValues row) {
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME) && path != null) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        }
        String title = row.getAsString(MediaStore.MediaColumns.TITLE);
        if (title != null) {
            row.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase(Locale.ROOT));
        }
        return row;
    }
}
