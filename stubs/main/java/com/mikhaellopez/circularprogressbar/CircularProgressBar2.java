/*
 * Stand-in for the render progress ring of the CircularProgressBar library, which the served
 * 1.1.1 lacks: the same ring and progress as CircularProgressBar, without the record mark.
 */
package com.mikhaellopez.circularprogressbar;

import android.content.Context;
import android.util.AttributeSet;

public class CircularProgressBar2 extends CircularProgressBar {

    public CircularProgressBar2(Context context, AttributeSet attrs) {
        super(context, attrs, null);
    }
}
