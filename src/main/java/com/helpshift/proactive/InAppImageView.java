/*
 * Shows a bitmap given through setBitmap, not the ImageView drawable, scaled according to the
 * view's ScaleType. The bitmap is clipped to a rounded rectangle built from eight corner radii,
 * and an optional border is stroked along the same path. onMeasure sizes the view from the offered
 * width divided by aspectRatio. Stroke, bitmap and radius setters only store state, and onDraw
 * reads that state on each pass.
 */
package com.helpshift.proactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class InAppImageView extends AppCompatImageView {

    private float aspectRatio = 1.0f; // Default to 1:1
    /**
     * These are x/y radius pairs for the four corners, in the order Path.addRoundRect uses, which
     * needs at least eight values.
     */
    private float cornerRadii[] = new float[]{0,0 ,0,0, 0,0, 0,0};
    private final Paint strokePaint;
    private int strokeWidth = 0, strokeColor = 0;
    private Bitmap bitmap = null;

    public InAppImageView(Context context) {
        super(context);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Compute the destination rectangle for the bitmap based on ScaleType and view size.
     */
    private RectF computeDestRect(float vw, float vh, float dw, float dh) {
        RectF dst = new RectF(0, 0, vw, vh);

        // Scale types other than these three keep the full-view rectangle, which is the same
        // result as FIT_XY.
        switch (getScaleType()) {
            case FIT_XY:
                // Stretch to fill
                dst.set(0, 0, vw, vh);
                break;

            case CENTER_CROP: {
                // For a 300x200 view and a 100x50 bitmap, the scale is max(3,4)=4, giving 400x200
                // at dx=-50, so the result is (-50,0,350,200). FIT_CENTER below would use min=3,
                // giving (0,25,300,175).
                float scale = Math.max(vw / dw, vh / dh);
                float sw = dw * scale;
                float sh = dh * scale;
                float dx = (vw - sw) / 2f;
                float dy = (vh - sh) / 2f;
                dst.set(dx, dy, dx + sw, dy + sh);
                break;
            }
            case FIT_CENTER: {
                float scale = Math.min(vw / dw, vh / dh);
                float sw = dw * scale;
                float sh = dh * scale;
                float dx = (vw - sw) / 2f;
                float dy = (vh - sh) / 2f;
                dst.set(dx, dy, dx + sw, dy + sh);
                break;
            }
        }
        return dst;
    }

    /**
     * A width of 0 turns the border off, because onDraw strokes only when strokeWidth > 0.
     */
    public void setStroke(int color, int width) {
        this.strokeColor = color;
        this.strokeWidth = width;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.viewOnTouch("com.helpshift", this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // --- Clip view to rounded rect first ---
        if (bitmap == null) return; // nothing to draw

        float vw = getWidth();
        float vh = getHeight();
        RectF dst = computeDestRect(vw, vh, bitmap.getWidth(), bitmap.getHeight());
        int saveCount = canvas.save();
        RectF rectF = new RectF(0f, 0f, vw, vh);
        Path clip = new Path();
        clip.addRoundRect(rectF, cornerRadii, Path.Direction.CW);
        canvas.clipPath(clip);
        // A null source rect draws the whole bitmap into dst. Any part of dst outside the view, as
        // in CENTER_CROP, is cut off by the clip.
        canvas.drawBitmap(bitmap, null, dst, null);

        // The clip is restored before the stroke so that the border is drawn along the path itself
        // rather than being cut to its inner half.
        canvas.restoreToCount(saveCount);

        if(strokeWidth>0) {
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setColor(strokeColor);
            canvas.drawPath(clip, strokePaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Only the width size is used, whatever its mode. For example, 300 with ratio 1.5 measures
        // 300x200. A zero width or a non-positive ratio falls back to the ImageView measurement.
        if (widthSize > 0 && aspectRatio > 0) {
            int desiredHeight = (int) (widthSize / aspectRatio);
            setMeasuredDimension(widthSize, desiredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setBitmap(Bitmap bitmap){
        this.bitmap=bitmap;
        invalidate();
    }

    public void setCornerRadius(float[] cornerRadius){
        // The array is kept by reference with no invalidate, so the caller's later edits show on
        // the next draw.
        this.cornerRadii = cornerRadius;
    }
}
