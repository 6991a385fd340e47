/*
 * Draws a bar with a toggle square at the left, a track in the middle and the signed value in the
 * right 56 dp, all placed from the view's size. A touch-down is tested against the toggle, then
 * the thumb, then the track, in that order. A toggle tap only flips thresholding, a track tap
 * moves one step, and a thumb drag follows the finger but reports only on release. Track taps and
 * drag releases also switch thresholding on, and the subclass hears about each of these through
 * one of the three abstract callbacks.
 */
package msc.loctracker.fieldservice.android.imageEditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Black-and-white controls of the image editor: a toggle that turns thresholding on or off, and a
 * slider for the value added to the computed threshold, from -100 to 100 in steps.
 * Tapping the track beside the thumb moves it one step; dragging the thumb reports the value on
 * release.
 */
public abstract class StepSlider extends View {

    private static final int MIN = -100;
    private static final int MAX = 100;

    private boolean thresholding;
    /**
     * Kept within MIN to MAX by setDelta, by track taps and by valueAt.
     */
    private int delta;
    private int step = 10;
    /**
     * True only from a touch-down on the thumb until up or cancel; moves are ignored otherwise.
     */
    private boolean dragging;

    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint togglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF toggleRect = new RectF();

    /**
     * @param thresholdingUI whether thresholding starts switched on
     */
    public StepSlider(Context context, boolean thresholdingUI) {
        super(context);
        this.thresholding = thresholdingUI;
        density = context.getResources().getDisplayMetrics().density;

        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        togglePaint.setStrokeWidth(2 * density);

        setBackgroundColor(Color.argb(160, 0, 0, 0));
        // Fixed at 56 dp high; onSizeChanged derives the toggle square from this height.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * density)));
    }

    /**
     * The toggle was switched; progress is the current slider value.
     */
    public abstract void onSliderChanged(boolean thresholding, int progress);

    /**
     * The slider was moved one step by a tap.
     */
    public abstract void onSliderMoved(int progress);

    /**
     * The thumb was dragged and let go at progress.
     */
    public abstract void onSliderReleased(int progress);

    public void setDelta(int delta) {
        // Clamps without calling back, e.g. 150 becomes 100.
        this.delta = Math.max(MIN, Math.min(MAX, delta));
        invalidate();
    }

    public void setStep(int step) {
        this.step = step;
    }

    private float trackLeft() {
        // toggleRect is empty until onSizeChanged, so before then the track starts at 24 dp.
        return toggleRect.right + 24 * density;
    }

    private float trackRight() {
        // Leaves 56 dp at the right for the value text.
        return getWidth() - 56 * density;
    }

    private float thumbX() {
        // Linear: delta -100 is at trackLeft, 0 at the middle and 100 at trackRight.
        return trackLeft() + (trackRight() - trackLeft()) * (delta - MIN) / (float) (MAX - MIN);
    }

    /**
     * The value under view x, rounded to a whole number of steps from 0.
     */
    private int valueAt(float x) {
        // With a track from 100 to 300 px, x 237 gives fraction 0.685 and value 37, which rounds
        // to 40 with step 10. The final clamp is needed when the step does not divide 100: with
        // step 40, 100 rounds to 120 and is held at 100.
        float fraction = (x - trackLeft()) / (trackRight() - trackLeft());
        fraction = Math.max(0f, Math.min(1f, fraction));
        int value = Math.round(MIN + fraction * (MAX - MIN));
        value = Math.round(value / (float) step) * step;
        return Math.max(MIN, Math.min(MAX, value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float pad = 12 * density;
        // A square inset 12 dp from the left, top and bottom, with a side of the height minus 24
        // dp.
        toggleRect.set(pad, pad, h - pad, h - pad);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;

        // The toggle: a square, half black and half white, framed white when thresholding is on.
        togglePaint.setStyle(Paint.Style.FILL);
        togglePaint.setColor(Color.WHITE);
        // The left half is white and the right half black; the frame is white when on and dark
        // grey when off.
        canvas.drawRect(toggleRect.left, toggleRect.top, toggleRect.centerX(), toggleRect.bottom, togglePaint);
        togglePaint.setColor(Color.BLACK);
        canvas.drawRect(toggleRect.centerX(), toggleRect.top, toggleRect.right, toggleRect.bottom, togglePaint);
        togglePaint.setStyle(Paint.Style.STROKE);
        togglePaint.setColor(thresholding ? Color.WHITE : Color.DKGRAY);
        canvas.drawRect(toggleRect, togglePaint);

        // The track is greyed while thresholding is off.
        barPaint.setColor(thresholding ? Color.LTGRAY : Color.DKGRAY);
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, barPaint);
        canvas.drawCircle(thumbX(), cy, 10 * density, thumbPaint);

        // Positive values get a plus sign; zero is shown as 0.
        String text = delta > 0 ? "+" + delta : String.valueOf(delta);
        // Centred between the track end and the right edge; the ascent and descent term centres
        // the text vertically on cy.
        canvas.drawText(text, (trackRight() + getWidth()) / 2f, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The toggle zone reaches 12 dp past the square; the callback passes the unchanged
                // delta.
                if (x <= toggleRect.right + 12 * density) {
                    thresholding = !thresholding;
                    invalidate();
                    onSliderChanged(thresholding, delta);
                } else if (Math.abs(x - thumbX()) <= 24 * density) {
                    dragging = true;
                } else if (x >= trackLeft() - 12 * density && x <= trackRight() + 12 * density) {
                    // One step toward the tap side, clamped: at 95 with step 10 a tap on the right
                    // gives 100, and at 100 nothing changes, so no callback.
                    int moved = Math.max(MIN, Math.min(MAX, delta + (x < thumbX() ? -step : step)));
                    if (moved != delta) {
                        delta = moved;
                        thresholding = true;
                        invalidate();
                        onSliderMoved(delta);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Only redraws while dragging; the value is reported on release.
                    delta = valueAt(x);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Snapped at the final x, and reported even if unchanged; a cancel is reported
                    // as a release too.
                    delta = valueAt(x);
                    thresholding = true;
                    invalidate();
                    onSliderReleased(delta);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
