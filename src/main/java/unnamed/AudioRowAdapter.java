package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.R;

/**
 * What the two list tabs' adapters share: a row shows the title and the artist with its menu, edit
 * and play buttons, and the row whose file is playing also shows the preview. Each tab hands its
 * own row listeners and preview set-up in through bindRow.
 */
abstract class AudioRowAdapter extends CursorAdapter {
    String playingPath = "";

    AudioRowAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_audio, parent, false);
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        ((TextView) row.findViewById(R.id.row_title)).setText(text(cursor, MediaStore.Audio.Media.TITLE));
        ((TextView) row.findViewById(R.id.row_artist)).setText(text(cursor, MediaStore.Audio.Media.ARTIST));
        boolean playing = playingPath.equals(text(cursor, MediaStore.Audio.Media.DATA));
        row.findViewById(R.id.row_preview).setVisibility(playing ? View.VISIBLE : View.GONE);
        bindRow(row, playing, row.findViewById(R.id.seekbar_preview),
                row.findViewById(R.id.time_size_preview));
    }

    /**
     * Sets the tab's listeners on the row's buttons and, on the playing row, its preview.
     */
    abstract void bindRow(View row, boolean playing, SeekBar seekBar, TextView duration);

    /**
     * The column's text, or "" when the projection lacks it.
     */
    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }
}
