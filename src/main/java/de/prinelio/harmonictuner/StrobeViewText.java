/*
 * Each column shows its harmonic's deviation plus the shared centsOffset as right-aligned text, or
 * a placeholder while the value is zero. onSizeChanged and setNHarms both run layoutText, which
 * fits the paint size to a reference string and derives the column width and text anchors that
 * onDraw reads. setValues copies all values and redraws, while setValue leaves the redraw to the
 * caller; setNDigits and setNSignDigits switch between fixed decimals and significant digits.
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

/**
 * Draws the deviation of each harmonic as text, one column per harmonic.
 */
public class StrobeViewText extends View {

	/**
	 * 0.0 marks a harmonic with no reading and draws "- - -".
	 */
	public double[] values;
	/**
	 * Decimal places, or significant digits when useSignDigits is set.
	 */
	public int digits;
	public double centsOffset = 0.0;
	public boolean useSignDigits = false;
	public double infLimit = 1.0e20;
	public Paint paint;
	public int textColor = 0xffffffff;
	public int viewWidth;
	public int viewHeight;
	public int columnWidth;
	/**
	 * Half a column width: offset from a column's left edge to its center.
	 */
	public int rowOffset;
	/**
	 * Vertical center of the reference text relative to its baseline, negative for text above the
	 * baseline.
	 */
	public int baselineY;
	public int centerX;
	public int harmonicCount;

    public StrobeViewText(Context context, AttributeSet attrs) {
        super(context, attrs);

        int accentColor;
        int clr0;
        int clr2;
        int clr3;
        int clrs0;
        int clrs1;
        int clrs2;

        if(AppSettings.darkMode)  {
            accentColor = ContextCompat.getColor(context,R.color.iaB1);
            clr0 = ContextCompat.getColor(context,R.color.fgB1);
            clr2 = ContextCompat.getColor(context,R.color.bgB1);
            clr3 = ContextCompat.getColor(context,R.color.bgB2);
            clrs0 = ContextCompat.getColor(context,R.color.hlB1);
            clrs1 = ContextCompat.getColor(context,R.color.hlB2);
            clrs2 = ContextCompat.getColor(context,R.color.hlB3);
        } else {
            accentColor = ContextCompat.getColor(context,R.color.iaA1);
            clr0 = ContextCompat.getColor(context,R.color.fgA1);
            ContextCompat.getColor(context,R.color.fgA3);
            clr2 = ContextCompat.getColor(context,R.color.bgA1);
            clr3 = ContextCompat.getColor(context,R.color.bgA2);
            clrs0 = ContextCompat.getColor(context,R.color.hlA1);
            clrs1 = ContextCompat.getColor(context,R.color.hlA2);
            clrs2 = ContextCompat.getColor(context,R.color.hlA3);
        }

        TypedArray a =  context.obtainStyledAttributes(attrs, R.styleable.StyleReader);

        int textColor = a.getColor(0,clr0);
        int spectrumLineColor = a.getColor(3,accentColor);
        int c = a.getColor(7,clr0);
        int c1 = a.getColor(8,accentColor);
        int viewColor = a.getColor(1,clr2);
        int viewColorTop = a.getColor(2,clrs0);
        int viewColorBottom = a.getColor(2,clrs1);
        boolean isRect = a.getBoolean(6,true);
        boolean isResponsive = a.getBoolean(5,false);
        int targetDigits = a.getInteger(4,1);
        a.recycle();

        // The paint colour comes from attribute 7 (theme foreground by default); the local
        // textColor read from attribute 0 hides the field and is not applied. digits comes from
        // integer attribute 4, default 1.
        this.textColor = c;
        this.digits = targetDigits;

        harmonicCount = 4;
        values = new double[harmonicCount];

        paint = new Paint();
        paint.setColor(this.textColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Right alignment makes the x passed to drawText the right edge of the string.
        paint.setTextAlign(Paint.Align.RIGHT);
    }

    public void setNHarms(int nHarms) {
    	harmonicCount = nHarms;
    	values = new double[harmonicCount];
    	for (int h = 0; h < harmonicCount; h++) {
            values[h] = 0.0;
        }
    	layoutText();
    }

    public void setNDigits(int n) {
    	// Negative counts are ignored and leave the mode unchanged.
    	if (n >= 0) {
    		digits = n;
    		useSignDigits = false;
    	}
    }

    public void setNSignDigits(int n) {
    	// At least one significant digit is required; smaller values are ignored.
    	if (n >= 1) {
    		digits = n;
    		useSignDigits = true;
    	}
    }

    public void setInfLimit(double limit) {
    	infLimit = limit;
    }

    public void setValues(double[] deviations, double centerOffset) {
    	centsOffset = centerOffset;
    	// deviations must hold at least harmonicCount entries, or arraycopy throws; extra entries
    	// are ignored.
    	System.arraycopy(deviations, 0, values, 0, harmonicCount);
    	invalidate();
    }

    /** Sets the value of one harmonic; the caller invalidates after the last one. */
    public void setValue(int harmonic, double deviation, double centerOffset) {
    	centsOffset = centerOffset;
    	// Out-of-range harmonics are ignored, but the offset still changes for every column.
    	if (harmonic < harmonicCount) {
    		values[harmonic] = deviation;
    	}
    }

    public final void layoutText() {
    	int margin = viewHeight;
    	// Example: width 800 with 4 harmonics gives columns of 200 px and a rowOffset of 100.
    	rowOffset = viewWidth/2 / harmonicCount;
    			columnWidth = viewWidth / harmonicCount;
    	// -80.0 formatted with the current digits is the reference the text size is fitted to,
    	// with the view height as margin and factor 0.75; changing digits later does not refit
    	// until the next layout.
    	String refString = MathUtil.formatNumber(-80.0, digits);
    	int textSize = MathUtil.fitTextSize(columnWidth, viewHeight, paint, margin, refString , 0.75);
    	paint.setTextSize(textSize);
    	Rect textRect = new Rect();
    	paint.getTextBounds(refString, 0, refString.length(), textRect);
    	// onDraw subtracts this center from half the height to center the text vertically.
    	baselineY = (int) textRect.exactCenterY();
    	centerX = (int) textRect.exactCenterX();
    	invalidate();
	}

    @Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < harmonicCount; i++) {
			if (values[i] != 0.0) {
				double d = values[i] + centsOffset;
				// Formatting follows the digit mode; NaN and values from infLimit upward fail the
				// comparison and show ∞.
				String s = (d < infLimit) ? (useSignDigits ? MathUtil.formatSignificant(d, digits) : MathUtil.formatNumber(d, digits)) : Character.toString('\u221E');
				// x is the column start plus half a column plus the reference text's horizontal
				// center, the right edge under right alignment.
				canvas.drawText(s, columnWidth*i + rowOffset + centerX, viewHeight/2 - baselineY, paint);
			} else {
				canvas.drawText("- - -", columnWidth*i + rowOffset + centerX, viewHeight/2 - baselineY, paint);
			}
		}
	}	
	
	/**
	 * The sizes are stored first because layoutText derives everything from them.
	 */
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		layoutText();
	}
}
