/*
 * On a background thread, walks external storage and, when FileUtils gives a non-empty root, that
 * root too, recursing into every folder. A supported audio file becomes a new AudioItem in
 * HiddenAudioStore when the media store has no row for its path and the store does not already
 * hold it. Progress and the final count are posted through a Handler, so the status view is only
 * touched on the main thread.
 */
package com.rensavex.ringtonemp3.maker.activitys;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.R;

import java.io.File;
import java.util.List;

import unnamed.AudioFormats;
import unnamed.AudioItem;
import unnamed.FileUtils;
import unnamed.HiddenAudioStore;

/**
 * Finds audio files that the media store does not list, the ones in hidden folders that the media
 * scanner skips, and records each once in HiddenAudioStore. Back returns to the list, which
 * requeries on resume.
 */
public class ScanActivity extends Activity {
    private TextView status;
    /**
     * Created during construction on the main thread, so the runnables it runs execute there.
     */
    private final Handler handler = new Handler();
    /**
     * Counts the items added by this scan; the last posted message shows it.
     */
    private int found;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        status = findViewById(R.id.scan_status);
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan(Environment.getExternalStorageDirectory());
                String sdRoot = FileUtils.getRootPath();
                // An empty root path skips the second scan.
                if (!sdRoot.isEmpty()) {
                    scan(new File(sdRoot));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(getString(R.string.scan_done, found));
                    }
                });
            }
        }).start();
    }

    private void scan(final File folder) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                status.setText(getString(R.string.scanning) + " " + folder.getPath());
            }
        });
        // listFiles returns null for a folder that can't be listed, and such a folder is skipped.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (AudioFormats.isSupported(file.getName()) && !isListed(file) && !isRecorded(file)) {
                String name = file.getName();
                HiddenAudioStore store = HiddenAudioStore.getInstance(this);
                // The id is the store's current size. The title is the name without its extension;
                // the dot is there because isSupported matched a dot and extension. Artist and
                // album are empty, ringtone, alarm and notification are 0, and music and external
                // are 1.
                store.addItem(new AudioItem(store.getItems().size(), file.getPath(),
                        name.substring(0, name.lastIndexOf('.')), "", "", 0, 0, 0, 1, 1));
                found++;
            }
        }
    }

    private boolean isListed(File file) {
        // Matches the file's full path in the DATA column; try-with-resources closes the cursor.
        try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{file.getPath()}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    private boolean isRecorded(File file) {
        // A linear search over every recorded item, repeated for each candidate file.
        List<AudioItem> items = HiddenAudioStore.getInstance(this).getItems();
        for (AudioItem item : items) {
            if (file.getPath().equals(item.getPath())) {
                return true;
            }
        }
        return false;
    }
}
