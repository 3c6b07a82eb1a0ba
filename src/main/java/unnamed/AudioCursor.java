/*
 * Wraps a cursor and, with skipMissing, hides rows whose DATA path is missing or names no existing
 * file. The constructor builds, once, an array that maps visible positions to wrapped positions.
 * Every move goes through moveToPosition, which translates the position and moves the wrapped
 * cursor, so column reads come from the kept row. Without skipMissing every row is kept and the
 * mapping is the identity.
 */
package unnamed;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a tab's cursor. With skipMissing, rows whose file is no longer on disk are left out: the
 * wrapper keeps the positions of the rows that stay and moves the wrapped cursor between them.
 */
public class AudioCursor extends CursorWrapper {
    /**
     * rows[i] is the wrapped position of visible row i, in ascending order.
     */
    private final int[] rows;
    /**
     * Kept separately, because the wrapped cursor's position also counts hidden rows.
     */
    private int position = -1;

    public AudioCursor(Cursor cursor, boolean skipMissing) {
        super(cursor);
        List<Integer> kept = new ArrayList<>();
        // -1 when there is no DATA column; the path is then null, so with skipMissing every row is
        // dropped.
        int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        // The loop ends when the wrapped cursor can't move past its last row.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            String path = dataColumn < 0 ? null : cursor.getString(dataColumn);
            if (!skipMissing || (path != null && new File(path).exists())) {
                kept.add(i);
            }
        }
        rows = new int[kept.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = kept.get(i);
        }
        // Resets to before the first row, so the first moveToNext lands on visible row 0.
        cursor.moveToPosition(-1);
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        // Example: with rows {0, 2, 3}, moveToPosition(1) moves the wrapped cursor to 2;
        // moveToPosition(5) sets position 3 and puts the wrapped cursor after its last row.
        if (newPosition < 0) {
            position = -1;
            getWrappedCursor().moveToPosition(-1);
            return false;
        }
        if (newPosition >= rows.length) {
            position = rows.length;
            getWrappedCursor().moveToPosition(getWrappedCursor().getCount());
            return false;
        }
        position = newPosition;
        return getWrappedCursor().moveToPosition(rows[newPosition]);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(rows.length - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return rows.length > 0 && position == 0;
    }

    @Override
    public boolean isLast() {
        return rows.length > 0 && position == rows.length - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty cursor counts as both before the first row and after the last.
        return rows.length == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return rows.length == 0 || position == rows.length;
    }
}
