/*
 * Binds the audio list tab's rows. AudioRowAdapter fills in title and artist and decides which row
 * is playing, and this class attaches the row's button listeners, all taken from the owning
 * AudioListFragment. On the playing row, it also lets that fragment set up the preview seek bar
 * and duration text.
 */
package unnamed;

import android.database.Cursor;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.R;
import com.rensavex.ringtonemp3.maker.viewpager.ControlActivity;

/**
 * The audio list tab's rows.
 */
public class AudioListAdapter extends AudioRowAdapter {
    private final AudioListFragment fragment;

    public AudioListAdapter(ControlActivity activity, Cursor cursor, int flags, AudioListFragment fragment) {
        super(activity, cursor, flags);
        this.fragment = fragment;
    }

    public Cursor getAudioCursor() {
        return getCursor();
    }

    public void changeAudioCursor(Cursor cursor) {
        changeCursor(cursor);
    }

    public String getPlayingFile() {
        return playingPath;
    }

    /**
     * bindView compares against this path only when a row is bound, so rows already on screen
     * change only once they are bound again.
     */
    public void setPlayingFile(String path) {
        playingPath = path;
    }

    @Override
    void bindRow(View row, boolean playing, SeekBar seekBar, TextView duration) {
        // Each bind creates new listener objects as inner instances of the fragment, so a recycled
        // row gets fresh ones.
        row.findViewById(R.id.row_menu).setOnClickListener(fragment.new ItemMenuClickListener());
        row.findViewById(R.id.row_edit).setOnClickListener(fragment.new EditMenuClickListener());
        row.findViewById(R.id.row_play).setOnClickListener(fragment.new PlayClickListener(row));
        row.findViewById(R.id.row_stop).setOnClickListener(fragment.new StopPlaybackClickListener());
        if (playing) {
            fragment.setupSeekBar(seekBar);
            fragment.updateDurationText(duration);
        }
    }
}
