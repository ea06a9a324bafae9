/*
 * Draws three numeric readouts across one line: the measured frequency in Hz on the left, the
 * cents offset in the middle and the harmonic cents at the right edge. Callers set frequency,
 * centsOff and harmonicCents directly; onDraw is the only place that reads them, so a change
 * appears after the next redraw. onSizeChanged sizes the text from sample strings and stores the
 * offsets onDraw uses to place it. A value of exactly 0 hides the Hz and c/h readouts, while the
 * cents readout is always drawn.
 */
package de.prinelio.harmonictuner;

import app.util.MathUtil;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.text.StringUtil;
import app.tuner.ui.AppSettings;

import de.prinelio.harmonictuner.free.R;

public class DetuneBarViewText extends View {

	public double frequency = 0;
	public double centsOff = 0;
	public double harmonicCents = 0;

	public int textColor = Color.WHITE;

	public Paint hzPaint;

	public Paint harmonicPaint;

	public Paint centsPaint;

	public int hzX;

	public int viewWidth;
	public int viewHeight;

	public int hzBaseline;

	public int centsCenterX;

	public int centsBaseline;

	public DetuneBarViewText(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// get colors for current theme/nightmode
		int iapr, fgcs, bg1, hl1, hl2;
		if (AppSettings.darkMode) {
			// dark theme
			iapr = ContextCompat.getColor(context, R.color.iaB1);
			fgcs = ContextCompat.getColor(context, R.color.fgB1);
			bg1 = ContextCompat.getColor(context, R.color.bgB1);
			ContextCompat.getColor(context, R.color.bgB2);
			hl1 = ContextCompat.getColor(context, R.color.hlB1);
			hl2 = ContextCompat.getColor(context, R.color.hlB2);
			ContextCompat.getColor(context, R.color.hlB3);
		} else {
			// light theme
			iapr = ContextCompat.getColor(context, R.color.iaA1);
			fgcs = ContextCompat.getColor(context, R.color.fgA1);
			ContextCompat.getColor(context, R.color.fgA3);
			bg1 = ContextCompat.getColor(context, R.color.bgA1);
			ContextCompat.getColor(context, R.color.bgA2);
			hl1 = ContextCompat.getColor(context, R.color.hlA1);
			hl2 = ContextCompat.getColor(context, R.color.hlA2);
			ContextCompat.getColor(context, R.color.hlA3);
		}
		TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.StyleReader);
		ta.getColor(0, fgcs);
		ta.getColor(3, iapr);
		int flFgColor = ta.getColor(7, fgcs);
		ta.getColor(8, iapr);
		ta.getColor(1, bg1);
		ta.getColor(2, hl1);
		ta.getColor(2, hl2);
		ta.getBoolean(6, true);
		ta.getBoolean(5, false);
		ta.getInteger(4, 1);

		ta.recycle();

		// Of the styled colors, only this one is used, and it colors all three paints.
		textColor = flFgColor;

		hzPaint = new Paint();
		hzPaint.setColor(textColor);
		hzPaint.setAntiAlias(true);
		hzPaint.setStyle(Paint.Style.FILL);
		hzPaint.setTextAlign(Paint.Align.RIGHT);
		
		// The copies inherit right alignment, so every x passed to drawText is the right end of
		// the text.
		harmonicPaint = new Paint(hzPaint);
		
		centsPaint = new Paint(hzPaint);
	}

	@Override
	public void onDraw(Canvas canvas) {

		// A frequency of exactly 0 draws no Hz readout at all.
		if (frequency != 0.0) {
			double magnitude = 1.0;
			StringBuilder hzSb = new StringBuilder();
			canvas.drawText(StringUtil.appendFormattedToString(frequency, magnitude, hzSb, " Hz"), hzX, viewHeight/2 - hzBaseline, hzPaint);
		}
		
		StringBuilder centsSb = new StringBuilder();
		// Right-aligned at viewWidth/2 plus half the sample width, so text as wide as "-00.0 c" is
		// centered; subtracting the stored center offset centers it vertically.
		canvas.drawText( StringUtil.appendFormattedToString(centsOff, 1.0, centsSb, " c"), viewWidth/2 + centsCenterX, viewHeight/2 - centsBaseline, centsPaint);

		if( harmonicCents != 0.0 ) {
			double magnitude = 1.0;
			StringBuilder hzSb = new StringBuilder();
			// The harmonic readout ends at the right edge and shares the Hz baseline, since both
			// use the same text size.
			canvas.drawText(StringUtil.appendFormattedToString(harmonicCents, magnitude, hzSb, " c/h"), viewWidth, viewHeight/2 - hzBaseline, harmonicPaint);
		}
	}

	@Override
	public void onSizeChanged(int newWidth, int h, int oldWidth, int oh) {

		viewWidth = newWidth;
		viewHeight = h;

		Rect rect = new Rect();

		// The cents size is fitted to a third of the width, using "-00.0 c" as the widest expected
		// text.
		int centsTextSize = MathUtil.fitTextSize(viewWidth / 3,
				viewHeight, centsPaint, h, "-00.0 c", 0.9);
		centsPaint.setTextSize(centsTextSize);
		String centsText = "-00.0 c";
		centsPaint.getTextBounds(centsText, 0, centsText.length(), rect);
		// exactCenterX of the sample bounds is about half its width, which onDraw adds to the view
		// center.
		centsCenterX = (int) rect.exactCenterX();
		centsBaseline = (int) rect.exactCenterY();
		
		
		int hzTextSize = MathUtil.fitTextSize(viewWidth / 3,
				viewHeight, hzPaint, (int) (.65 * (double) centsTextSize), "0000.0 Hz", 0.9);
		hzPaint.setTextSize(hzTextSize);
		harmonicPaint.setTextSize(hzTextSize);
		String hzText = "0000.0 Hz";
		hzPaint.getTextBounds(hzText, 0, hzText.length(), rect);
		hzBaseline = (int) rect.exactCenterY();
		// hzX is the width of "0000.0 Hz", so a right-aligned four-digit frequency starts near the
		// left edge.
		hzX = rect.width();
		
	}

}
