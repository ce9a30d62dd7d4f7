/*
 * Draws a horizontal progress bar. A dark grey rounded track fills the view, then the fill colour
 * is drawn over the same rectangle cut to the progress share of the width. Each setter stores its
 * value and invalidates, so the next draw shows it.
 */
package com.prinetro.fire233.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prinetro.fire233.R;

/**
 * A bar with rounded ends: a grey track filled in yellow to progress / max.
 */
public class RoundCornerProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final int mFillColor;
    private float mProgress;
    private float mMax = 100f;

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFillColor = context.getResources().getColor(R.color.yellow);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setMax(float max) {
        mMax = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height makes both ends semicircles.
        float radius = getHeight() / 2f;
        mRect.set(0, 0, getWidth(), getHeight());
        mPaint.setColor(Color.DKGRAY);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // The ratio is clamped to 0..1. On a 200-pixel view with max 100, progress 25 fills 50
        // pixels and progress 150 fills all 200.
        mRect.right = getWidth() * Math.max(0f, Math.min(1f, mProgress / mMax));
        mPaint.setColor(mFillColor);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
    }
}
