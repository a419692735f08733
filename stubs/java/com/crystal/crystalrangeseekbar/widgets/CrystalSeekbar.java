// Stand-in for the CrystalRangeSeekbar library: a one-thumb bar set by touch that reports its value.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final int minValue, maxValue;
    private int value;
    private OnSeekbarChangeListener listener;

    /** The range comes from android:min and android:max in the layout (0..100 when absent); the thumb starts at min. */
    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 12 * getResources().getDisplayMetrics().density;
        // The library's CrystalSeekbar reads its own min_value and max_value attributes instead. A
        // layout that sets only those gets 0..100 here.
        minValue = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        maxValue = Math.max(minValue, attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100));
        value = minValue;
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float width = right() - left();
        float fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (event.getX() - left()) / width));
        int touched = minValue + Math.round(fraction * (maxValue - minValue));
        if (touched != value) {
            value = touched;
            invalidate();
            if (listener != null) {
                listener.valueChanged(value);
            }
        }
        return true;
    }

    private float left() {
        return getPaddingLeft() + radius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - radius;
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
        float x = maxValue == minValue ? left() : left() + (right() - left()) * (value - minValue) / (maxValue - minValue);
        paint.setStrokeWidth(radius / 3);
        paint.setColor(0xFFCCCCCC);
        canvas.drawLine(left(), y, right(), y, paint);
        paint.setColor(0xFF3F51B5);
        canvas.drawLine(left(), y, x, y, paint);
        canvas.drawCircle(x, y, radius, paint);
    }
}
