/*
 * Drives the browse tab of ControlActivity. It covers the start list of root folders, entering a
 * folder by tapping it, filtering by name, going back one level with the back key, and the edit
 * chooser that a tapped audio file opens. Rows are read by the text of their file_name view.
 */
package com.rensavex.ringtonemp3.maker;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hoststub.Host;
import unnamed.FileUtils;

import static org.junit.Assert.assertEquals;

public class BrowseTest extends HostTestBase {
    private ControlActivity openBrowseTab() {
        ControlActivity activity = startApp();
        activity.findViewById(R.id.tab_browse).performClick();
        Host.runUntil(() -> activity.findViewById(R.id.list_browse) != null);
        return activity;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, R.id.file_name));
        }
        return names;
    }

    @Test
    public void startListFoldersFilterAndBack() throws Exception {
        new File(FileUtils.getRingtoneDir()).mkdirs();
        audio("Music/Tone.mp3", 1);
        audio("Alarms/Bell.wav", 1);
        new File(storage, "notes.txt").createNewFile();
        audio("Tone.m4a", 1);
        ControlActivity activity = openBrowseTab();
        ListView list = list(activity);
        // The start list holds the storage root and the ringtone folder, which is made just above
        // so that it exists.
        assertEquals(Arrays.asList(storage.getPath(), FileUtils.getRingtoneDir()), names(list));

        list.performItemClick(null, 0, 0);
        // notes.txt is not shown, while the folders and the supported Tone.m4a are.
        assertEquals(Arrays.asList("Alarms", "Music", "ReRingtoneEditor", "Tone.m4a"), names(list));
        activity.findViewById(R.id.btn_search).performClick();
        ((EditText) activity.findViewById(R.id.search_filter_brower_ui)).setText("mus");
        // The filter ignores case, so "mus" keeps only Music.
        assertEquals(Arrays.asList("Music"), names(list));
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Tone.mp3"), names(list));

        activity.onBackPressed();
        // Back goes up one level and shows the folder without the filter; a second back returns to
        // the start list.
        assertEquals(Arrays.asList("Alarms", "Music", "ReRingtoneEditor", "Tone.m4a"), names(list));
        activity.onBackPressed();
        assertEquals(Arrays.asList(storage.getPath(), FileUtils.getRingtoneDir()), names(list));
    }

    @Test
    public void tappingAFileOpensTheEditChooser() throws Exception {
        File bell = audio("Bell.wav", 1);
        ControlActivity activity = openBrowseTab();
        ListView list = list(activity);
        list.performItemClick(null, 0, 0);
        // The first tap enters storage, whose only entry is Bell.wav; the second tap opens the
        // chooser for that file.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_rapid).performClick();
        Intent quick = nextStarted(activity);
        assertEquals(EditSimpleActivity.class.getName(), quick.getComponent().getClassName());
        // The quick editor gets the file path itself as its data, not a content URI.
        assertEquals(bell.getPath(), quick.getData().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_interface).performClick();
        assertEquals(RingtoneEditActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
