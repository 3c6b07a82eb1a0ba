/*
 * Checks the main list and the SD card tab of ControlActivity against a media store filled through
 * Host. It covers which rows appear and in what order, accent-insensitive search, tapping a row to
 * preview it, the fallback when the store rejects a column, and setting a sound from the SD card
 * tab. Files on the card are moved into the folder that SECONDARY_STORAGE names, and removeSdCard
 * deletes that folder after each test so the next one starts without a card.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import hoststub.Host;
import hoststub.MediaStoreProvider;
import unnamed.AudioItem;
import unnamed.FileUtils;
import unnamed.HiddenAudioStore;
import unnamed.SettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AudioListTest extends HostTestBase {
    /**
     * The path comes from the environment, so these tests need SECONDARY_STORAGE to be set; the
     * folder itself is made only by onSdCard.
     */
    private final File sdCard = new File(System.getenv("SECONDARY_STORAGE"));

    @After
    public void removeSdCard() throws Exception {
        run("rm", "-rf", sdCard.getPath());
    }

    /** A media store that rejects the artist column, as some devices do. */
    public static class NoArtistStore extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Any query that asks for the artist column fails, so the list loads only if the app
            // queries again without it. Other queries reach the normal store.
            if (Arrays.asList(projection).contains(MediaStore.Audio.Media.ARTIST)) {
                throw new IllegalArgumentException("Invalid column artist");
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    private static boolean progressLoopPending(ControlActivity activity) throws Exception {
        Fragment tab = activity.getFragmentManager().findFragmentById(R.id.tab_content);
        Handler handler = field(tab, "handler");
        // The preview update loop counts as pending while the handler still holds the
        // progressUpdater callback. Both are read by reflection from the fragment in tab_content.
        return handler.hasCallbacks(field(tab, "progressUpdater"));
    }

    private File onSdCard(String name, String title) throws Exception {
        sdCard.mkdirs();
        File file = audio("tmp/" + name, 2);
        File target = new File(sdCard, name);
        // renameTo returns false instead of throwing when the move fails, so the assert stops the
        // test before a missing file can be listed.
        assertTrue(file.renameTo(target));
        Host.listInMediaStore(app, target, title, "");
        return target;
    }

    @Test
    public void listShowsSupportedStoreRowsThenHiddenItems() throws Exception {
        listed("Music/Tone.mp3", 2, "Tone");
        listed("Music/Beep.wav", 2, "Beep");
        File other = new File(storage, "Music/Voice.ogg");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=1", other.getPath());
        Host.listInMediaStore(app, other, "Voice", "");
        assertTrue(listed("Music/Gone.mp3", 2, "Gone").delete());
        onSdCard("Card.mp3", "Card");
        File hidden = audio(".secret/Hidden.mp3", 2);
        HiddenAudioStore.getInstance(app).addItem(new AudioItem(0, hidden.getPath(), "Hidden", "", "", 0, 0, 0, 1, 1));
        assertEquals(FileUtils.getRootPath(), sdCard.getPath());
        // Voice.ogg is left out as unsupported, Gone.mp3 because its file was deleted, and
        // Card.mp3 because it lies on the SD card, which is the root path checked just before. The
        // store rows come sorted, Beep before Tone, and the hidden item follows them.
        assertEquals(Arrays.asList("Beep", "Tone", "Hidden"), titles(list(startApp())));
    }

    @Test
    public void searchIgnoresAccents() throws Exception {
        listed("Music/Song1.mp3", 2, "Cafe Noir");
        listed("Music/Tone.mp3", 2, "Tone");
        File hidden = audio(".secret/Song2.mp3", 2);
        HiddenAudioStore.getInstance(app).addItem(new AudioItem(0, hidden.getPath(), "Café", "", "", 0, 0, 0, 1, 1));
        ControlActivity activity = startApp();
        EditText search = activity.findViewById(R.id.search_filter_main_ui);
        search.setText("Cafe");
        // Both spellings match both titles and neither matches Tone; clearing the filter brings
        // back all three rows.
        assertEquals(Arrays.asList("Cafe Noir", "Café"), titles(list(activity)));
        search.setText("Café");
        assertEquals(Arrays.asList("Cafe Noir", "Café"), titles(list(activity)));
        search.setText("");
        assertEquals(3, titles(list(activity)).size());
    }

    @Test
    public void tappingARowPlaysItsPreviewAndTappingAgainStops() throws Exception {
        listed("Music/Tone.mp3", 3, "Tone");
        ControlActivity activity = startApp();
        ListView list = list(activity);
        list.performItemClick(rows(list).get(0), 0, 0);
        assertTrue(activity.mediaPlayer.isPlaying());
        View row = rows(list).get(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_preview).getVisibility());
        // The file listed with length 3 shows 00:03 in its preview.
        assertEquals("00:03", text(row, R.id.time_size_preview));
        list.performItemClick(rows(list).get(0), 0, 0);
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(View.GONE, rows(list).get(0).findViewById(R.id.row_preview).getVisibility());
        // Leaving the screen while a preview plays ends its update loop.
        list.performItemClick(rows(list).get(0), 0, 0);
        assertTrue(progressLoopPending(activity));
        controller.pause();
        assertFalse(progressLoopPending(activity));
    }

    @Test
    public void aRejectedFullColumnSetFallsBackToTheReducedOne() throws Exception {
        // Registering the provider under the media authority replaces the normal store for this
        // test.
        Robolectric.setupContentProvider(NoArtistStore.class, "media");
        listed("Music/Tone.mp3", 2, "Tone");
        assertEquals(Arrays.asList("Tone"), titles(list(startApp())));
        // The fallback also turns the display name setting off.
        assertFalse(SettingsHelper.isDisplayNameEnabled(app));
    }

    @Test
    public void sdCardTabShowsOnlyTheCardAndCountsOnReload() throws Exception {
        listed("Music/Tone.mp3", 2, "Tone");
        onSdCard("Card.mp3", "Card");
        onSdCard("Card2.wav", "Card two");
        ControlActivity activity = startApp();
        activity.findViewById(R.id.tab_sdcard).performClick();
        Host.runUntil(() -> list(activity).getAdapter() != null);
        assertEquals(Arrays.asList("Card", "Card two"), titles(list(activity)));
        activity.findViewById(R.id.tv_scan).performClick();
        // The count covers only the two card files, not Tone on internal storage.
        assertEquals("Found audio files: 2", ((EditText) activity.findViewById(R.id.search_filter_main_ui)).getHint().toString().trim());
        list(activity).performItemClick(rows(list(activity)).get(0), 0, 0);
        // A preview started from the SD card tab runs the same update loop, and pausing ends it
        // here too.
        assertTrue(progressLoopPending(activity));
        controller.pause();
        assertFalse(progressLoopPending(activity));
    }

    @Test
    public void sdCardSetAsDialogKeepsTheShownTypeOnOk() throws Exception {
        File card = onSdCard("Card.mp3", "Card");
        ContentValues alarm = new ContentValues();
        alarm.put(MediaStore.Audio.Media.IS_ALARM, 1);
        alarm.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        // The card's row is changed from music to alarm, so the dialog shows alarm as its type,
        // and OK has to set the alarm sound.
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, alarm, "_data=?", new String[]{card.getPath()});
        ControlActivity activity = startApp();
        activity.findViewById(R.id.tab_sdcard).performClick();
        Host.runUntil(() -> list(activity).getAdapter() != null);
        openMenu(list(activity), 0).findViewById(R.id.dialog_settings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void sdCardTabStaysEmptyWithoutACard() throws Exception {
        listed("Music/Tone.mp3", 2, "Tone");
        ControlActivity activity = startApp();
        activity.findViewById(R.id.tab_sdcard).performClick();
        // With no card, the tab shows its reload view but never gets a list adapter, so the wait
        // is on that view instead.
        Host.runUntil(() -> activity.findViewById(R.id.tv_reload_hide) != null);
        assertEquals(null, list(activity).getAdapter());
    }
}
