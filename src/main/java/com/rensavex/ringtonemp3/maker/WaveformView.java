/*
 * Holds a sound's frame levels and draws one vertical line per pixel column from offset onward.
 * Each line's colour depends on whether that position is inside the selection and on the edit
 * mode. Positions, the selection and the playback line are pixels at the current zoom. The unit
 * conversions go through the sound's frames per second times the zoom factor. setSoundFile clears
 * the heights, so isInitialized stays false and onDraw draws no waveform until recomputeHeights
 * runs. Touches go first to a gesture detector for flings, the rest as start, move and end.
 */
package com.rensavex.ringtonemp3.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import unnamed.SoundFile;

/**
 * Draws a sound's frame levels at a zoom level, the selection between the start and end markers,
 * and the playback line. Positions are pixels at the current zoom: at zoom level z one frame takes
 * ZOOM_FACTORS[z] pixels. Touches, drags and flings go to the listener, and every draw ends with
 * onWaveformLayoutChanged, which drives the editor's easing loop.
 */
public class WaveformView extends View {
    public interface WaveformListener {
        void onWaveformTouchStart(float x);

        void onWaveformTouchMove(float x);

        void onWaveformTouchEnd();

        void onWaveformFling(float x);

        void onWaveformLayoutChanged();

        void onWaveformTouched();
    }

    /**
     * Pixels per frame for each zoom level; index 1, the default, is one pixel per frame.
     */
    private static final double[] ZOOM_FACTORS = {0.5, 1, 2, 4};

    private final Paint keptPaint = new Paint();
    private final Paint removedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    /**
     * The touch and fling handlers call it without a null check, so it must be set before the view
     * gets input.
     */
    private WaveformListener listener;
    private SoundFile soundFile;
    /** Frame levels scaled to 0..1. */
    private double[] heights;
    private int zoomLevel = 1;
    private int selectionStart;
    private int selectionEnd;
    /**
     * The pixel position drawn at the left edge of the view.
     */
    private int offset;
    /**
     * -1 is below any offset, so no playback line is drawn until setPlayback gives a position.
     */
    private int playbackPos = -1;
    private int editMode;
    /**
     * Kept from recomputeHeights; onDraw subtracts it from half the height, leaving that many
     * pixels of margin above and below the tallest line.
     */
    private float density = 1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keptPaint.setColor(Color.rgb(21, 101, 192));
        removedPaint.setColor(Color.rgb(189, 189, 189));
        playbackPaint.setColor(Color.rgb(198, 40, 40));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                listener.onWaveformFling(vx);
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void clearData() {
        soundFile = null;
        heights = null;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        heights = null;
    }

    /**
     * Scales the frame levels between the quietest and the loudest frame.
     */
    public void recomputeHeights(float density) {
        this.density = density;
        int[] gains = soundFile.getFrameGains();
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int gain : gains) {
            min = Math.min(min, gain);
            max = Math.max(max, gain);
        }
        heights = new double[gains.length];
        for (int i = 0; i < gains.length; i++) {
            // Example: gains 10, 30 and 50 give heights 0, 0.5 and 1. When every frame has the
            // same gain the range is zero, and each height is 0.5 instead of a division by zero.
            heights[i] = max > min ? (double) (gains[i] - min) / (max - min) : 0.5;
        }
    }

    public boolean isInitialized() {
        return heights != null;
    }

    public int maxPos() {
        // Example: 1000 frames give 500 pixels at zoom level 0 and 4000 at level 3.
        return soundFile == null ? 0 : (int) (soundFile.getNumFrames() * ZOOM_FACTORS[zoomLevel]);
    }

    public boolean canZoomIn() {
        return zoomLevel < ZOOM_FACTORS.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            setZoom(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            setZoom(zoomLevel - 1);
        }
    }

    /**
     * Rescales the selection, and the offset so that the centre of the view stays on the same time.
     */
    private void setZoom(int level) {
        // Example from level 1 to 2: the ratio is 2, so a selection of 100..300 becomes 200..600.
        double ratio = ZOOM_FACTORS[level] / ZOOM_FACTORS[zoomLevel];
        zoomLevel = level;
        selectionStart = (int) (selectionStart * ratio);
        selectionEnd = (int) (selectionEnd * ratio);
        int half = getMeasuredWidth() / 2;
        // Example: with width 400 (half 200) and offset 100, the centre at 300 becomes 600 and the
        // new offset is 400. The result is clamped at 0 when zooming out near the start.
        offset = Math.max(0, (int) ((offset + half) * ratio) - half);
        invalidate();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int level) {
        // Unlike zoomIn and zoomOut, this only clamps the level; the selection and offset are not
        // rescaled and no redraw is asked for.
        zoomLevel = Math.max(0, Math.min(level, ZOOM_FACTORS.length - 1));
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The values are taken as pixels at the current zoom, with no checks and no redraw.
     */
    public void setParameters(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    /**
     * Mode 0 keeps the selection and shows it in the kept colour; mode 1 removes it and shows the
     * rest in the kept colour.
     */
    public void setColorMask(int editMode) {
        this.editMode = editMode;
        invalidate();
    }

    private double framesPerSecond() {
        // Example: 44100 Hz with 1152 samples per frame gives about 38.28 frames per second.
        return (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
    }

    public int secondsToFrames(double seconds) {
        // Adding 0.5 before the cast rounds a non-negative value to the nearest frame.
        return (int) (seconds * framesPerSecond() + 0.5);
    }

    public int secondsToPixels(double seconds) {
        return (int) (seconds * framesPerSecond() * ZOOM_FACTORS[zoomLevel] + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        // The inverse of secondsToPixels without rounding: divide by the zoom factor to get
        // frames, then by frames per second.
        return pixels / ZOOM_FACTORS[zoomLevel] / framesPerSecond();
    }

    public int millisecsToPixels(int millis) {
        return secondsToPixels(millis / 1000.0);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000 + 0.5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights != null) {
            float middle = getMeasuredHeight() / 2f;
            int max = maxPos();
            // Stops at the view's width or at the last pixel position, whichever comes first.
            for (int x = 0; x < getMeasuredWidth() && offset + x < max; x++) {
                int pos = offset + x;
                boolean selected = pos >= selectionStart && pos < selectionEnd;
                // Dividing the pixel position by the zoom factor picks the frame: at factor 0.5
                // each column skips a frame, and at factor 2 two columns share one. The 0..1
                // height then scales half the view height less the density margin.
                float h = (float) (heights[(int) (pos / ZOOM_FACTORS[zoomLevel])] * (middle - density));
                // In mode 0 the columns inside the selection get the kept colour; in mode 1 the
                // columns outside it do.
                canvas.drawLine(x, middle - h, x, middle + h, selected == (editMode == 0) ? keptPaint : removedPaint);
            }
            if (playbackPos >= offset && playbackPos - offset < getMeasuredWidth()) {
                canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, getMeasuredHeight(), playbackPaint);
            }
        }
        if (listener != null) {
            // Called on every draw, even with no data, so the listener hears of each frame that is
            // drawn.
            listener.onWaveformLayoutChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When onFling handles an up event the method returns here, so onWaveformTouchEnd is not
        // called for that gesture.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onWaveformTouched();
                listener.onWaveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onWaveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onWaveformTouchEnd();
                break;
            default:
                break;
        }
        // Returning true for every action keeps the later moves and the up event coming to this
        // view.
        return true;
    }
}
