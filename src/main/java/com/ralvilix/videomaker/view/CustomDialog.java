/*
 * Builder collects a title, a message and three optional button slots, and create makes a
 * title-less CustomDialog filled with the view tree from buildContent. The slots are fixed
 * indices, 0 positive, 1 neutral and 2 negative, shared by buttonTexts, listeners, BUTTON_IDS and
 * WHICH, so each button gets a matching id and which code. buildContent is protected so that a
 * subclass builder can add views to the layout before setting it.
 */
package com.ralvilix.videomaker.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvilix.videomaker.util.PixelUtil;

/**
 * The app's notice and question dialog: an optional title, a message and up to three buttons.
 */
public class CustomDialog extends Dialog {

    protected CustomDialog(Context context) {
        super(context);
        // This must come before setContentView, which create calls, because window features are
        // fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        /**
         * Platform ids for the positive, neutral and negative buttons in slot order, the same ids
         * AlertDialog uses.
         */
        private static final int[] BUTTON_IDS = {android.R.id.button1, android.R.id.button3, android.R.id.button2};
        /**
         * The which value handed to a listener for each slot.
         */
        private static final int[] WHICH = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};

        protected final Context context;
        private String title;
        private String message;
        private final String[] buttonTexts = new String[3];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            return setButton(0, text, listener);
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            return setButton(1, text, listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            return setButton(2, text, listener);
        }

        /**
         * Calling a setter again for the same slot replaces both its text and its listener.
         */
        private Builder setButton(int index, String text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            listeners[index] = listener;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            // The dialog is passed in so that the button handlers receive and dismiss this very
            // dialog.
            dialog.setContentView(buildContent(dialog));
            return dialog;
        }

        /**
         * Lays out the title (none when null), the message and each button whose text is not
         * empty; a button without a listener closes the dialog.
         */
        protected LinearLayout buildContent(final Dialog dialog) {
            // Base spacing of 20 dp, for example 40 px at density 2; the root uses it on three
            // sides and half of it, 20 px, at the bottom, and the message uses the half above and
            // below.
            int padding = PixelUtil.dip2px(context, 20);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            root.setPadding(padding, padding, padding, padding / 2);

            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextColor(Color.BLACK);
                titleView.setTextSize(18);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                root.addView(titleView);
            }
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextColor(Color.DKGRAY);
            messageView.setTextSize(16);
            messageView.setPadding(0, padding / 2, 0, padding / 2);
            root.addView(messageView);

            LinearLayout buttons = new LinearLayout(context);
            // Buttons line up left to right in slot order and are pushed to the end edge.
            buttons.setGravity(Gravity.END);
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] == null || buttonTexts[i].isEmpty()) {
                    continue;
                }
                // Copied into finals so that each click handler keeps its own slot's values.
                final int which = WHICH[i];
                final DialogInterface.OnClickListener listener = listeners[i];
                Button button = new Button(context);
                button.setId(BUTTON_IDS[i]);
                button.setText(buttonTexts[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A button that has a listener does not dismiss the dialog by itself; the
                        // listener must call dismiss if the dialog should close.
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                buttons.addView(button);
            }
            root.addView(buttons);
            return root;
        }
    }
}
