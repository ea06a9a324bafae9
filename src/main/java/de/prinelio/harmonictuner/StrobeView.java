/*
 * Renders a strobe tuner display: the view is split into one vertical column per harmonic, each
 * filled with horizontal stripes that scroll at a speed set by that harmonic's deviation and stand
 * still while it is zero. Callers push readings through updateHarmonic or setValues. A
 * ValueAnimator acts as a frame clock: it calls advancePhases to move the stripes and recomputes
 * each column's visibility level from the reading and its dB level. onDraw paints the stripes and
 * then one translucent overlay per column whose alpha falls as the level rises; layout depends on
 * the view size, so onSizeChanged rebuilds everything through reset.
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
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import app.tuner.ui.AppSettings;

import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

public class StrobeView extends View {

	/**
	 * Stripe drawables per column; column j holds 3*(j+1) stripes, so higher harmonics show a
	 * finer pattern.
	 */
	public ArrayList<ArrayList<ShapeDrawable>> bars;
	public ArrayList<double[]> barOffsets;
	/**
	 * Scroll position of each column in pixels, kept modulo that column's period.
	 */
	public double[] phases;
	/**
	 * Visibility of each column, starting at minLevel; 1.0 makes its overlay fully transparent.
	 */
	public double[] levels;
	/**
	 * One overlay rectangle per column, drawn over the stripes to dim them.
	 */
	public ArrayList<ShapeDrawable> dividers;
	public int width;
	public int height;
	public int stripeOffset;
	/**
	 * Length of the stripe pattern, twice the view height.
	 */
	public int span;
	/**
	 * Added to every deviation before it sets a speed; one value shared by all columns.
	 */
	public double centerOffset;
	/**
	 * Per-harmonic reading; 0.0 means no reading, which stops that column's stripes.
	 */
	public double[] deviations;
	public double[] levelsDb;
	public double[] periods;
	public int harmonicCount;
	public ValueAnimator animator;
	
	public double minLevel = 0.3;
	
	public int stripeColor = 0xffffffff;
	public int dividerColor = 0xffffffff;
	public int gridColor = 0xff000000;
	/**
	 * Serves both as the animator frame delay in milliseconds and as a factor in the scroll speed.
	 */
	public int gain = 20;
	public double sensitivity = 1.0;


	public StrobeView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        
        int accentColor;
        int clr0;
        int clr2;
        int clr3;
        int clrs0;
        int clrs1;
        int clrs2;

        if(AppSettings.darkMode) {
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
            c = a.getColor(2,clrs1);
            boolean isRect = a.getBoolean(6,true);
            boolean isResponsive = a.getBoolean(5,false);
            int targetDigits = a.getInteger(4,1);
            a.recycle();

        // Stripes take attribute 0 and overlays take attribute 1, falling back to the theme
        // foreground or background.
        stripeColor = textColor;
        dividerColor = clr3;
        gridColor = viewColor;

		harmonicCount =  4;
		deviations = new double[harmonicCount];
		levelsDb = new double[harmonicCount];

		// The lists start empty; buildBars fills them only once the view has a size.
		bars = new ArrayList<ArrayList<ShapeDrawable>>(0);
		barOffsets = new ArrayList<double[]>(0);
		dividers = new ArrayList<ShapeDrawable>(0);
		buildBars(harmonicCount);

		// The animated value is ignored: the animator only supplies frame callbacks, and after
		// 5000 ms it stops until updateHarmonic starts it again.
		animator = ValueAnimator.ofFloat(0.0f, 10.0f);
		animator.setDuration(5000);
		// setFrameDelay is static, so this delay applies to every ValueAnimator in the process.
		ValueAnimator.setFrameDelay(gain);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator a) {
				@SuppressWarnings("unused") float ts = (Float) a.getAnimatedValue();
				advancePhases();
				StrobeView v = StrobeView.this;
				boolean invalidate = false;
				for (int i = 0; i < v.bars.size(); i++) {
					double level;
					// Each frame the level is blended with minLevel when there is no reading, or
					// with 1.0 when there is one.
					if (v.deviations[i] == 0.0) {
						level = MathUtil.lerp(minLevel, v.levels[i], 0.85);
					} else {
						level = MathUtil.lerp(1.0, v.levels[i], 0.8);
					}
					
					double range = AppSettings.fadeDbRange;
					// A positive fadeDbRange overrides the blend and maps the dB level linearly
					// onto minLevel..1. Example: range 40 and levelDb -10 give value 0.75 and
					// level 0.3 + 0.7 * 0.75 = 0.825; anything below -40 dB gives minLevel.
					if (range > 0.0 && v.deviations[i] != 0.0) {
						double value = (v.levelsDb[i] + range) / range;
						if (value < 0.0) {
							level = minLevel;
						} else {
							level = minLevel + (1.0 - minLevel) * value;
						}
					}
					
					// Redraw only when some level moved by more than 0.003.
					if (Math.abs(level - v.levels[i]) > 0.003) {
						invalidate = true;
					}
					v.levels[i] = level;
				}
				if (invalidate) {
					v.invalidate();
				}
			}
		});
		animator.start();
	}

	public final void advancePhases() {
		boolean invalidate = false;
		for (int i = 0; i < bars.size(); i++) {
			double delta = 0.0;
			if (deviations[i] != 0.0) {
				// The deviation plus centerOffset is clamped to ±50 and scaled to pixels per
				// frame, then limited to span/18. Example: height 300 (span 600, limit 33.3), gain
				// 20, sensitivity 1 and a value of 25 give delta = -0.5 * 20 * 3 = -30; a value of
				// 50 gives -60, clamped to -33.3.
				double v = deviations[i] + centerOffset;
				if (v > 50.0) {
					v = 50.0;
				}
				if (v < -50.0) {
					v = -50.0;
				}
				double s = span / 2.0 / 3.0 / 3.0;
				delta = - v / 50.0 * gain * height / 100.0 * sensitivity;
				if (delta > s) {
					delta = s;
				}
				if (delta < -s) {
					delta = -s;
				}
			}
			phases[i] += delta;
			// Adding one period before the remainder keeps the phase non-negative after a negative
			// step no larger than the period, since Java's % keeps the sign of the dividend.
			phases[i] = (phases[i]+periods[i]) % periods[i];
					
			if (delta != 0.0) {
				invalidate = true;
				int n = bars.get(i).size();
				for (int j = 0; j < n; j++) {
					Rect r = bars.get(i).get(j).getBounds();
					barOffsets.get(i)[j] += delta;
					if (barOffsets.get(i)[j] > height) {
						barOffsets.get(i)[j] -= span;
					}
					if (barOffsets.get(i)[j] < -stripeOffset) {
						barOffsets.get(i)[j] += span;
					}
					// Stripe j sits j periods below the phase, shifted up by half the height, and
					// is half a period tall, so stripes and gaps are equal.
					r.top = (int) Math.round(phases[i] + periods[i]*j - height/2);
					r.bottom = r.top + (int) Math.round(periods[i]/2.0);
					bars.get(i).get(j).setBounds(r.left, r.top, r.right, r.bottom);
				}
			}
		}
		if (invalidate) {
			invalidate();
		}
	}

	public final void buildBars(int n) {
		// Example: height 300 gives span 600 and stripeOffset 100; column 0 gets 3 stripes with
		// period 200 and height 100, column 1 gets 6 with period 100.
		span = height * 2;
		stripeOffset = span / 2 / 3;
		phases = new double[n];
		periods = new double[n];
		// With a zero size the lists stay empty, so every loop over bars does nothing; phases and
		// periods are still reallocated for n.
		if (height > 0 && width > 0) {
			bars.clear();
			barOffsets.clear();

			for (int j = 0; j < n; j++) {
				phases[j] = 0.0;
				ArrayList<ShapeDrawable> stripes = new ArrayList<ShapeDrawable>(0);
				int count = (j+1)*3;
				double[] barOffset = new double[count];
				periods[j] = ((double)span) / count;

				for (int i = 0; i < count; i++) {
					int top = (int) Math.round(span / (double)count * i) - stripeOffset;
					int bottom = top + span / count/2;
					barOffset[i] = top;
					ShapeDrawable bar = new ShapeDrawable(new RectShape());
					Paint p = bar.getPaint();
					p.setColor(stripeColor);
					// Integer division: with width 1000 and n 3 each column is 333 px wide and the
					// last pixel column stays uncovered.
					bar.setBounds(width / n * j, top, width / n * (j+1), bottom);
					stripes.add(bar);
				}
				bars.add(stripes);
				barOffsets.add(barOffset);
			}

			int d = width / 400; // divider half-width
			if (d <= 0) {
				d = 1;
			}

			for (int j = 1; j < n; j++) {
				ShapeDrawable divider = new ShapeDrawable(new RectShape());
				Paint p = divider.getPaint();
				p.setColor(dividerColor);
				divider.setBounds((width * j)/n-d, 0, (width * j)/n+d, height);
			}
			dividers.clear();
			for (int j = 0; j < n; j++) {
				ShapeDrawable divider = new ShapeDrawable(new RectShape());
				Paint p = divider.getPaint();
				// Masking with 0x55ffffff caps the alpha byte at 0x55; onDraw replaces the alpha
				// from the level on every draw.
				p.setColor(gridColor & 0x55ffffff);
				divider.setBounds(width / n * j, 0, width / n * (j+1), height);
				dividers.add(divider);
			}
			// levels is allocated only here, so it stays null until the view has a size.
			levels = new double[n];
			for (int j = 0; j < n; j++) {
				levels[j] = minLevel;
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < bars.size(); i++) {
			// Overlay alpha is the inverse of the level: 1.0 gives 0, minLevel 0.3 gives
			// round(178.5) = 179; it fills the top byte and gridColor supplies the colour bits.
			int alpha = (int) Math.round((1.0 - levels[i])*0xff);
			Paint p = dividers.get(i).getPaint();
			p.setColor(alpha * 0x1000000 | gridColor & 0x00ffffff);
			for (int j = 0; j < bars.get(i).size(); j++) {
				bars.get(i).get(j).draw(canvas);
			}
		}
		for (int i = 0; i < dividers.size(); i++) {
			dividers.get(i).draw(canvas);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		reset();
	}

	public final void reset() {
		buildBars(harmonicCount);
		// Temporary deviations 0, 11, 22, … drive one advancePhases so the columns start at
		// staggered phases; column 0 keeps its buildBars positions. Example: height 300, gain 20,
		// sensitivity 1, centerOffset 0 move column 1 by -13.2 to phase 86.8. They are zeroed
		// afterwards so nothing moves until a reading arrives.
		for (int h = 0; h < deviations.length; h++) {
			deviations[h] = 11.0 * h;
		}
		advancePhases();
		for (int h = 0; h < deviations.length; h++) {
			deviations[h] = 0;
		}
		invalidate();
	}

	public void updateHarmonic(int harmonic, double value, double offset, double levelDb) {
		if(sensitivity != AppSettings.strobeSensitivity) {
			sensitivity = AppSettings.strobeSensitivity;
		}
		centerOffset = offset;
		// Indices at or above harmonicCount are dropped, but centerOffset and sensitivity still
		// update.
		if (harmonic < harmonicCount) {
			deviations[harmonic] = value;
			levelsDb[harmonic] = levelDb;
		}
		if (!animator.isRunning()) {
			animator.start();
		}
	}

	public void setValues(double[] values, double offset, double[] levels) {
		// Stops at the shortest of harmonicCount, values and levels; the levels parameter hides
		// the field of that name.
		for (int h = 0; h < harmonicCount && h < values.length && h < levels.length; h++) {
			updateHarmonic(h, values[h], offset, levels[h]);
		}
	}

	public void setNHarms(int nHarms) {
		harmonicCount = nHarms;
		// The arrays are resized before reset, which rebuilds the columns for the new count.
		deviations = new double[harmonicCount];
		levelsDb = new double[harmonicCount];
		for (int h = 0; h < harmonicCount; h++) {
			deviations[h] = 0.0;
		}
		reset();
	}
}
