/*
 * Checks the hidden-audio scan from the main screen. One file is listed in the media store and one
 * sits under a dot folder. The scan is started from the scan button and run twice from the same
 * intent, and the hidden file must then join the list with a narrower menu.
 */
package com.rensavex.ringtonemp3.maker;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.activitys.ScanActivity;
import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import hoststub.Host;
import unnamed.AudioItem;
import unnamed.HiddenAudioStore;

import static org.junit.Assert.assertEquals;

public class ScanTest extends HostTestBase {
    @Test
    public void scanRecordsOnlyUnlistedAudioAndTheListShowsIt() throws Exception {
        listed("Music/Tone.mp3", 2, "Tone");
        File hidden = audio("Music/.private/Secret.mp3", 2);
        ControlActivity activity = startApp();
        activity.findViewById(R.id.tv_scan).performClick();
        Intent intent = nextStarted(activity);
        // The second run must report 0, because the first run already recorded the only hidden
        // file in HiddenAudioStore.
        for (int run = 0; run < 2; run++) {
            ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
            TextView status = scan.findViewById(R.id.scan_status);
            Host.runUntil(() -> status.getText().toString().startsWith("Scan finished"));
            assertEquals("Scan finished. Hidden audio files found: " + (run == 0 ? 1 : 0), status.getText().toString());
        }
        List<AudioItem> items = HiddenAudioStore.getInstance(app).getItems();
        assertEquals(1, items.size());
        assertEquals(hidden.getPath(), items.get(0).getPath());
        // The title is the file name without its extension.
        assertEquals("Secret", items.get(0).getTitle());

        // Pausing and resuming the main screen must reload its list, so that it shows the recorded
        // item.
        controller.pause().resume();
        assertEquals(Arrays.asList("Tone", "Secret"), titles(list(activity)));
        // Position 1 is the hidden item; its menu hides the ringtone and contact actions but keeps
        // sharing.
        Dialog menu = openMenu(list(activity), 1);
        assertEquals(View.GONE, menu.findViewById(R.id.dialog_set_ringtone).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.dialog_contact).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.dialog_share).getVisibility());
    }
}
