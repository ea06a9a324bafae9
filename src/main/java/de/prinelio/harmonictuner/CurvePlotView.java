/*
 * Plots one or more curves over a grid of horizontal and vertical lines, using theme colors chosen
 * by AppSettings.darkMode that styled attributes can override. Callers fill xSeries and ySeries
 * with point arrays, scales with one Quad per series and scale with the grid range, then call
 * updateMarkers, which builds the grid rectangles and then calls rebuildPaths to turn each series
 * into a Path in pixel space. onSizeChanged repeats both steps for the new size. onDraw paints the
 * grid first and the curves on top, each curve in the palette color of its path index.
 */
package de.prinelio.harmonictuner;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import app.tuner.chart.ChartStyle;
import app.tuner.ui.AppSettings;
import app.tuner.ui.Quad;
import app.util.MathUtil;

import de.prinelio.harmonictuner.free.R;

import java.util.ArrayList;

public class CurvePlotView extends View {
	
	/**
	 * Multiplies lineWidth in onDraw; e.g. a height of 300 gives lineWidth 3, and strokeScale 1.5
	 * then gives a stroke width of (int) 4.5 = 4 px.
	 */
	public double strokeScale = 1.0;
	
	public int viewWidth;
	public int viewHeight;
	
	public double lineWidth;
	
	/**
	 * Data-space x positions of the vertical grid lines, mapped to pixels through the x range of
	 * scale.
	 */
	public double[] xGridValues;
	
	/**
	 * Data-space y positions of the horizontal grid lines, mapped through the y range of scale.
	 */
	public double[] yGridValues;
	
	public ChartStyle palette;
	
	/**
	 * Entry s of ySeries pairs with entry s of xSeries and entry s of scales; the x array must be
	 * at least as long as the y array, or rebuildPaths indexes past its end.
	 */
	public ArrayList<double[]> ySeries;
	public ArrayList<double[]> xSeries;
	public ArrayList<ShapeDrawable> markers;
	public ArrayList<Path> curvePaths;
	
	/**
	 * Range used only for the grid lines; each curve is mapped with its own entry in scales.
	 */
	public Quad scale;
	
	public ArrayList<Quad> scales;
    
	public int foregroundColor, barColor, midColor;
	
	public Paint labelPaint;
	public Paint fillPaint;
	public Paint linePaint;

	public CurvePlotView(Context context, AttributeSet attributeSet) {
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
		ta.getColor(7, fgcs);
		ta.getColor(8, iapr);
		ta.getColor(1, bg1);
		ta.getColor(2, hl1);
		ta.getColor(2, hl2);
		ta.getBoolean(6, true);
		ta.getBoolean(5, false);
		ta.getInteger(4, 1);
		
		ta.recycle();

		foregroundColor = fgColor;
		barColor = iaColor;
		midColor = MathUtil.blendColors(foregroundColor, iaColor, 0.5);
		
		fillPaint = new Paint();
		fillPaint.setColor(foregroundColor);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint = new Paint(fillPaint);
		linePaint = new Paint();
        linePaint.setPathEffect(null);
        linePaint.setStyle(Paint.Style.STROKE);
		curvePaths = new ArrayList<Path>(0);
		markers = new ArrayList<ShapeDrawable>(0);
		yGridValues = new double[0];
		xGridValues = new double[0];
		ySeries = new ArrayList<double[]>(0);
		xSeries = new ArrayList<double[]>(0);
		scales = new ArrayList<Quad>(0);
		palette = new ChartStyle();
		
		// The grid arrays and series lists are still empty here, so updateMarkers never reads
		// scale, which is not set yet, and both calls produce no markers and no paths.
		updateMarkers();
		rebuildPaths();
        invalidate();
	}
	
	
	public final void updateMarkers() {
		markers.clear();
		// barWidth is half the thickness of a grid line; e.g. a height of 1000 gives 2 and a 4 px
		// line, and any height below 400 is raised to 1.
		int barWidth = viewHeight / 400;
		if (barWidth <= 0) {
			barWidth = 1;
		}
		
		// horizontal grid
		for ( int i = 0; i < yGridValues.length; i++) {
			ShapeDrawable sd = new ShapeDrawable(new RectShape());
			double unscaledY = yGridValues[i];
			// Pixel y is inverted so that yMax lies at the top; e.g. yMin 0, yMax 10, height 200:
			// a value of 5 maps to 100 and a value of 10 maps to 0.
			int y = (int) ((scale.yMax - unscaledY) * viewHeight / (scale.yMax - scale.yMin) );
			sd.getPaint().setColor(barColor);
			sd.setBounds(0, y-barWidth, viewWidth, y+barWidth);
			markers.add(sd);
		}
		
		// vertical grid
		for ( int i = 0; i < xGridValues.length; i++) {
			ShapeDrawable sd = new ShapeDrawable(new RectShape());
			double unscaledX = xGridValues[i];
			int x = (int) ((unscaledX - scale.xMin) * viewWidth / (scale.xMax - scale.xMin));
			sd.getPaint().setColor(barColor);
			// The line grows left only while it stays right of x 0 and grows right only while it
			// stays inside viewWidth, so edge lines are not clipped to half width; e.g. x 0 with
			// barWidth 2 gives bounds 0 to 2.
			sd.setBounds( x - (x - barWidth > 0 ? barWidth : 0), 0, x + (x + barWidth < viewWidth ? barWidth : 0), viewHeight);
			markers.add(sd);
		}
		
		// Rebuilding the curves here keeps them on the same viewWidth and viewHeight as the
		// freshly placed grid.
		rebuildPaths();
		invalidate();
	}
	
