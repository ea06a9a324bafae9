/*
 * Draws the twelve note labels of an octave in one row, each centred in one twelfth of the width,
 * with blanks where the sharps fall. onSizeChanged fits the text size to a column and works out
 * the horizontal and vertical offsets; onDraw only reads those values, so it relies on a size
 * having been set.
 */
package de.prinelio.harmonictuner;

import app.util.MathUtil;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.tuner.ui.AppSettings;

import de.prinelio.harmonictuner.free.R;

public class NoteHistogramViewText extends View {
	
	public int 
		width 
		, height
		;
	
	/**
	 * baselineOffset and xOffset are computed in onSizeChanged.
	 */
	public int	textColor = 0xffffffff
		, baselineOffset
		, xOffset
		;
	
	public Paint paint;
	
	public NoteHistogramViewText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int iaColor
		,	fgColor
		,	fgFadeColor
		,	bgColor
		,	bgFadeColor
		, htColor
		,	htAltColor
		,	htFadeColor
		, lblColor
		,	lblFadeColor
		;
		
		if(AppSettings.darkMode) {
			iaColor = ContextCompat.getColor(context, R.color.iaB1);
			fgColor = ContextCompat.getColor(context, R.color.fgB1);
			bgColor = ContextCompat.getColor(context, R.color.bgB1);
			bgFadeColor = ContextCompat.getColor(context, R.color.bgB2);
			htColor = ContextCompat.getColor(context, R.color.hlB1);
			htAltColor = ContextCompat.getColor(context, R.color.hlB2);
			htFadeColor = ContextCompat.getColor(context, R.color.hlB3);
		}else{
			iaColor = ContextCompat.getColor(context, R.color.iaA1);
			fgColor = ContextCompat.getColor(context, R.color.fgA1);
			fgFadeColor = ContextCompat.getColor(context, R.color.fgA3);
			bgColor = ContextCompat.getColor(context, R.color.bgA1);
			bgFadeColor = ContextCompat.getColor(context, R.color.bgA2);
			htColor = ContextCompat.getColor(context, R.color.hlA1);
			htAltColor = ContextCompat.getColor(context, R.color.hlA2);
			htFadeColor = ContextCompat.getColor(context, R.color.hlA3);
		}
		
		TypedArray styledAttributes
		;
		styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.StyleReader);
		
		int styledFgColor = styledAttributes.getColor(0, fgColor);
		fgFadeColor = styledAttributes.getColor(3, iaColor);
		lblColor = styledAttributes.getColor(7, fgColor);
		lblFadeColor = styledAttributes.getColor(8, iaColor);
		bgColor = styledAttributes.getColor(1, bgColor);
		htColor = styledAttributes.getColor(2, htColor);
		htAltColor = styledAttributes.getColor(2, htAltColor);
		boolean highContrast = styledAttributes.getBoolean(6, true);
		boolean drawDisabledLabels = styledAttributes.getBoolean(5, false);
		int binCount = styledAttributes.getInteger(4, 1);
		
		styledAttributes.recycle();
		

		// Only the label colour is used; the other resolved colours are discarded.
		textColor = lblColor;
		
		paint = new Paint();
		paint.setColor(textColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// Centre alignment makes the x passed to drawText the middle of each label.
		paint.setTextAlign(Paint.Align.CENTER);
	}
	
	/**
	 * Index 0 is C and runs by semitone to B at 11; sharps are blank so only natural notes are
	 * labelled.
	 */
	public final String[] noteNames = { "C", " " , "D", " ", "E", "F", " ", "G", " ", "A", " ", "B" };

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < 12; ++i) {
			String noteName = noteNames[i];
			
			// Example: width 1200 gives xOffset 50, so i 9 draws at 950, the centre of column
			// 900–1000; multiplying before dividing keeps the integer result exact.
			canvas.drawText(noteName, xOffset + (width * i / 12), (height/2) - baselineOffset, paint);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		
		// Half a column, moving x from a column's left edge to its centre.
		xOffset = w / 24;
		
		String longestName = "G";
		int noteTextPadding = w / 12;
		
		// Size comes from MathUtil.fitTextSize with one column's width, the view height and a 0.9
		// factor, using G as the sample.
		int txtSize = MathUtil.fitTextSize(noteTextPadding, h, paint, h, longestName, 0.9);
		Rect textBounds = new Rect();
		paint.setTextSize(txtSize);
		paint.getTextBounds(longestName, 0, longestName.length(), textBounds);
		// exactCenterY is negative for glyphs above the baseline, e.g. -20, so subtracting it in
		// onDraw puts the baseline at height/2 + 20 and the glyph centre on the midline.
		baselineOffset = (int) textBounds.exactCenterY();
	}
}
