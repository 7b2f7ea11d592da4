/*
 * FrameLayout that scales its children's layout sizes, margins and text once, just before its
 * first measure pass, using the shared factor in UIUtils. The flag keeps later passes from scaling
 * values that are already scaled.
 */
package com.caltanix.sdk.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScaledFrameLayout extends FrameLayout {
    /**
     * True until scaling has run; despite its name it means scaling is still pending.
     */
    private boolean hasMeasuredScale = true;

    public ScaledFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public ScaledFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScaledFrameLayout(Context context,
                             AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
    }

    public void measureScale() {
        if (!hasMeasuredScale) {
            return;
        }
        UIUtils.measureScale(this);
        // Cleared after one run, so repeated onMeasure calls do not compound the factor; children
        // added later are not scaled.
        hasMeasuredScale = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scaling runs before super.onMeasure so this first pass already uses the scaled layout
        // params.
        measureScale();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
