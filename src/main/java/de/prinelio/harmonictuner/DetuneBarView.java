/*
 * Shows tuning deviation as two horizontal bars that grow outward from a central needle, the left
 * bar for negative values and the right bar for positive ones, with optional threshold ticks and
 * text readouts. onSizeChanged derives all geometry from the view size: the center, the gap, the
 * text size and the tick rectangles. setDetune turns a cents value into target bar lengths and
 * starts a ValueAnimator, whose listener moves leftLength and rightLength from their previous
 * values toward the targets and redraws. onDraw reads this shared state on every frame. setHarm
 * switches the view between a plain center line and a text layout showing the harmonic number, the
 * detune and a secondary value.
 */
package de.prinelio.harmonictuner;

import app.util.MathUtil;
import android.support.v4.content.ContextCompat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.tuner.ui.AppSettings;

import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

public class DetuneBarView extends View {
	
	/**
	 * Half the needle width, and the space between the view center and the inner end of each bar;
	 * set to width / 30.
	 */
	public int gap;
	public int margin;
	public int centerX;

	/**
	 * Inner x edges where the bars start: rightCenter is centerX + gap and leftCenter is centerX -
	 * gap.
	 */
	public int rightCenter;
	public int leftCenter;
		
	public int animDuration;
	
	/**
	 * Bar lengths at the moment setDetune was last called; the animation moves from these toward
	 * the targets.
	 */
	public int rightStart;
	public int leftStart;
	
	public int rightLength;
	public int leftLength;
	
	/**
	 * Final bar lengths for the current detune; at most one of them is nonzero.
	 */
	public int rightTarget;
	public int leftTarget;
	
	

	public int barWidth;
	
	/**
	 * valueWidth is the pixel width of "-000.0" and serves as the x where the right-aligned detune
	 * text ends.
	 */
	public int viewHeight, viewWidth, valueWidth;
	
	public int harmonic = 0;
	
	public String harmLabel;
	
	// paints
	public Paint textPaint;
	public Paint rightTextPaint;
	public Paint leftTextPaint;
	
	public boolean inTune = false; // true if needle centered
	public boolean silent = true;
	
	// colors (detune)
	public int activeColor = Color.WHITE;
	public int alertColor = Color.BLACK;
	public int textColor = Color.WHITE;
	
	public int tickColor = 0xff666666;

	// drawables
	public ShapeDrawable leftBar ;
	public ShapeDrawable rightBar ;
	public ShapeDrawable centerBar;
	public ShapeDrawable needleBar;
	
	/**
	 * Vertical center of the glyph "2" relative to its baseline, which is negative because the
	 * glyph lies above it; subtracting it from viewHeight/2 centers text vertically.
	 */
	public int textCenterOffset;
	
	public double detune = 0.0;
	


	public ArrayList<ShapeDrawable> leftTicks ;
	public ArrayList<ShapeDrawable> rightTicks ;

	/**
	 * The first entry is copied from AppSettings.inTuneThreshold once, when the view is
	 * constructed; each entry gets a pair of ticks placed by pitchToPx.
	 */
	public double thresholds[] = {AppSettings.inTuneThreshold, 5.0, 10.0, 15.0, 20.0, 25.0 };

	public String detuneText;

	public String secondaryText;
	
	public ValueAnimator animator;
	
