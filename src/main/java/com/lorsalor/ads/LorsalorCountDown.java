/*
 * Full-size overlay that shows a localized "ignore ad" countdown. A CountDownTimer started in the
 * constructor refreshes the text every half second and, at zero, hides it and calls the activity's
 * onCountDownFinish. With rotate set, the text is drawn turned a quarter turn by an inner TextView
 * subclass that swaps its measured width and height.
 */
package com.lorsalor.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LorsalorCountDown extends LinearLayout {

    LorsalorAdActivity callback;
    CountDownTimer timer;


    public LorsalorCountDown ( Context context, LorsalorLocales locales, int seconds, boolean rotate ) {

        super(context);

        final TextView ignoreTxt;

        if (rotate) {
            ignoreTxt = new VerticalTextView(context);
        } else {
            ignoreTxt = new TextView(context);
        }

        ignoreTxt.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        );
        ignoreTxt.setTextColor(Color.WHITE);
        ignoreTxt.setGravity(Gravity.CENTER);
        // locales.ignoreAd is used as a format string taking an int and a unit word; this first
        // text always uses the singular locales.sec.
        ignoreTxt.setText(String.format(locales.ignoreAd, seconds, locales.sec));
        // Black with alpha 0x99 (153 of 255), so the ad behind shows through at about 40%.
        ignoreTxt.setBackgroundColor(0x99000000);

        addView(ignoreTxt);

        // Total time is seconds * 1000 ms, with a tick every 500 ms.
        timer = new CountDownTimer(seconds * 1000, 500) {

            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 2,700 ms shows 2 and the last ticks can show 0;
                // any value above 1 uses locales.secs, and 1 or 0 uses locales.sec.
                int secondsLeft = (int) (millisUntilFinished / 1000);

                ignoreTxt.setText(String.format(locales.ignoreAd, secondsLeft, (secondsLeft > 1) ? locales.secs : locales.sec));
            }

            public void onFinish() {

                ignoreTxt.setVisibility(View.GONE);
                // setCallback must be called before the countdown ends, because callback is used
                // here without a null check.
                callback.onCountDownFinish();

            }

        }.start();

    }

    public void setCallback( final LorsalorAdActivity callback ) {


        this.callback = callback;


    }

    private class VerticalTextView extends TextView {
        final boolean topDown;

        /**
         * Runs before the outer constructor calls setGravity(CENTER), so topDown is decided from
         * the TextView's default gravity.
         */
        public VerticalTextView(Context context) {
            super(context);
            final int gravity = getGravity();
            // Bottom-aligned gravity is flipped to top, and the text is then drawn reading
            // bottom-up; every other gravity reads top-down.
            if (Gravity.isVertical(gravity)
                    && (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                setGravity((gravity&Gravity.HORIZONTAL_GRAVITY_MASK)
                        | Gravity.TOP);
                topDown = false;
            } else
                topDown = true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures with the width and height specs swapped and then swaps the result, so the
            // view takes up the rotated text's bounds.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();

            canvas.save();

            // Top-down shifts right by the width and turns 90° clockwise; otherwise it shifts down
            // by the height and turns 90° counter-clockwise.
            if (topDown) {
                canvas.translate(getWidth(), 0);
                canvas.rotate(90);
            } else {
                canvas.translate(0, getHeight());
                canvas.rotate(-90);
            }

            // The text layout draws without padding, so the padding offsets are applied by hand
            // before drawing it.
            canvas.translate(getCompoundPaddingLeft(),
                    getExtendedPaddingTop());

            getLayout().draw(canvas);
            canvas.restore();
        }

    }

}
