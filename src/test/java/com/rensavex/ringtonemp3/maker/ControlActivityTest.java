/*
 * Drives the main tabbed screen through Robolectric. Each test starts the app with startApp, which
 * waits until the list tab's list has an adapter. It then clicks views or calls the activity's
 * methods directly, and checks the views, the started intents and the static player state that
 * result. Tab content arrives after the click, so each tab switch is followed by Host.runUntil
 * polling for a view that only the new tab has. The player state is static, and the base class
 * resets it to stoppedState before each test so earlier playback cannot leak in.
 */
package com.rensavex.ringtonemp3.maker;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import org.junit.Test;

import java.io.File;

import hoststub.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ControlActivityTest extends HostTestBase {
    @Test
    public void startsOnTheListTabAndSwitchesTabs() throws Exception {
        ControlActivity activity = startApp();
        // The list tab is the starting tab, so its scan label is present before any click.
        assertNotNull(activity.findViewById(R.id.tv_scan_hide));
        activity.findViewById(R.id.tab_sdcard).performClick();
        // The new tab's content is not there right after the click, so the test polls for a view
        // specific to that tab.
        Host.runUntil(() -> activity.findViewById(R.id.tv_reload_hide) != null);
        activity.findViewById(R.id.tab_browse).performClick();
        Host.runUntil(() -> activity.findViewById(R.id.list_browse) != null);
        activity.findViewById(R.id.tab_list).performClick();
        Host.runUntil(() -> activity.findViewById(R.id.tv_scan_hide) != null);
    }

    @Test
    public void previewPlaysAndStops() throws Exception {
        File tone = audio("Tone.mp3", 3);
        ControlActivity activity = startApp();
        activity.playAudio(tone.getPath());
        assertTrue(activity.mediaPlayer.isPlaying());
        // playerState is a static class field, so it is compared with the class constants and not
        // read from the instance.
        assertEquals(ControlActivity.playingState, ControlActivity.playerState);
        activity.stopPlayer();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(ControlActivity.stoppedState, ControlActivity.playerState);
    }

    @Test
    public void fileThatCannotPlayThrows() throws Exception {
        File text = new File(storage, "notes.mp3");
        java.nio.file.Files.write(text.toPath(), "not audio".getBytes());
        ControlActivity activity = startApp();
        try {
            activity.playAudio(text.getPath());
            fail();
        } catch (Exception expected) {
            assertEquals(ControlActivity.stoppedState, ControlActivity.playerState);
        }
    }

    @Test
    public void fullEditorOpensForTheSelectedRow() throws Exception {
        File tone = listed("Tone.mp3", 3, "Tone");
        ControlActivity activity = startApp();
        rows(list(activity)).get(0).findViewById(R.id.row_edit).performClick();
        // The edit click picks the row, and calling openFullEditor directly launches the full
        // editor for it without clicking through the chooser dialog; the intent's data must be
        // that row's path.
        activity.openFullEditor();
        Intent started = nextStarted(activity);
        assertEquals(RingtoneEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(tone.getPath(), started.getData().toString());
    }

    @Test
    public void backOnTheBrowseTabStepsUpFirst() throws Exception {
        ControlActivity activity = startApp();
        activity.findViewById(R.id.tab_browse).performClick();
        Host.runUntil(() -> activity.findViewById(R.id.list_browse) != null);
        ListView files = list(activity);
        // Clicking the first browse entry enters the storage folder, which the folder label then
        // shows.
        files.performItemClick(null, 0, 0);
        TextView folder = activity.findViewById(R.id.tv_cur_folder);
        assertEquals("Folder: " + storage.getPath(), folder.getText().toString());
        // The first back press goes up to the root and keeps the screen; only a back press at the
        // root finishes the activity.
        activity.onBackPressed();
        assertEquals("Folder: /", folder.getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
