// Stand-in for the CrystalRangeSeekbar library: a two-thumb range bar set by touch that reports its range.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final int minValue, maxValue;
    private int selectedMin, selectedMax;
    private boolean draggingMax;
    private OnRangeSeekbarChangeListener listener;

    /** The range comes from android:min and android:max in the layout (0..100 when absent); all of it starts selected. */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 12 * getResources().getDisplayMetrics().density;
        // The library's CrystalRangeSeekbar takes its range from its own min_value and max_value
        // attributes, not android:min and android:max. A layout that sets only those gets 0..100
        // from this stub.
        minValue = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        maxValue = Math.max(minValue, attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100));
        selectedMin = minValue;
        selectedMax = maxValue;
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
    }

    private void select(int min, int max) {
        if (min == selectedMin && max == selectedMax) {
            return;
        }
        selectedMin = min;
        selectedMax = max;
        invalidate();
        if (listener != null) {
            listener.valueChanged(min, max);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = valueAt(event.getX());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The thumb nearer the touch is dragged.
            draggingMax = value > selectedMax || (value >= selectedMin && value - selectedMin > selectedMax - value);
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (draggingMax) {
            select(selectedMin, Math.max(value, selectedMin));
        } else {
            select(Math.min(value, selectedMax), selectedMax);
        }
        return true;
    }

    private float left() {
        return getPaddingLeft() + radius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - radius;
    }

    private int valueAt(float x) {
        float width = right() - left();
        float fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - left()) / width));
        return minValue + Math.round(fraction * (maxValue - minValue));
    }

    private float xOf(int value) {
        return maxValue == minValue ? left() : left() + (right() - left()) * (value - minValue) / (maxValue - minValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(radius / 3);
        paint.setColor(0xFFCCCCCC);
        canvas.drawLine(left(), y, right(), y, paint);
        paint.setColor(0xFF3F51B5);
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint);
        canvas.drawCircle(xOf(selectedMin), y, radius, paint);
        canvas.drawCircle(xOf(selectedMax), y, radius, paint);
    }
}
