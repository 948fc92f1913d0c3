// Stand-in for the kofigyan StateProgressBar view (not served here): a row of step circles, the
// steps up to the current one filled, each with its number.
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StateProgressBar extends View {

    public enum StateNumber {
        /**
         * Ends at FOUR, while the library's enum also has FIVE.
         */
        ONE(1), TWO(2), THREE(3), FOUR(4);

        private final int value;

        StateNumber(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private StateNumber current = StateNumber.ONE;

    public StateProgressBar(Context context) {
        this(context, null);
    }

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (32 * getResources().getDisplayMetrics().density));
    }

    public void setCurrentStateNumber(StateNumber stateNumber) {
        current = stateNumber;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Always four steps here; the library takes the count from setMaxStateNumber.
        int steps = StateNumber.values().length;
        float slot = getWidth() / (float) steps;
        float radius = Math.min(slot, getHeight()) * 0.35f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius);
        for (int i = 1; i <= steps; i++) {
            float cx = slot * (i - 0.5f);
            float cy = getHeight() / 2f;
            paint.setColor(i <= current.getValue() ? Color.rgb(12, 79, 220) : Color.LTGRAY);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(i), cx, cy + radius / 3, paint);
        }
    }
}
