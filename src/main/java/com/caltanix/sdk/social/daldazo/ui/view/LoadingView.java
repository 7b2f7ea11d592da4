/*
 * Image view that spins while it is attached to a window. A single ObjectAnimator is built in the
 * constructor, is started when the view is attached and is cancelled when it is detached.
 */
package com.caltanix.sdk.social.daldazo.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class LoadingView extends AppCompatImageView {
    private ObjectAnimator animator;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    /**
     * One 0 to 360 degree turn takes 2000 ms, with a linear interpolator and infinite repeat, so
     * the view turns at a steady 180 degrees per second with no pause between turns.
     */
    private void initAnimator() {
        animator = ObjectAnimator.ofFloat(this, "rotation", 0.0f, 360.0f);
        animator.setDuration(2000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    public void startSpinning() {
        // The isRunning check stops a second start call from restarting the turn at 0 degrees.
        if (animator != null && !animator.isRunning()) {
            animator.start();
        }
    }

    public void stopSpinning() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startSpinning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopSpinning();
    }
}