	public DetuneBarView(Context context, AttributeSet attributeSet) {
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
		int fgColor = ta.getColor(0, fgcs);
		int iaColor = ta.getColor(3, iapr);
		int flFgColor = ta.getColor(7, fgcs);
		ta.getColor(8, iapr);
		int bgColor;
		bgColor = ta.getColor(1, bg1);
		ta.getColor(2, hl1);
		ta.getColor(2, hl2);
		ta.getBoolean(6, true);
		ta.getBoolean(5, false);
		ta.getInteger(4, 1);
		
		ta.recycle();
		
		activeColor = fgColor;
		alertColor = bgColor;
		textColor = flFgColor;
		tickColor = iaColor;
			
		harmLabel = " ";
		harmonic = 0;
		
		detuneText = "-- -";
		secondaryText = "--- -";
		
		leftBar = new ShapeDrawable(new RectShape());
		rightBar = new ShapeDrawable(new RectShape());
		centerBar = new ShapeDrawable(new RectShape());
		needleBar = new ShapeDrawable(new RectShape());
		leftBar.getPaint().setColor(activeColor);
		rightBar.getPaint().setColor(activeColor);
		centerBar.getPaint().setColor(activeColor);
		needleBar.getPaint().setColor(activeColor);
		
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		
		leftTextPaint = new Paint(textPaint);
		leftTextPaint.setTextAlign(Paint.Align.RIGHT);
		rightTextPaint = new Paint(textPaint);
		rightTextPaint.setTextAlign(Paint.Align.RIGHT);
		
		leftTicks     = new ArrayList<ShapeDrawable>(0);
		rightTicks    = new ArrayList<ShapeDrawable>(0);
		
		// Kept as a copy so setDetune can notice when AppSettings.tuningPeriod changes.
		animDuration = AppSettings.tuningPeriod;
		
		// prepare animation
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setInterpolator(new DecelerateInterpolator(2));
		animator.setDuration(animDuration);
		// setFrameDelay is static, so this frame delay applies to every ValueAnimator in the
		// process, not only this one.
		ValueAnimator.setFrameDelay(20);
		
		// animation update
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator valueAnimator) {
		        float fraction = (Float) valueAnimator.getAnimatedValue();
				// Each frame moves both bars from their lengths at the last setDetune call toward
				// the new targets, then redraws.
				leftLength = (int) MathUtil.lerp(leftStart, leftTarget, fraction);
				rightLength = (int) MathUtil.lerp(rightStart, rightTarget, fraction);
				
		        invalidate();
		    }
		});
	}
	
	/**
	 * Sets the values to display 
	 * @param detune detune in cents, 0 when silent
	 * @param harmonic offset added to the detune
	 * @param secondary value shown on the right
	 */
	public void setDetune(double detune, double harmonic, double secondary) {
		// update animator if animation period has changed
		if (animDuration != AppSettings.tuningPeriod) {
			// A changed tuning period takes effect on the next call, before the animator is
			// restarted.
			animDuration = AppSettings.tuningPeriod;
			animator.setDuration(animDuration);
		}
		
		// Starting from the current animated lengths lets a new value interrupt a running
		// animation without the bars jumping.
		leftStart = leftLength;
		rightStart = rightLength;
		
		silent = false;
		// A detune of exactly 0 means no signal; the harmonic offset is dropped as well, so the
		// bars head back toward rest.
		if (detune == 0) {
			// avoid animating detune
			silent = true;
			harmonic = 0;
		}
		detune += harmonic;

		// When the combined value is unchanged, the method returns without restarting the animator
		// and without touching inTune or the texts.
		if( detune == this.detune) {
			// avoid animation to same value
			return;
		}
		this.detune = detune;
		
		
		// For example, with a threshold of 2, a detune of 1.5 is in tune and -2 is not.
		inTune = (Math.abs(detune) < AppSettings.inTuneThreshold ? true : false);
		
		// pitchToPx receives centerX - gap, the distance from the inner end of the left bar to the
		// view edge, as the pixel range, and the absolute value gives the length for either side.
		int target = Math.abs(MathUtil.pitchToPx(detune, centerX - gap, AppSettings.detuneBarsSensitivity));
		// Positive values feed the right bar; zero and negative values feed the left bar and zero
		// the right one.
		if(detune > 0) {
			// right bar
			leftTarget = 0;
			rightTarget = target;
		} else {
			// left bar
			leftTarget = target;
			rightTarget = 0;
		}

		detuneText = MathUtil.formatNumber(detune, 1.0);
		// The secondary readout shows "--- -" when it is 0 or when the input was silent, even if a
		// nonzero secondary was passed.
		secondaryText = ((secondary==0 || silent) ? "--- -" : MathUtil.formatNumber(secondary, 1.0) );
		
		// Restarts the animation from fraction 0 each time, so every change takes the full
		// duration.
		animator.start();
		invalidate();
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		margin = 0;
		// For example, a width of 600 gives centerX 300, gap 20, barWidth 6, leftCenter 280 and
		// rightCenter 320.
		centerX = w/2;
		gap = w / 30;
		leftLength = 0;
		rightLength = 0;
		
		barWidth = w / 100;
		
		// Fits the two-digit sample "12" into the needle width (2 * gap), so a harmonic number
		// fits inside the needle.
		int fs = MathUtil.fitTextSize(gap * 2, h, textPaint, h, "12", 0.9 );
		textPaint.setTextSize(fs);
		leftTextPaint.setTextSize(fs);
		rightTextPaint.setTextSize(fs);
		Rect rect = new Rect();
		// Measuring one glyph gives the offset used to center all three texts on the view's middle
		// line.
		textPaint.getTextBounds("2", 0, 1, rect);
		textCenterOffset = (int) rect.exactCenterY();

		// rect left
		textPaint.getTextBounds("-000.0", 0, 6, rect);
		valueWidth  = rect.width();
		
		// rect right
		textPaint.getTextBounds("0000.0", 0, 6, rect);
		rect.width();
		
		leftCenter = centerX - gap;
		rightCenter = centerX + gap;
		
		// Half the tick width: width / 400, raised to at least 1; e.g. 600 gives 1 and a 2 px
		// tick.
		int lineBold = viewWidth / 400;
		if( lineBold<1 )
			lineBold = 1;
		
		leftTicks.clear();
		rightTicks.clear();
		for (int i=0; i < thresholds.length; i++) {
			ShapeDrawable leftLimit = new ShapeDrawable(new RectShape());
			leftLimit.getPaint().setColor(activeColor);
			
			ShapeDrawable rightLimit = new ShapeDrawable(new RectShape());
			rightLimit.getPaint().setColor(activeColor);

			// The first tick, the in-tune threshold, is taller: with a height of 60 its inset is
			// 10 and it is 40 px tall, while the others are inset by 24 and are 12 px tall.
			int v_inset = (i==0 ? viewHeight / 6 : viewHeight*2/5 );
			 
			int x = Math.abs(MathUtil.pitchToPx(thresholds[i], centerX-gap, AppSettings.detuneBarsSensitivity));

			// Left ticks mirror the right ones, placed x pixels outward from each bar's inner
			// edge.
			leftLimit.setBounds(leftCenter-x-lineBold, v_inset, leftCenter-x+lineBold, viewHeight-v_inset);
			leftTicks.add(leftLimit);
			
			rightLimit.setBounds(rightCenter+x-lineBold, v_inset, rightCenter+x+lineBold, viewHeight-v_inset);
			rightTicks.add(rightLimit);
		}
		
		
	}

	@Override
	public void onDraw(Canvas canvas) {
		// left and right bars
		leftBar.setBounds(leftCenter-leftLength, margin, leftCenter, viewHeight - margin);
		
		rightBar.setBounds(rightCenter, margin, rightCenter+rightLength, viewHeight-margin);
		leftBar.draw(canvas );
		rightBar.draw(canvas );
	
		// The needle takes activeColor only while in tune with a signal; otherwise it uses
		// alertColor.
		needleBar.getPaint().setColor(inTune && !silent ? activeColor : alertColor);
		
    	needleBar.setBounds(centerX - gap, margin, centerX +gap, viewHeight - margin);
    	needleBar.draw(canvas);
    	
    	// A positive harmonic switches to the text layout; zero or negative shows only the thin
    	// center line.
    	if (harmonic > 0) {
    		textPaint.setColor(inTune && !silent ? alertColor : activeColor);
    		canvas.drawText(harmLabel, centerX, viewHeight/2-textCenterOffset, textPaint);
    		// Both side texts are right-aligned: the detune text ends at valueWidth and the
    		// secondary text ends at the right edge.
    		canvas.drawText(detuneText, valueWidth, viewHeight/2-textCenterOffset, leftTextPaint);
    		canvas.drawText(secondaryText, viewWidth, viewHeight/2-textCenterOffset, rightTextPaint);
    	} else {
    		// small center line
    		centerBar.getPaint().setColor(inTune && !silent ? alertColor : activeColor);
        	// The center line is barWidth wide, e.g. 6 px for a width of 600.
        	centerBar.setBounds(centerX - barWidth / 2, margin, centerX + barWidth / 2, viewHeight - margin);
        	centerBar.draw(canvas);
    	}
    	
    	// ticks
    	if(AppSettings.hiddenFlag) {
        	for (int i=0; i < thresholds.length ; i++) {
        		int c = tickColor;
        		// A tick turns alertColor once the detune passes its threshold on that side; e.g.
        		// at -12, the left ticks for 5 and 10 alert while those for 15, 20 and 25 keep
        		// tickColor.
        		if(detune < 0 && detune < -thresholds[i])
        			c = alertColor;
        		leftTicks.get(i).getPaint().setColor(c);
        		leftTicks.get(i).draw(canvas );
        		c = tickColor;
        		if(detune > 0 && detune > thresholds[i])
        			c = alertColor;
        		rightTicks.get(i).getPaint().setColor(c);
        		rightTicks.get(i).draw(canvas );
        	}
    	}
    	
	}

	/**
	 * @param harmonic the harmonic
	 */
	public void setHarm(int harmonic) {
		// The number is shown as its decimal text; any value above 0 switches onDraw to the text
		// layout.
		harmLabel = harmonic + "";
		this.harmonic = harmonic;
		invalidate();
	}

}
