/*
 * Draws a round progress indicator: a full background disc, a foreground pie wedge that grows
 * clockwise from the top, and the percentage text centred over both. setProgress updates the wedge
 * angle and stored number, then invalidates; onDraw uses the size that onMeasure records as the
 * bounds for both shapes.
 */
package com.lorsalor.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

/**
 * Simple progress view - content is filled pie arc and number inside
 * 
 */
public class LorsalorProgress extends View {

  ShapeDrawable bg, fg;
  MyArcShape progress;
  int progressPercent;
  /**
   * Fallback size until onMeasure has run.
   */
  int width = 20, height = 20;
  int bgColor, fgColor;
  Paint textPaint;
  
  private class MyArcShape extends RectShape {
    float start, sweep;
    public MyArcShape(float start, float sweep) {
      this.start = start;
      this.sweep = sweep;
    }
    public void draw(Canvas canvas, Paint paint) {
      // useCenter true closes the arc through the centre, giving a filled wedge rather than a ring
      // segment.
      canvas.drawArc(rect(), start, sweep, true, paint);
    }
    public void set(float start, float sweep) {
      this.start = start;
      this.sweep = sweep;
    }
  }

  public LorsalorProgress(Context context, int bgColor, int fgColor) {
    super(context);
    this.bgColor = bgColor;
    this.fgColor = fgColor;
    bg = new ShapeDrawable(new ArcShape(0f, 360f));
    bg.getPaint().setColor(bgColor);
    progress = new  MyArcShape(-90f, 0f);
    fg = new ShapeDrawable(progress);
    fg.getPaint().setColor(fgColor);
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTextSize(12);
    textPaint.setColor(0xFFFFFFFF);
    textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
  }

  public void setProgress(int percents) {
    // 3.6 degrees per percent, starting at -90 (twelve o'clock). The int cast truncates, so 33
    // gives 118.8, which becomes 118.
    progress.set(-90f, (int) (3.6 * percents));
    progressPercent = percents;
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    bg.setBounds(0, 0, width, height);
    fg.setBounds(0, 0, width, height);
    // The background is drawn first so the wedge and the text paint over it.
    bg.draw(canvas);
    fg.draw(canvas);

    String text = String.valueOf(progressPercent) + "%";
    float textWidth = textPaint.measureText(text);
    // The baseline sits 3 pixels below the vertical middle, roughly centring the 12-size text.
    canvas.drawText(text, (width - textWidth) / 2, height / 2 + 3, textPaint);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    width = getMeasuredWidth();
    height = getMeasuredHeight();
    setMeasuredDimension(width,  height);
  }

  
}
