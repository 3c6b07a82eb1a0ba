/*
 * Binds the SD card tab's rows. AudioRowAdapter fills in title and artist and decides which row is
 * playing, and this class attaches new listeners from the owning SdCardFragment to the row's
 * buttons. On the playing row, it also lets the fragment set up the preview seek bar and duration
 * text.
 */
package unnamed;

import android.database.Cursor;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.R;
import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

/**
 * The SD card tab's rows.
 */
public class SdCardCursorAdapter extends AudioRowAdapter {
    private final SdCardFragment fragment;

    public SdCardCursorAdapter(ControlActivity activity, Cursor cursor, int flags, SdCardFragment fragment) {
        super(activity, cursor, flags);
        this.fragment = fragment;
    }

    public String getPlayingPath() {
        return playingPath;
    }

    /**
     * bindView reads the path only when a row is bound, so rows already shown change only once
     * they are bound again.
     */
    public void setPlayingPath(String path) {
        playingPath = path;
    }

    @Override
    void bindRow(View row, boolean playing, SeekBar seekBar, TextView duration) {
        row.findViewById(R.id.row_menu).setOnClickListener(fragment.new MenuOpenListener());
        row.findViewById(R.id.row_edit).setOnClickListener(fragment.new EditMenuListener());
        row.findViewById(R.id.row_play).setOnClickListener(fragment.new PlayListener(row));
        row.findViewById(R.id.row_stop).setOnClickListener(fragment.new ReloadListener());
        if (playing) {
            fragment.setupSeekBar(seekBar);
            fragment.updateDurationText(duration);
        }
    }
}
