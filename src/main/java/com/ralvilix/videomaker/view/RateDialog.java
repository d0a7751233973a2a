/*
 * create builds the same content as CustomDialog through buildContent and then puts a row of stars
 * in front of it, inside a RateDialog instance.
 */
package com.ralvilix.videomaker.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The rate prompt: a CustomDialog headed by a row of five stars.
 */
public class RateDialog extends CustomDialog {

    protected RateDialog(Context context) {
        super(context);
    }

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public RateDialog create() {
            RateDialog dialog = new RateDialog(context);
            LinearLayout content = buildContent(dialog);
            TextView stars = new TextView(context);
            stars.setText("\u2605\u2605\u2605\u2605\u2605");
            stars.setTextColor(Color.rgb(0xFF, 0xA0, 0x00));
            stars.setTextSize(28);
            stars.setGravity(Gravity.CENTER);
            // Index 0 places the stars above the title, or above the message when there is no
            // title.
            content.addView(stars, 0);
            dialog.setContentView(content);
            return dialog;
        }
    }
}
