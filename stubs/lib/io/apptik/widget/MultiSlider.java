/*
 * Stand-in for the io.apptik.widget MultiSlider library (the served 1.2 lacks the tracking listener
 * that the quick editor sets), written from the quick editor's calls, under the library's names:
 * a View with a number of thumbs on one track. The layout gives the number of thumbs with the
 * attribute thumbNumber (2 without it).
 */
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws only the drawables set through setTrackDrawable, setThumb and setRange, so a slider with
 * none of them set shows nothing, whereas the library falls back to its own default track and
 * thumb drawables.
 */
public class MultiSlider extends View {
    /** Told when a thumb's value changes. */
    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider slider, Thumb thumb, int thumbIndex, int value);
    }

    /** Told when the user starts and stops dragging a thumb. */
    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider slider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider slider, Thumb thumb, int value);
    }

    /** One thumb. */
    public class Thumb {
        private int value;
        private int offset;
        private boolean hidden;
        private Drawable thumb;
        private Drawable range;

        /** Hides the thumb when true. */
        public void setInvisibleThumb(boolean hide) {
            hidden = hide;
            invalidate();
        }

        /** The drawable of the range that ends at this thumb. */
        public Thumb setRange(Drawable drawable) {
            range = drawable;
            invalidate();
            return this;
        }

        /** The thumb's drawable. */
        public Thumb setThumb(Drawable drawable) {
            thumb = drawable;
            invalidate();
            return this;
        }

        /** Sets the value, clamped to 0..max; a change is reported to the value listener. */
        public Thumb setValue(int newValue) {
            // Only the 0..max bounds limit the value, so one thumb can be dragged past another,
            // whereas the library keeps thumbs apart by its configured number of steps.
            int clamped = Math.max(0, Math.min(newValue, max));
            if (clamped != value) {
                value = clamped;
                if (valueListener != null) {
                    valueListener.onValueChanged(MultiSlider.this, this, thumbs.indexOf(this), value);
                }
                invalidate();
            }
            return this;
        }

        /** The thumb's offset in pixels. */
        public Thumb setThumbOffset(int pixels) {
            offset = pixels;
            invalidate();
            return this;
        }

        public int getValue() {
            return value;
        }
    }

    private final List<Thumb> thumbs = new ArrayList<>();
    private int max = 100;
    private Drawable track;
    private OnThumbValueChangeListener valueListener;
    private OnTrackingChangeListener trackingListener;
    private Thumb dragged;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only thumbNumber is read, by name from the raw layout attributes, so styles, themes and
        // every other attribute such as the scale range have no effect, unlike the library, which
        // reads its attributes through the theme.
        int count = 2;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("thumbNumber".equals(attrs.getAttributeName(i))) {
                count = attrs.getAttributeIntValue(i, count);
            }
        }
        for (int i = 0; i < count; i++) {
            thumbs.add(new Thumb());
        }
    }

    public void setMax(int max) {
        this.max = max;
        for (Thumb thumb : thumbs) {
            thumb.setValue(thumb.value);
        }
        invalidate();
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    public void setTrackDrawable(Drawable drawable) {
        track = drawable;
        invalidate();
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        valueListener = listener;
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        trackingListener = listener;
    }

    private int width() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private int xOf(int value) {
        return getPaddingLeft() + (max == 0 ? 0 : (int) ((long) value * width() / max));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int middle = getHeight() / 2;
        if (track != null) {
            track.setBounds(getPaddingLeft(), middle - 4, getPaddingLeft() + width(), middle + 4);
            track.draw(canvas);
        }
        int from = getPaddingLeft();
        for (Thumb thumb : thumbs) {
            int x = xOf(thumb.value);
            if (thumb.range != null && x > from) {
                thumb.range.setBounds(from, middle - 4, x, middle + 4);
                thumb.range.draw(canvas);
            }
            from = x;
        }
        for (Thumb thumb : thumbs) {
            if (thumb.hidden || thumb.thumb == null) {
                continue;
            }
            int x = xOf(thumb.value);
            int half = thumb.offset > 0 ? thumb.offset : thumb.thumb.getIntrinsicWidth() / 2;
            int halfHeight = thumb.thumb.getIntrinsicHeight() / 2;
            thumb.thumb.setBounds(x - half, middle - halfHeight, x + half, middle + halfHeight);
            thumb.thumb.draw(canvas);
        }
    }

    /**
     * A touch takes the nearest shown thumb and moves it to the touched value.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = (int) Math.round((event.getX() - getPaddingLeft()) * max / (double) width());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                for (Thumb thumb : thumbs) {
                    if (!thumb.hidden && (dragged == null
                            || Math.abs(thumb.value - value) < Math.abs(dragged.value - value))) {
                        dragged = thumb;
                    }
                }
                if (dragged != null && trackingListener != null) {
                    trackingListener.onStartTrackingTouch(this, dragged, dragged.value);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setValue(value);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null) {
                    dragged.setValue(value);
                    if (trackingListener != null) {
                        trackingListener.onStopTrackingTouch(this, dragged, dragged.value);
                    }
                }
                dragged = null;
                break;
            default:
                break;
        }
        return true;
    }
}
