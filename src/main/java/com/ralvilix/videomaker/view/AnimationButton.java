/*
 * performClick drives everything: the superclass dispatches to the click listener, then a scale
 * animation starts whose end callback forwards to the single stored listener, which may be null.
 */
package com.ralvilix.videomaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * A button that, when clicked, runs its click listener and then a short press animation; the
 * animation-complete listener is told when that animation ends.
 */
public class AnimationButton extends TextView {

    public interface AnimationListener {
        void onAnimationComplete();
    }

    private AnimationListener fAnimationListener;

    public AnimationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the view take touches, so a tap reaches performClick.
        setClickable(true);
    }

    public void setOnAnimationCompleteListener(AnimationListener listener) {
        fAnimationListener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // Scales to 80% around the view's center; 150 ms with one reverse repeat gives 300 ms in
        // all, shrinking and then growing back.
        ScaleAnimation animation = new ScaleAnimation(1f, 0.8f, 1f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(150);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // End fires once, after the reverse half, so the listener hears about the full 300
                // ms.
                if (fAnimationListener != null) {
                    fAnimationListener.onAnimationComplete();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);
        // Returns whether a click listener ran, as the superclass reports.
        return handled;
    }
}
