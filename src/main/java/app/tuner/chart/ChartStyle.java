package app.tuner.chart;

import android.graphics.Color;

import app.tuner.ui.AppSettings;

/**
 * Colours of a chart's series: series i of count gets the colour at i/count of a ramp from
 * (hueStart, satStart, valStart) to (hueEnd, satEnd, valEnd); hue 0..1 is the colour circle.
 */
public class ChartStyle {
	public int minCount;
	public int count;
	public double hueStart, hueEnd, satStart, satEnd, valStart, valEnd;

	public ChartStyle() {
		this(1, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0);
	}

	public ChartStyle(int minCount, double hueStart, double hueEnd, double satStart, double satEnd, double valStart, double valEnd) {
		this.minCount = minCount;
		this.count = minCount;
		this.hueStart = hueStart;
		this.hueEnd = hueEnd;
		this.satStart = satStart;
		this.satEnd = satEnd;
		this.valStart = valStart;
		this.valEnd = valEnd;
	}

	public int colorAt(int index) {
		double f = (double) index / Math.max(1, Math.max(count, minCount));
		float hue = (float) ((((hueStart + (hueEnd - hueStart) * f) % 1.0) + 1.0) % 1.0 * 360.0);
		float sat = (float) (satStart + (satEnd - satStart) * f);
		float val = (float) (valStart + (valEnd - valStart) * f);
		// light scheme: saturation and value swap places, so that light colours turn deep (white turns black)
		boolean dark = AppSettings.darkMode;
		return Color.HSVToColor(new float[] { hue, dark ? sat : val, dark ? val : sat });
	}
}
