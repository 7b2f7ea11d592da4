/*
 * Plays an animated GIF, decoded from a file with android.graphics.Movie, inside a custom view.
 * setGif has to load the movie before the view is measured, because onMeasure reads its size with
 * no null check. Each onDraw picks a frame from the wall clock and hands the canvas, corner radii
 * and size to InAppDrawUtils for clipping. It then scales the frame with applyScale and draws it,
 * hands the stroke paint to InAppDrawUtils for the border, and posts another invalidation so that
 * drawing repeats every animation frame.
 */
package com.helpshift.proactive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

    public enum ScaleType {
        CENTER_CROP, FIT_CENTER, FIT_XY
    }

    private final String tag = "GifView";
    private Paint strokePaint;
    private Movie movie;
    private float[] cornerRadii = new float[]{0,0 ,0,0, 0,0, 0,0};
    /**
     * This stays 0, so the elapsed time in onDraw is the plain wall-clock time and the frame shown
     * depends only on the clock.
     */
    private long startTime = 0;
    private float zoomX = 1;
    private float zoomY = 1;

    private ScaleType scaleType = ScaleType.CENTER_CROP;
    private float aspectRatio = 1;

    public GifView(Context context) {
        super(context);
    }

    private void applyScale(Canvas canvas, float w, float h, float srcW, float srcH) {
        // The transform maps the source size onto the view size. For a 300x200 view and a 100x100
        // movie, FIT_CENTER scales by min(3,2)=2 and shifts dx=50, dy=0. CENTER_CROP scales by
        // max(3,2)=3 and shifts dx=0, dy=-50, cropping the top and bottom. A zero or negative size
        // leaves the canvas untouched.
        if (srcW <= 0 || srcH <= 0 || w <= 0 || h <= 0) return;
        float scaleX = w / srcW;
        float scaleY = h / srcH;

        switch (scaleType) {
            case FIT_XY:
                // stretch to fill
                canvas.save();
                canvas.translate(0, 0);
                canvas.scale(scaleX, scaleY);
                return;
            case FIT_CENTER: {
                float scale = Math.min(scaleX, scaleY);
                float dx = (w - srcW * scale) / 2f;
                float dy = (h - srcH * scale) / 2f;
                canvas.translate(dx, dy);
                canvas.scale(scale, scale);
                return;
            }
            case CENTER_CROP: {
                float scale = Math.max(scaleX, scaleY);
                float dx = (w - srcW * scale) / 2f;
                float dy = (h - srcH * scale) / 2f;
                canvas.translate(dx, dy);
                canvas.scale(scale, scale);
                return;
            }
            default:
                // fallback: no offset, no scaling
                canvas.translate(0, 0);
                canvas.scale(1, 1);
                return;
        }
    }

    public void setStroke(int strokeWidth, String strokeColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. Until
        // this runs, strokePaint is null when onDraw passes it to drawBorder.
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.parseColor(strokeColor));
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.viewOnTouch("com.helpshift", this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (movie == null) return;

            float cw = getWidth();
            float ch = getHeight();
            float vw = movie.width();
            float vh = movie.height();

            long now = System.currentTimeMillis();
            int dur = movie.duration(); // may be 0
            // The position loops over max(duration, 1000) ms, so a zero duration falls back to a
            // one-second cycle instead of a modulo by zero. With duration 2500 and 7300 ms
            // elapsed, the frame at 2300 ms is shown.
            int progress = (int) ((now - startTime) % Math.max(dur, 1000));

            int saveCount = canvas.save();

            // Clipping is set up before any scaling, so the rounded corners follow the view bounds
            // rather than the scaled movie.
            com.helpshift.proactive.InAppDrawUtils.clipRoundRect(canvas, cornerRadii, cw, ch);

            // This inner save keeps the movie transform apart, so that after the restore the
            // border is drawn in unscaled view coordinates.
            int scaleCount = canvas.save();
            applyScale(canvas, cw, ch, vw, vh);
            movie.setTime(progress);
            movie.draw(canvas, 0, 0);
            canvas.restoreToCount(scaleCount);

            com.helpshift.proactive.InAppDrawUtils.drawBorder(canvas, strokePaint, cw, ch, 0);

            canvas.restoreToCount(saveCount);
            // Loop the animation
            postInvalidateOnAnimation();
        }catch (Exception e){
            // Any exception is logged and swallowed, and the postInvalidateOnAnimation call is
            // then skipped, so the animation stops until something else invalidates the view.
            logger.Logger.log(tag,"Error in drawing canvas in GifView",e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int intrinsicWidth = movie.width();
        int intrinsicHeight = movie.height();
        float aspectRatio = this.aspectRatio; // Desired aspect ratio

        // Get MeasureSpec modes and sizes
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // When the width is bounded, the height comes from the aspect ratio. For example, a width
        // of 300 with ratio 1.5 gives a height of 200. AT_MOST is treated the same as EXACTLY.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            // Width is exact or at most, use that as base
            width = widthSize;
            height = (int) (width / aspectRatio);
        } else if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            // Height is exact or at most, use it and keep the intrinsic width
            height = heightSize;
            // In this branch aspectRatio is ignored, and the width is the movie's own width.
            width = intrinsicWidth;
        } else {
            // Both are unspecified, just use intrinsic size
            width = intrinsicWidth;
            height = intrinsicHeight;
        }

        setMeasuredDimension(width, height);
    }



    public void setAspectRatio(float aspectRatio) {
        // Neither this setter nor setCornerRadius requests a layout or redraw, so the new value
        // applies at the next measure or draw.
        this.aspectRatio = aspectRatio;
    }

    public void setCornerRadius(float[] cornerRadius){
        this.cornerRadii = cornerRadius;
    }

    public void setGif(File file) throws FileNotFoundException {
        // A FileNotFoundException from opening the file reaches the caller before any decoding
        // happens.
        InputStream inputStream = new FileInputStream(file);
        try {
            // Movie.decodeStream returns null for data it cannot decode, in which case onDraw
            // draws nothing. The stream is closed whether or not decoding throws.
            this.movie = Movie.decodeStream(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.Logger.log(tag, "Error closing gif stream in GifView", e);
            }
        }
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }
}