	public final void rebuildPaths() {
		curvePaths.clear();
		// One Path is built per non-empty series; empty series are skipped, so after an empty
		// series the path index no longer equals the series index, and the colors chosen in onDraw
		// shift.
		for (int s = 0; s < ySeries.size(); s++) {
			
			if (ySeries.get(s).length == 0)
				continue;
			
			double nullY = 0;
			double lastX = 0;
			
			Path p = new Path();
			int colorSignum;
			
			boolean pathStarted = false;
			
			for (int i = 0; i < ySeries.get(s).length; i++) {
				// Only points strictly above the series yMin are drawn; a point at or below it is
				// skipped without breaking the line, so the next drawn point joins straight to the
				// last drawn one.
				colorSignum = ySeries.get(s)[i] > scales.get(s).yMin ? 1 : 0;
				
				// previous y coordinate
				double prevNullY = nullY;
				// current coordinates of point on curve
				double pX = xSeries.get(s)[i];
				// Maps data x to pixels linearly; e.g. xMin 0, xMax 100, viewWidth 500: x 20
				// becomes 100 px.
				pX = (pX - scales.get(s).xMin) * viewWidth / (scales.get(s).xMax - scales.get(s).xMin);
				double pY = ySeries.get(s)[i];
				pY = (scales.get(s).yMax - pY) * viewHeight / (scales.get(s).yMax - scales.get(s).yMin);
								
				// nullY takes this point's y for now and is restored in the else branch when the
				// point is skipped, so after the loop nullY and lastX hold the last drawn point,
				// which setLastPoint keeps as the path end.
				nullY = pY;
				
				// The first drawn point starts the path; the same point then also receives the
				// lineTo below.
				if (pathStarted == false && colorSignum == 1) {
					p.moveTo((float) pX, (float) pY);
					pathStarted = true;
				}
			
				if (colorSignum == 1) {
					p.lineTo((float) pX, (float) pY);
					lastX = pX;
				}
				else {
					// delay update of nullY
					nullY = prevNullY;
				}
			} //for
			
			// move last point to the last drawn x and the current nullY
			p.setLastPoint((float) lastX, (float) nullY);

			curvePaths.add(p);
		
		} //for s (series)
		
	}
	
	
	@Override
	public void onSizeChanged(int newWidth, int newHeight, int oldW, int oldH) {
		viewWidth = newWidth;
		viewHeight = newHeight;
		// Integer division: a height of 250 gives a lineWidth of 2.0.
		lineWidth = newHeight / 100;
		updateMarkers();
		rebuildPaths();
		rebuildPaths();
		invalidate();
	}
	
	public void setNColors(int n) {
		// Clamps the color count from below; e.g. with minCount 3, a request for 1 gives 3.
		palette.count = (n < palette.minCount ? palette.minCount : n);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Grid markers are drawn before the curves, so the curves cover them where they cross.
		for (int i = 0; i < markers.size(); i++) {
			markers.get(i).draw(canvas);
		}

		fillPaint.setColor(midColor);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText("0", 0, 0, labelPaint);
		canvas.drawText("0", 0, 0, labelPaint);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText("0", viewWidth, 0, labelPaint);
		canvas.drawText("0", viewWidth, 0, labelPaint);
		

		// The scaled width is truncated to whole pixels before it is applied.
		linePaint.setStrokeWidth((int) (lineWidth * strokeScale));

		for (int i = 0; i < curvePaths.size(); i++) {
			// Colors follow the path index, not the series index.
			linePaint.setColor(palette.colorAt(i));
			canvas.drawPath(curvePaths.get(i), linePaint);
		}
	
	}

	
	
}
