/*
 * A focusable image that forwards its input to the single MarkerListener given by setListener. A
 * press takes focus, then fires onMarkerTouched and onMarkerTouchStart. Moves and the lift follow
 * as drag and drag end, all with raw screen x. Left and right keys become back and forward nudges,
 * their release becomes onMarkerKeyUp, and other keys go to ImageView.
 */
package com.rensavex.ringtonemp3.maker;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A start or end marker of the editor's selection. It reports touch start, drag and end, focus,
 * and left/right key nudges whose velocity grows while the key is held.
 */
public class MarkerView extends ImageView {
    /**
     * Every callback that concerns one marker passes it, so one listener can serve both the start
     * and the end marker.
     */
    public interface MarkerListener {
        void onMarkerTouchStart(MarkerView marker, float x);

        void onMarkerDrag(MarkerView marker, float x);

        void onMarkerDragEnd(MarkerView marker);

        void onMarkerNudgeBack(MarkerView marker, int velocity);

        void onMarkerNudgeForward(MarkerView marker, int velocity);

        void onMarkerKeyUp();

        void markerButtonFocus(MarkerView marker);

        void onMarkerTouched(MarkerView marker);
    }

    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so that key events reach onKeyDown and onKeyUp.
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Focus is asked first, so markerButtonFocus from onFocusChanged can run before
                // the touch callbacks.
                requestFocus();
                listener.onMarkerTouched(this);
                // Raw x is in screen coordinates, so it stays steady while the marker itself moves
                // under the finger.
                listener.onMarkerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerDrag(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onMarkerDragEnd(this);
                break;
            default:
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // The null check lets focus arrive before a listener is set.
        if (gainFocus && listener != null) {
            listener.markerButtonFocus(this);
        }
    }

    /**
     * The nudge's velocity is 1 at the first press and grows by one every second key repeat.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: repeat counts 0 and 1 give velocity 1, counts 2 and 3 give 2, and count 4 gives
        // 3.
        int velocity = 1 + event.getRepeatCount() / 2;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            listener.onMarkerNudgeBack(this, velocity);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            listener.onMarkerNudgeForward(this, velocity);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            listener.onMarkerKeyUp();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
