/*
 * Stand-in for the CircularProgressBar library (com.mikhaellopez:circularprogressbar): the
 * served 1.1.1 has neither resetProgress nor CircularProgressBar2. Only the members the app
 * calls: a ring, its progress over 0..100, and a record mark with a word in the middle.
 */
package com.mikhaellopez.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final String label;
    private float progress;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, "REC");
    }

    CircularProgressBar(Context context, AttributeSet attrs, String label) {
        super(context, attrs);
        this.label = label;
        // The ring width (4 dp) and all colours and the text size are fixed here, and attrs only
        // goes to View, whereas the library reads its stroke widths and colours from the layout's
        // XML attributes.
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(Color.argb(128, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(Color.rgb(0x00, 0xC6, 0xAC));
        markPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress < 0 ? 0 : (progress > 100 ? 100 : progress);
        invalidate();
    }

    public void resetProgress() {
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(oval, ringPaint);
        canvas.drawArc(oval, -90, 360 * progress / 100, false, progressPaint);
        if (label != null) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 3f, markPaint);
            canvas.drawText(label, getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
