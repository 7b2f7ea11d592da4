/*
 * Keeps one process-wide scale factor, set from the screen size against a 750×1334 reference, and
 * applies it to pixel values. setScaleFactor must run before the scaled layouts are measured, or
 * the default 1.0 leaves every value unchanged. measureScale rewrites each direct child's positive
 * sizes, margins and text size in place.
 */
package com.caltanix.sdk.utils.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class UIUtils {
    private static final int BASE_WIDTH = 750;
    private static final int BASE_HEIGHT = 1334;
    /**
     * Static and mutable, so every caller shares the value most recently set; 1.0 means no
     * scaling.
     */
    public static float mScaleFactor = 1.0f;
    public static float mTextScaleFactor = 1.0f;

    public static int getScaleViewDip2px(Context context, float dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: dip 10, density 2, factor 1.5 gives 30.5, which
        // truncates to 30.
        return (int) (dip * scale * mScaleFactor + 0.5f);
    }

    public static int getScaleViewPixels(int px) {
        // The cast truncates toward zero: 101 px at factor 1.44 gives 145.44, which becomes 145.
        return (int) (px * mScaleFactor);
    }

    public static int getScaleTextPixels(float px) {
        return (int)(px * mTextScaleFactor);
    }

    public static void measureScale(ViewGroup viewGroup) {
        // Only direct children are scaled; nested groups need their own scaled layout.
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = viewGroup.getChildAt(i);
            resetMarginLayoutParams(childView);
        }
    }

    private static void resetMarginLayoutParams(View childView) {
        // The cast requires every child's params to be MarginLayoutParams, otherwise it throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
        int oldWidth = params.width;
        int oldHeight = params.height;
        int oldMarginLeft = params.leftMargin;
        int oldMarginRight = params.rightMargin;
        int oldMarginTop = params.topMargin;
        int oldMarginBottom = params.bottomMargin;
        int oldMarginStart = params.getMarginStart();
        int oldMarginEnd = params.getMarginEnd();
        // Handle only size values (values of layout_width and
        // layout_height) and margin values!
        // This is important because it allows a child view to
        // retain the automatic or fill-parent size value.

        // The Layout Params have a ViewGroup type so retrieve
        // child margin values accordingly.
        // Fill-parent or wrap-content dimensional values are
        // negative. Therefore we process only size values
        // which are positive.

        if (oldWidth > 0) {
            // Example: a width of 200 at factor 1.44 becomes 288; MATCH_PARENT (-1) and
            // WRAP_CONTENT (-2) are skipped by the > 0 check.
            params.width = getScaleViewPixels(oldWidth);
        }

        if (oldHeight > 0) {
            params.height = getScaleViewPixels(oldHeight);
        }


        if (oldMarginLeft > 0) {
            params.leftMargin = getScaleViewPixels(oldMarginLeft);
        }


        if (oldMarginRight > 0) {
            params.rightMargin =  getScaleViewPixels(oldMarginRight);
        }

        if (oldMarginTop > 0) {
            params.topMargin = getScaleViewPixels(oldMarginTop);
        }

        if (oldMarginBottom > 0) {
            params.bottomMargin =  getScaleViewPixels(oldMarginBottom);
        }

        if (oldMarginStart > 0) {
            params.setMarginStart(getScaleViewPixels(oldMarginStart));
        }

        if (oldMarginEnd > 0) {
            params.setMarginEnd(getScaleViewPixels(oldMarginEnd));
        }

        if (childView instanceof TextView) {
            TextView textView = (TextView)childView;
            // getTextSize is already in pixels, so it is set back with COMPLEX_UNIT_PX to avoid
            // applying density a second time.
            float textSize = textView.getTextSize();
            if (textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaleTextPixels(textSize));
            }
        }
    }

    public static void setScaleFactor(Context context) {
        if (context == null) {
            return;
        }
        float scaleW, scaleH;
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int screenWidth = displayMetrics.widthPixels;
        final int screenHeight = displayMetrics.heightPixels;

        // The shorter screen side is always compared with 750 and the longer side with 1334, so
        // rotation does not change the factor.
        if (screenWidth < screenHeight) {
            scaleW = screenWidth / (float) BASE_WIDTH;
            scaleH = screenHeight / (float) BASE_HEIGHT;
        } else {
            // Example: at 1920×1080, scaleW = 1920/1334 ≈ 1.439 and scaleH = 1080/750 = 1.44.
            scaleW = screenWidth / (float) BASE_HEIGHT;
            scaleH = screenHeight / (float) BASE_WIDTH;
        }

        // Taking the smaller ratio keeps the scaled design within both screen dimensions; text
        // uses the same factor.
        mTextScaleFactor = mScaleFactor = Math.min(scaleW, scaleH);
    }
}
