/*
 * Tests the file and list helpers: AudioCursor skipping missing files, format detection, FileItem
 * sorting with FileListAdapter filtering, and how FileUtils finds the SD card root. Test files
 * come from audio() or ffmpeg under the test storage folder.
 */
package unnamed;

import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;

import com.rensavex.ringtonemp3.maker.HostTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ListPartsTest extends HostTestBase {
    @Test
    public void audioCursorMovesOnlyOverFilesThatExist() throws Exception {
        File a = audio("a.mp3", 1);
        File c = audio("c.mp3", 1);
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", MediaStore.Audio.Media.DATA});
        rows.addRow(new Object[]{1, a.getPath()});
        // Row 2 points at a file that is never created.
        rows.addRow(new Object[]{2, new File(storage, "gone.mp3").getPath()});
        rows.addRow(new Object[]{3, c.getPath()});
        // With true, the wrapper counts and moves only over rows whose files exist. Row 2 is
        // skipped, so visible positions 0 and 1 map to rows 1 and 3.
        AudioCursor cursor = new AudioCursor(rows, true);
        assertEquals(2, cursor.getCount());
        assertTrue(cursor.isBeforeFirst());
        assertTrue(cursor.moveToNext());
        assertTrue(cursor.isFirst());
        assertTrue(cursor.moveToNext());
        // Columns are read from the underlying row, so the second visible row gives id 3.
        assertEquals(3, cursor.getInt(0));
        assertTrue(cursor.isLast());
        assertFalse(cursor.moveToNext());
        assertTrue(cursor.isAfterLast());
        assertTrue(cursor.moveToPrevious());
        assertEquals(c.getPath(), cursor.getString(1));
        // With false, no row is skipped.
        assertEquals(3, new AudioCursor(rows, false).getCount());
    }

    @Test
    public void formatsAreMatchedByExtensionInAnyCase() throws Exception {
        assertTrue(AudioFormats.isSupported("Song.MP3"));
        assertTrue(AudioFormats.isSupported("voice.opus"));
        // A bare extension with no name before it is rejected, and only the last extension counts.
        assertFalse(AudioFormats.isSupported("mp3"));
        assertFalse(AudioFormats.isSupported("notes.mp3.txt"));
        File ogg = new File(storage, "voice.ogg");
        // Writes Opus audio into a file named .ogg, so the expected "opus" cannot come from the
        // name alone.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "libopus", ogg.getPath());
        assertEquals("opus", FormatDetector.getAudioFormat(MimeTypeHelper.getMimeType(ogg.getPath()), ogg.getPath()));
        // With no MIME type, an uppercase .WAV name still gives "wav".
        assertEquals("wav", FormatDetector.getAudioFormat(null, audio("Tone.WAV", 1).getPath()));
    }

    @Test
    public void browseRowsSortFoldersFirstAndFilterInStep() throws Exception {
        new File(storage, "zeta").mkdirs();
        File b = audio("b.mp3", 1);
        File a = audio("Alpha.wav", 1);
        List<FileItem> items = new ArrayList<>();
        for (File file : new File[]{b, new File(storage, "zeta"), a}) {
            items.add(new FileItem(file.getPath(), new ColorDrawable()));
        }
        // Folders sort before files, then files by name.
        Collections.sort(items);
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getName());
        }
        assertEquals(Arrays.asList("zeta", "Alpha.wav", "b.mp3"), names);
        FileListAdapter adapter = new FileListAdapter(app);
        adapter.setItems(items);
        // The filter matches names without regard to case.
        adapter.setFilter("ALP");
        assertEquals(1, adapter.getCount());
        // The list passed to setItems is narrowed by the filter as well, so the caller's list
        // shrinks too.
        assertEquals(1, items.size());
        assertEquals(a.getPath(), items.get(0).getPath());
    }

    @Test
    public void theSdRootIsTheFirstFolderOfSecondaryStorage() throws Exception {
        // The root comes from the SECONDARY_STORAGE environment variable, which this test needs
        // set.
        File sdCard = new File(System.getenv("SECONDARY_STORAGE"));
        sdCard.mkdirs();
        assertEquals(sdCard.getPath(), FileUtils.getRootPath());
        // Once the folder is gone, the root is reported as an empty string.
        Files.delete(sdCard.toPath());
        assertEquals("", FileUtils.getRootPath());
    }
}
