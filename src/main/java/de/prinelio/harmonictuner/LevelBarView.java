/*
 * Draws a horizontal bar whose length follows db on a rangeDb scale, with an optional harmonic
 * number on the left and the value with its unit on the right. The setters store values and call
 * invalidate. onSizeChanged caches the size and fits the text, and onDraw lays everything out from
 * those cached fields.
 */
package de.prinelio.harmonictuner;

import app.util.MathUtil;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.tuner.ui.AppSettings;

import de.prinelio.harmonictuner.free.R;

/**
 * A horizontal bar for a level in dB (rangeDb below 0 dB: empty), or for a decay rate in dB/s that
 * setModeSec shows as dB/s or as the decay time in s; the harmonic's number on the left, the value on the right.
 */
public class LevelBarView extends View {
	public int width, height;

	public double rangeDb = 60.0;
	public double db = -200.0;
	public double relativeDb = 0.0;
	public int harmonic = 0;
	public boolean modeSec = false;
	public String unit = " dB";

	public int barColor = 0xffffffff, backgroundColor = 0xff000000, textColor = 0xffffffff;

	public Paint barPaint;
	public Paint textPaint;

	public LevelBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int fgColor = ContextCompat.getColor(context, AppSettings.darkMode ? R.color.fgB1 : R.color.fgA1);
		int bgColor = ContextCompat.getColor(context, AppSettings.darkMode ? R.color.bgB1 : R.color.bgA1);

		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.StyleReader);
		barColor = styledAttributes.getColor(0, fgColor);
		backgroundColor = styledAttributes.getColor(1, bgColor);
		textColor = styledAttributes.getColor(7, fgColor);
		styledAttributes.recycle();

		barPaint = new Paint();
		barPaint.setStyle(Paint.Style.FILL);
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
	}

	public void setDb(double db) {
		setDbRelative(db, 0.0);
	}

	/** @param relativeDb the level below the loudest, which fades the bar towards the background */
	public void setDbRelative(double db, double relativeDb) {
		this.db = db;
		this.relativeDb = relativeDb;
		invalidate();
	}

	public void setHarm(int harmonic) {
		this.harmonic = harmonic;
		invalidate();
	}

	public void setModeSec(boolean sec) {
		modeSec = sec;
		unit = sec ? " s" : " dB/s";
		invalidate();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		// The text is fitted into a quarter of the width, the same share onDraw reserves for the
		// value, using the widest expected value text as the sample.
		textPaint.setTextSize(MathUtil.fitTextSize(w / 4, h, textPaint, h, "-00.0 dB/s", 0.8));
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The left tenth holds the harmonic number only when harmonic is positive; otherwise the
		// bar starts at x 0.
		int labelWidth = harmonic > 0 ? width / 10 : 0;
		int valueWidth = width / 4;
		// Maps db into 0..1 across rangeDb: with rangeDb 60, -30 dB gives (-30+60)/60 = 0.5, at or
		// below -60 the bar is empty, and above 0 it is full.
		double fraction = Math.max(0.0, Math.min(1.0, (db + rangeDb) / rangeDb));
		// A harmonic 12 dB below the loudest, with rangeDb 60, is blended 12/60 = 0.2 of the way
		// towards the background.
		barPaint.setColor(MathUtil.blendColors(barColor, backgroundColor, -relativeDb / rangeDb));
		canvas.drawRect(labelWidth, height / 4, labelWidth + (float) ((width - labelWidth - valueWidth) * fraction), height * 3 / 4, barPaint);

		// Subtracting half of ascent plus descent from the middle centres the text vertically.
		float baseline = height / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
		if (harmonic > 0) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(Integer.toString(harmonic), 0, baseline, textPaint);
		}
		// Values at or below -100 print as "---"; in second mode a rate of -6 dB/s prints as
		// -60/-6 = 10.0, the time to fall 60 dB.
		String value = db <= -100.0 ? "---" : MathUtil.formatNumber(modeSec ? -60.0 / db : db, 1.0);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(value + unit, width, baseline, textPaint);
	}
}
