package com.rensavex.ringtonemp3.maker.viewpager;

import android.app.Activity;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.rensavex.ringtonemp3.maker.R;

import java.io.FileInputStream;
import java.io.IOException;

import unnamed.AudioListFragment;
import unnamed.BrowseFragment;
import unnamed.SdCardFragment;

/**
 * The main screen: the audio list, SD card and browse tabs, and the preview player that the tabs
 * drive.
 */
public class ControlActivity extends Activity {
    public static final int stoppedState = 0;
    public static final int playingState = 1;
    /**
     * The preview reached the end of its file; the playing row's icon blinks until it is stopped or
     * played again.
     */
    public static final int pausedState = 2;
    public static int playerState = stoppedState;

    public MediaPlayer mediaPlayer;
    private AudioListFragment listFragment;
    private SdCardFragment sdCardFragment;
    private BrowseFragment browseFragment;
    private Fragment currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        preparePlayer();
        listFragment = new AudioListFragment(this);
        sdCardFragment = new SdCardFragment(this);
        browseFragment = new BrowseFragment(this);
        RadioGroup tabs = findViewById(R.id.tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.tab_sdcard) {
                    showTab(sdCardFragment);
                } else if (checkedId == R.id.tab_browse) {
                    showTab(browseFragment);
                } else {
                    showTab(listFragment);
                }
            }
        });
        tabs.check(R.id.tab_list);
    }

    private void showTab(Fragment tab) {
        if (tab == currentTab) {
            return;
        }
        currentTab = tab;
        getFragmentManager().beginTransaction().replace(R.id.tab_content, tab).commit();
    }

    /**
     * Stops whatever the preview plays and readies the player for a new file.
     */
    public void preparePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    playerState = pausedState;
                }
            });
        } else {
            mediaPlayer.reset();
        }
        playerState = stoppedState;
    }

    /**
     * Plays the file from its start; throws when it can't be played.
     */
    public void playAudio(String path) throws IOException {
        mediaPlayer.reset();
        try (FileInputStream in = new FileInputStream(path)) {
            mediaPlayer.setDataSource(in.getFD());
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.reset();
            playerState = stoppedState;
            throw e;
        }
        mediaPlayer.start();
        playerState = playingState;
    }

    public void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        playerState = stoppedState;
    }

    public void seekPlayerTo(int millis) {
        if (mediaPlayer != null && playerState != stoppedState) {
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * Opens the full editor for the current tab's selection, through that tab's own call.
     */
    public void openFullEditor() {
        if (currentTab == sdCardFragment) {
            sdCardFragment.editRingtone();
        } else if (currentTab == browseFragment) {
            browseFragment.openRingtoneEditor();
        } else {
            listFragment.openRingtoneEditor();
        }
    }

    /**
     * On the browse tab, back first steps up a folder; the app is left only from its start list.
     */
    @Override
    public void onBackPressed() {
        if (currentTab == browseFragment && !browseFragment.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playerState = stoppedState;
        super.onDestroy();
    }
}
