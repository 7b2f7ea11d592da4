/*
 * A TextView that picks the largest font size at which its text fits on one line inside the padded
 * content area. The size is recomputed whenever the text or the view size changes. resizeText
 * measures on a private copy of the view's Paint. It starts from maxTextSize and steps down 1 px
 * at a time until both width and line height fit or minTextSize is reached. The result is then
 * applied in sp.
 */
package com.caltanix.sdk.support.talviza.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.caltanix.sdk.utils.view.UIUtils;

public class AutoResizeTextView extends AppCompatTextView {

    /**
     * Both bounds are in pixels. The 40 for maxTextSize is replaced in initPaint before any resize
     * happens.
     */
    private float minTextSize = 10f;
    private float maxTextSize = 40f;
    /**
     * A separate Paint, so trying out sizes never changes the Paint the view draws with.
     */
    private Paint paint;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private float getTextHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // Ascent is negative and descent positive, so their difference is the full line height.
        return fm.descent - fm.ascent;
    }

    private void initPaint() {
        // The ceiling becomes whatever UIUtils.getScaleViewPixels returns for 32.
        maxTextSize = UIUtils.getScaleViewPixels(32);
        paint = new Paint();
        // Copies the typeface and other settings as they are at construction time.
        paint.set(getPaint());
    }

    private float pixelsToSp(final Context context, final float px) {
        final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // For example, 48 px at a scaledDensity of 3 gives 16 sp.
        return px/scaledDensity;
    }

    private void resizeText(final String text, final int width, final int height) {
        if (width <= 0 || height <= 0 || text == null || text.isEmpty()) {
            return;
        }

        float targetTextSize = maxTextSize;
        paint.setTextSize(targetTextSize);
        // For example, from 48 px, text that first fits at 40 px takes 8 steps. If nothing fits,
        // the loop stops at the minimum and the text may still overflow.
        while ((paint.measureText(text) > width || getTextHeight(paint) > height) && targetTextSize > minTextSize) {
            targetTextSize = targetTextSize - 1;
            paint.setTextSize(targetTextSize);
        }

        // setTextSize(float) expects sp, so the pixel size is converted back first.
        setTextSize(pixelsToSp(getContext(), targetTextSize));
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Before layout the width is 0 or less, so resizeText returns without changing anything.
        resizeText(text.toString(), getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Runs once the real size is known, covering text that was set before layout.
        resizeText(getText().toString(), w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
    }
}
