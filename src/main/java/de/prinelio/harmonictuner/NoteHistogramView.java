/*
 * Renders a histogram of note values as a one-row bitmap stretched across the view, with thin
 * translucent bars splitting it into twelve equal columns. setHistdata stores incoming values as
 * the target and the displayed values as the start point, then restarts a linear animator. Each
 * animator tick interpolates between those two arrays, turns each value into a
 * background-to-foreground colour, writes it as one pixel and invalidates. onDraw scales that
 * bitmap to dstRect without filtering and draws the dividers over it. dstRect and the bar bounds
 * are only sized once onSizeChanged has run.
 */
package de.prinelio.harmonictuner;

import app.util.MathUtil;
import android.support.v4.content.ContextCompat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.tuner.ui.AppSettings;

import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;
import java.util.Arrays;

public class NoteHistogramView extends View {
	public int 
		width 
		, height
		;
	
	/**
	 * binCount starts at 1, so the first accepted setHistdata call (three or more values) always
	 * reallocates the arrays and the bitmap; animDuration is replaced by the full tuning period on
	 * that call.
	 */
	public int	
		binCount = 1
		, barCount = 12	// notes in an octave
		, animDuration = AppSettings.tuningPeriod * 3 / 4
		;
	
	/**
	 * Last animator value applied to the bitmap; a tick is skipped when MathUtil.hasChanged
	 * reports no change from it.
	 */
	public float progress = 0f;
	
	public int	
		backgroundColor = 0xff000000
		, foregroundColor = 0xffffffff
		;
	/**
	 * Picks blendColors or blendColorsHsv per bin; the constructor sets it from whether
	 * MathUtil.isGray holds for both colours, replacing the styled value.
	 */
	public boolean highContrast = false;
	
	public Paint paint;
	
	public ArrayList<ShapeDrawable> bars;
	
	public Bitmap bitmap;
	public Rect srcRect;
	public Rect dstRect;
	
	/**
	 * The three value arrays are binCount long: currentValues is what the bitmap shows,
	 * previousValues is where a transition starts, targetValues is where it ends.
	 */
	public double[] targetValues;
	public double[] previousValues;
	public double[] currentValues;
	
	public ValueAnimator animator;
	
	public NoteHistogramView(Context context, AttributeSet attrs) {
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
		
		// Theme colours come from dark mode first; styled attributes below may override them.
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
		highContrast = styledAttributes.getBoolean(6, true);
		boolean drawDisabledLabels = styledAttributes.getBoolean(5, false);
		int attrBinCount = styledAttributes.getInteger(4, 1);
		
		styledAttributes.recycle();
		
		// Only these two colours reach the rendering; the other locals are read but not kept.
		this.backgroundColor = bgColor;
		this.foregroundColor = styledFgColor;
		
		highContrast = MathUtil.isGray(backgroundColor) && MathUtil.isGray(foregroundColor);
		
		bitmap = Bitmap.createBitmap(binCount, 1, Bitmap.Config.ARGB_8888);
		
		bars = new ArrayList<ShapeDrawable>(0);
		// All twelve bars share a translucent white; bar 0 is never given bounds by onSizeChanged.
		for (int i = 0; i < barCount; ++i) {
			ShapeDrawable sd = new ShapeDrawable(new RectShape());
			Paint p = sd.getPaint();
			p.setColor(0x33ffffff);
			bars.add(sd);
		}
		
		srcRect = new Rect(0, 0, binCount-1, 1);
		// width and height are still 0 here; onSizeChanged replaces this rectangle.
		dstRect = new Rect(0, 0, width, height);
		
		paint = new Paint();
		// With filtering off, each stretched pixel stays a hard-edged block instead of blurring
		// into its neighbours.
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(animDuration);
		// setFrameDelay is static, so it applies to every ValueAnimator in the process, not just
		// this one.
		ValueAnimator.setFrameDelay(20);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float animProgress = (Float) animation.getAnimatedValue();
				if(!MathUtil.hasChanged(animProgress, progress)){
					return;
				}
				progress = animProgress;
				
				// interpolate between the previous and the new histogram
				for(int i=0; i<targetValues.length; ++i){
					// Example: previous 0.2, target 0.6, progress 0.5 gives 0.4.
					currentValues[i] = MathUtil.lerp(previousValues[i], targetValues[i], animProgress);
				}
				
				if (currentValues != null) {
					for (int i = 0; i < currentValues.length; ++i) {
						int color;
						// The bin value is the blend amount between background and foreground.
						if (highContrast) {
							color = MathUtil.blendColors(backgroundColor, foregroundColor, currentValues[i]);
						} else {
							color = MathUtil.blendColorsHsv(backgroundColor, foregroundColor, currentValues[i]);
						}
						// Bitmap column i holds bin i, so bin order maps left to right across the
						// view.
						bitmap.setPixel(i, 0, color);
					}
				}
				invalidate();
			}
		});
		
		
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		
		// Example: width 1080 gives barWidth 3, so each divider is 6 px wide; below 300 px it is
		// 0.
		int barWidth = width / 300;
		
		dstRect = new Rect(0,0, width, height);
		
		for(int i = 1; i<barCount; i++){
			// Example: width 1080, i 3 gives x 270, a quarter of the way across.
			int xPos = (int) (width * ((double)i / (double)barCount));
			bars.get(i).setBounds(xPos - barWidth, 0, xPos + barWidth, height);
		}
	}
	
	public void setHistdata(double[] histData) {
		// The duration is resynced to the tuning period on each call, even when the data is then
		// rejected.
		if(animDuration != AppSettings.tuningPeriod){
			animDuration = AppSettings.tuningPeriod;
			animator.setDuration(animDuration);
		}
		if(histData.length < 3){
			return;
		}
		// A new bin count restarts from zeros, so the first transition rises from the background
		// colour, and srcRect now covers every bin.
		if (histData.length != this.binCount) {
			binCount = histData.length;
			
			currentValues = Arrays.copyOf(histData, histData.length);
			targetValues = Arrays.copyOf(histData, histData.length);
			previousValues = Arrays.copyOf(histData, histData.length);
			
			for(int i=0; i<histData.length; ++i){
				currentValues[i] = 0;
				previousValues[i] = 0;
			}
			
			this.bitmap = Bitmap.createBitmap(binCount, 1, Bitmap.Config.ARGB_8888);
			
			srcRect = new Rect(0, 0, binCount, 1);
		}
		
		// Snapshotting the displayed values means a restart mid-animation continues from what is
		// on screen instead of jumping.
		System.arraycopy(currentValues, 0, previousValues, 0, currentValues.length);
		System.arraycopy(histData, 0, targetValues, 0, histData.length);
		
		// start() restarts the 0-to-1 run even if one is in progress.
		animator.start();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		
		for (int i = 0; i < barCount; ++i) {
			bars.get(i).draw(canvas);
		}
	}
}
