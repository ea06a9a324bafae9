/*
 * Shows one note as a large letter with a smaller sharp sign at its upper right and the octave
 * number at its lower right. setNote takes a note number, rounds it into noteIndex and marks the
 * view active unless the number is 0. While active, onDraw derives letter, accidental and octave
 * from noteIndex and uses the full colour. When a note changes to 0, a 500 ms animator blends all
 * three paints from targetColor toward accentColor while the last note stays on screen.
 * onSizeChanged computes the text sizes and positions onDraw uses.
 */
package de.prinelio.harmonictuner;

import app.util.MathUtil;
import android.support.v4.content.ContextCompat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.tuner.ui.AppSettings;

import de.prinelio.harmonictuner.free.R;

public class NoteTextView extends View {
	public int
		height
		, accidentalHeight
		, letterWidth
		, accidentalGap
		, noteX
		, noteBaseline
		, accidentalBaseline
		;
	
	public boolean
		active = false
		;
	
	/**
	 * currentColor is the last colour the fade wrote, targetColor the full note colour,
	 * accentColor where the fade ends.
	 */
	public int
		currentColor = 0xffffffff
		, targetColor = 0xffffffff
		, accentColor = 0xff666666
		;
	
	/**
	 * Rounded note number; 0 means no note.
	 */
	public int noteIndex;
	public String octave;
	public String letter;
	public String accidental;

	public Paint letterPaint;
	public Paint octavePaint;
	public Paint accidentalPaint;
	
	public ValueAnimator animator;
	
	public NoteTextView(Context context, AttributeSet attrs) {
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
		

		currentColor = lblColor;
		targetColor = lblColor;
		accentColor = lblFadeColor;
		
		// Placeholder shown until a first note is set.
		letter = "A";
		accidental = " ";
		octave = " ";
		noteIndex = 0;
		
		letterPaint = new Paint();
		letterPaint.setColor(currentColor);
		letterPaint.setAntiAlias(true);
		letterPaint.setStyle(Paint.Style.FILL);
		// The letter is right-aligned so noteX is its right edge; octave and accidental are
		// left-aligned starting just past it.
		letterPaint.setTextAlign(Paint.Align.RIGHT);
		octavePaint = new Paint(letterPaint);
		octavePaint.setTextAlign(Paint.Align.LEFT);
		// Copied from octavePaint so it is left-aligned too; sizes for both are set in
		// onSizeChanged.
		accidentalPaint = new Paint(octavePaint);
		
		// fades the text from the note color to the accent color when the note is released
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(500);
		ValueAnimator.setFrameDelay(20);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float animProgress = (Float) animation.getAnimatedValue();
				
				// Progress is passed as the blend amount from targetColor toward accentColor.
				currentColor = MathUtil.blendColors(targetColor, accentColor, animProgress);
				setColors(currentColor);
				
				invalidate();
			}
		});
		
		
	}
	@Override
	public void onDraw(Canvas canvas) {
		
		double noteNumber = noteIndex;
		
		// A running fade is cancelled and full colour restored, so a new note never appears
		// half-faded.
		if(active){
			animator.cancel();
			setColors(targetColor);
			
			int noteNumberInt = (int) Math.round(noteNumber);
			// Example: 69 gives octave 4 and note 9, shown as A4; 61 gives C#4. A negative number
			// has a negative remainder and falls to the default branch, which shows the number
			// itself.
			int octave = noteNumberInt / 12 - 1;
			int note = noteNumberInt % 12;
			switch(note) {
				case 0:		this.letter = "C";	this.accidental = "";  break;
				case 1:		this.letter = "C";	this.accidental = "#"; break;
				case 2:		this.letter = "D";	this.accidental = "";  break;
				case 3:		this.letter = "D";	this.accidental = "#"; break;
				case 4:		this.letter = "E";	this.accidental = "";  break;
				case 5:		this.letter = "F";	this.accidental = "";  break;
				case 6:		this.letter = "F";	this.accidental = "#"; break;
				case 7:		this.letter = "G";	this.accidental = "";  break;
				case 8:		this.letter = "G";	this.accidental = "#"; break;
				case 9:		this.letter = "A";	this.accidental = "";  break;
				case 10:	this.letter = "A";	this.accidental = "#"; break;
				case 11:	this.letter = "B";	this.accidental = "";  break;
				default:
					this.letter = ""+noteNumberInt;
					this.accidental = "";
					break;
			}
			// Negative octaves show blank, e.g. note 5 gives octave -1.
			this.octave = octave >= 0 ? ""+octave : " ";
		}
		
		// Subtracting the letter's negative centre offset puts its glyph centre on the view's
		// midline.
		canvas.drawText(letter, noteX, (height/2) - noteBaseline, letterPaint);
		
		// The accidental is centred in a top band of accidentalHeight, the octave in a band of the
		// same height at the bottom.
		canvas.drawText(accidental, noteX+accidentalGap, (accidentalHeight/2) - accidentalBaseline, accidentalPaint);
		canvas.drawText(octave, noteX+accidentalGap, (height - accidentalHeight / 2) - accidentalBaseline, octavePaint);
	}
	
	private void setColors(int color){
		letterPaint.setColor(color);
		octavePaint.setColor(color);
		accidentalPaint.setColor(color);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		height = h;
		
		String longestName = "A";
		// The letter size is fitted from a sample A into half the width and the full height.
		int noteTextPadding = w / 2;
		
		int txtSize = MathUtil.fitTextSize(noteTextPadding, h, letterPaint, h, longestName, 1.0);
		letterPaint.setTextSize(txtSize);
		Rect textBounds = new Rect();
		letterPaint.getTextBounds(longestName, 0, longestName.length(), textBounds);
		letterWidth = textBounds.width();
		// With right alignment the letter spans 0 to letterWidth, so that is where its right edge
		// starts.
		noteX = letterWidth;
		noteBaseline = (int) textBounds.exactCenterY();
		
		String accidentalSymbol = "#";
		int accidentalSize = (int) (h * 0.5);
		octavePaint.setTextSize(accidentalSize);
		accidentalPaint.setTextSize(accidentalSize);
		// textBounds is reused and now holds the bounds of # at the smaller size.
		octavePaint.getTextBounds(accidentalSymbol, 0, accidentalSymbol.length(), textBounds);
		accidentalHeight = textBounds.height();
		accidentalBaseline = (int) textBounds.exactCenterY();
		
		accidentalGap = letterWidth/10;
		
		// center the note horizontally if it is narrower than the view
		if(textBounds.width() + letterWidth + accidentalGap < w){
			double width = textBounds.width() + letterWidth + accidentalGap;
			noteX += (w-width) / 2.0;
		}
		
		invalidate();
	}
	
	public void setNote(double newNote) {
		int newNoteInt = (int) Math.round(newNote);
		// Repeated calls that round to the same note change nothing, so they cannot restart the
		// fade.
		if(newNoteInt == noteIndex){
			return;
		}
		// Tested on the unrounded value, so only exactly 0 counts as no note.
		boolean nextActive = newNote != 0;
		// The fade starts only on a change from active to inactive, and not if one is already
		// running.
		if(!nextActive && active && !animator.isRunning()){
			animator.start();
		}
		active = nextActive;
		
		if((int)Math.round(newNote) != noteIndex){
			noteIndex = newNoteInt;
			invalidate();
		}
	}
	
}
