package com.valtedor.valtedor.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring chart for a calendar day cell: the coloured arc covers value/max of a light full ring
 * (at most the whole ring), with an optional white inner disc and an optional percent label.
 */
public class CircleDisplay extends View {

    private boolean mDrawText = true;
    private boolean mDrawInnerCircle = true;
    private float mValue;
    private float mMax = 1f;
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public CircleDisplay(Context context) {
        this(context, null);
    }

    public CircleDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setColor(Color.DKGRAY);
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setColor(Color.parseColor("#E0E0E0"));
        mInnerPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDrawText(boolean drawText) {
        mDrawText = drawText;
        invalidate();
    }

    public void setDrawInnerCircle(boolean drawInnerCircle) {
        mDrawInnerCircle = drawInnerCircle;
        invalidate();
    }

    public void setColor(int color) {
        mArcPaint.setColor(color);
        invalidate();
    }

    /**
     * The ring has no touch input of its own; when disabled, taps go to the views below it.
     */
    public void setTouchEnabled(boolean enabled) {
        setClickable(enabled);
    }

    /**
     * Shows value out of max. The ring is drawn at once, animated or not.
     */
    public void showValue(float value, float max, boolean animated) {
        mValue = value;
        mMax = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the smaller side of the area inside the padding.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0)
            return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The stroke is 12% of the size, and the radius sits at the middle of the stroke so its
        // outer edge touches the square. With size 100: stroke 12, radius 44, outer edge 50.
        float stroke = size * 0.12f;
        float radius = (size - stroke) / 2f;
        mArcPaint.setStrokeWidth(stroke);
        mBackPaint.setStrokeWidth(stroke);
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // A max of zero or less gives 0 rather than dividing by it.
        float fraction = mMax > 0 ? mValue / mMax : 0;
        canvas.drawCircle(cx, cy, radius, mBackPaint);
        // Starts at 12 o'clock and runs clockwise. The fraction is clamped to 0..1, so 0.25 gives
        // 90 degrees.
        canvas.drawArc(mOval, -90, 360 * Math.max(0, Math.min(fraction, 1f)), false, mArcPaint);
        if (mDrawInnerCircle)
            canvas.drawCircle(cx, cy, radius - stroke / 2f, mInnerPaint);
        if (mDrawText) {
            mTextPaint.setTextSize(size * 0.25f);
            // ascent is negative, so this centres the text vertically on cy.
            float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            // The label is not clamped: 3 of 2 shows "150%".
            canvas.drawText(Math.round(fraction * 100) + "%", cx, baseline, mTextPaint);
        }
    }
}
