// Stand-in for the material RangeBar library: a two-pin bar over integer ticks, set by touch, that reports its pins.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final int tickStart, tickCount;
    private int leftIndex, rightIndex;
    private boolean draggingRight;
    private OnRangeBarChangeListener listener;

    /** Ticks run from android:min to android:max in the layout (0..100 when absent), step 1; the pins start at both ends. */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 12 * getResources().getDisplayMetrics().density;
        // The library's RangeBar reads its own tickStart, tickEnd and tickInterval attributes
        // instead of android:min and android:max. A layout that sets only those gets this stub's
        // 0..100 ticks in steps of 1.
        tickStart = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        int tickEnd = Math.max(tickStart, attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100));
        tickCount = tickEnd - tickStart + 1;
        leftIndex = 0;
        rightIndex = tickCount - 1;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private void setPins(int left, int right) {
        if (left == leftIndex && right == rightIndex) {
            return;
        }
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, left, right,
                    String.valueOf(tickStart + left), String.valueOf(tickStart + right));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = indexAt(event.getX());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The pin nearer the touch is dragged.
            draggingRight = index > rightIndex || (index >= leftIndex && index - leftIndex > rightIndex - index);
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (draggingRight) {
            setPins(leftIndex, Math.max(index, leftIndex));
        } else {
            setPins(Math.min(index, rightIndex), rightIndex);
        }
        return true;
    }

    private float left() {
        return getPaddingLeft() + radius;
    }

    private float right() {
        return getWidth() - getPaddingRight() - radius;
    }

    private int indexAt(float x) {
        float width = right() - left();
        float fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - left()) / width));
        return Math.round(fraction * (tickCount - 1));
    }

    private float xOf(int index) {
        return tickCount == 1 ? left() : left() + (right() - left()) * index / (tickCount - 1);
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
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        canvas.drawCircle(xOf(leftIndex), y, radius, paint);
        canvas.drawCircle(xOf(rightIndex), y, radius, paint);
    }
}
