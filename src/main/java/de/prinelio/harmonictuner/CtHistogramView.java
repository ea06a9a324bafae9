/*
 * Draws cent histograms over -50..+50 c, splitting the width into equal columns, one per stored
 * histogram. Each column maps -50 c to its left edge and +50 c to its right edge. Bars are scaled
 * to that column's own largest bin, so columns are not comparable in height. Both setters copy
 * their input and call invalidate, and onDraw reads only those copies plus the size from
 * onSizeChanged. Overlay marks go one per column when their count equals the column count, or all
 * into the view when it has a single column.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Cent histograms over -50..+50 c: one over the whole width (setHistdata of an array), or one per column
 * (setHistdata of a list, e.g. the 12 notes of the octave). setOverlayData marks cents in the histograms:
 * one value per column (e.g. a temperament), or all values in a single histogram.
 */
public class CtHistogramView extends View {
	/**
	 * Set only by onSizeChanged; until the first layout both are 0 and nothing visible is drawn.
	 */
	public int width, height;

	public ArrayList<double[]> histograms = new ArrayList<double[]>(0);
	public double[] overlay = new double[0];

	public int barColor = 0xffffffff, gridColor = 0xff666666, overlayColor = 0xffff0000;

	public Paint paint;

	public CtHistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int fgColor = ContextCompat.getColor(context, AppSettings.darkMode ? R.color.fgB1 : R.color.fgA1);
		int iaColor = ContextCompat.getColor(context, AppSettings.darkMode ? R.color.iaB1 : R.color.iaA1);
		int htColor = ContextCompat.getColor(context, AppSettings.darkMode ? R.color.hlB1 : R.color.hlA1);

		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.StyleReader);
		// Attributes 0, 2 and 3 of StyleReader give bar, overlay and grid colours; missing ones
		// fall back to the theme colours chosen by darkMode.
		barColor = styledAttributes.getColor(0, fgColor);
		overlayColor = styledAttributes.getColor(2, htColor);
		gridColor = styledAttributes.getColor(3, iaColor);
		styledAttributes.recycle();

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}

	public void setHistdata(double[] histData) {
		histograms = new ArrayList<double[]>(1);
		// The clone keeps later changes to the caller's array out of the view until the next set.
		histograms.add(histData.clone());
		invalidate();
	}

	public void setHistdata(List<double[]> histData) {
		histograms = new ArrayList<double[]>(histData.size());
		for (double[] h : histData) {
			histograms.add(h.clone());
		}
		invalidate();
	}

	public void setOverlayData(double[] cents) {
		overlay = cents.clone();
		invalidate();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
	}

	/** x of a cent value in the column from x0 to x1 */
	public float centsX(double cents, float x0, float x1) {
		// Values are clamped: -50 gives x0, 0 the middle, and +80 is drawn at x1 like +50.
		return (float) (x0 + (x1 - x0) * (Math.max(-50.0, Math.min(50.0, cents)) + 50.0) / 100.0);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int columns = histograms.size();
		// Integer division yields 1 px below a width of 800 and 2 px at 1000.
		float line = Math.max(1, width / 400);
		for (int c = 0; c < columns; c++) {
			float x0 = width * c / (float) columns;
			float x1 = width * (c + 1) / (float) columns;
			double[] values = histograms.get(c);

			// 0 c line and the column border
			paint.setColor(gridColor);
			canvas.drawRect(centsX(0.0, x0, x1) - line / 2, 0, centsX(0.0, x0, x1) + line / 2, height, paint);
			// Borders are drawn only between columns, never at the left edge.
			if (c > 0) {
				canvas.drawRect(x0 - line / 2, 0, x0 + line / 2, height, paint);
			}

			double max = MathUtil.maxValue(values);
			// An empty histogram (maxValue gives -infinity) or one with no positive bin draws no
			// bars.
			if (max > 0.0) {
				paint.setColor(barColor);
				for (int b = 0; b < values.length; b++) {
					// The largest bin reaches the top; negative bins clamp to 0, giving top =
					// height, an empty bar.
					float top = (float) (height * (1.0 - Math.max(0.0, values[b]) / max));
					// Every bin gets an equal share of the column width, whatever the bin count.
					canvas.drawRect(x0 + (x1 - x0) * b / values.length, top, x0 + (x1 - x0) * (b + 1) / values.length, height, paint);
				}
			}

			paint.setColor(overlayColor);
			for (int k = 0; k < overlay.length; k++) {
				// With 12 columns and 12 values, value k marks column k; with 12 columns and 5
				// values nothing is marked; with one column all values are marked.
				if (overlay.length == columns ? k == c : columns == 1) {
					float x = centsX(overlay[k], x0, x1);
					// Marks are 2 * line wide, twice the grid lines, so they stand out over the 0
					// c line.
					canvas.drawRect(x - line, 0, x + line, height, paint);
				}
			}
		}
	}
}
