package app.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared helpers: cents and ratios, note names, number formatting, array helpers,
 * colour blending and text fitting.
 */
public class MathUtil {

	public static final String[] NOTE_NAMES = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	// ---- cents, ratios, frequencies

	/** Cents of a frequency ratio (1200 per octave). */
	public static double ratioToCents(double ratio) {
		// ratio must be positive: 0 gives -infinity, negatives NaN. E.g. 3/2 gives 701.955 c.
		return 1200.0 * Math.log(ratio) / Math.log(2.0);
	}

	/** Frequency ratio of an interval in cents. */
	public static double centsToRatio(double cents) {
		// E.g. 100 c gives 1.05946, 1200 c gives 2.
		return Math.pow(2.0, cents / 1200.0);
	}

	/** The frequency that lies the given cents away from the reference frequency. */
	public static double centsToFrequency(double cents, double reference) {
		return reference * centsToRatio(cents);
	}

	// ---- note names (note numbers as MIDI: 69 = A4; 0..11 = pitch classes C..B)

	/** Name of the note without its octave, e.g. "A" for 69 or 9, "C#" for 61. */
	public static String noteName(double note) {
		// Rounds first, then floorMod, so negative numbers wrap: -1 gives "B", 60.6 gives "C#".
		return NOTE_NAMES[(int) Math.floorMod(Math.round(note), 12L)];
	}

	/** Octave of a note number, e.g. "4" for 69. */
	public static String octaveLabel(double note) {
		// floorDiv keeps negatives right: 60 gives "4", 0 gives "-1", -1 gives "-2".
		return Long.toString(Math.floorDiv(Math.round(note), 12L) - 1);
	}

	// ---- formatting

	/** The value with the given number of decimals ("442.0" for 442, 1), never "-0". */
	public static String formatNumber(double value, double decimals) {
		// Negative decimals count as 0.
		int n = (int) Math.max(0, Math.round(decimals));
		String s = String.format(Locale.US, "%." + n + "f", value);
		// Locale.US keeps the decimal point a dot. A negative value that rounds to zero, such as
		// -0.04 at 1 decimal ("-0.0"), loses its sign.
		return s.matches("-0(\\.0*)?") ? s.substring(1) : s;
	}

	public static String formatNumber(double value) { return formatNumber(value, 0); }

	/** The value with the given number of significant digits, e.g. 2: "12", "3.4", "0.56". */
	public static String formatSignificant(double value, int digits) {
		// Zero, NaN and infinity have no log10 magnitude, so they just get digits - 1 decimals.
		if (value == 0.0 || Double.isNaN(value) || Double.isInfinite(value)) return formatNumber(value, digits - 1);
		int magnitude = (int) Math.floor(Math.log10(Math.abs(value)));
		// Rounding can add a digit: 9.96 with 2 digits gives "10.0".
		return formatNumber(value, Math.max(0, digits - 1 - magnitude));
	}

	/** Cent values separated by spaces, one decimal: the text form of a temperament. */
	public static String formatCentList(double[] cents) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cents.length; i++) sb.append(i > 0 ? " " : "").append(formatNumber(cents[i], 1));
		return sb.toString();
	}

	/** One entry of the temperament Export: the cent values, then a blank line before the next entry. */
	public static String formatCents(double[] cents) { return formatCentList(cents) + "\n\n"; }

	/** One line per entry: number, note of the first row, then the values of each row up to rowCount. */
	public static String formatTable(ArrayList<double[]> notes, ArrayList<double[]> values, int rowCount) {
		StringBuilder sb = new StringBuilder();
		// The entry count comes from the first notes row; values rows shorter than that print "-".
		int n = notes.isEmpty() ? 0 : notes.get(0).length;
		for (int k = 0; k < n; k++) {
			double note = notes.get(0)[k];
			sb.append(k + 1).append("  ").append(noteName(note)).append(octaveLabel(note));
			for (int r = 0; r < rowCount && r < values.size(); r++)
				sb.append("  ").append(k < values.get(r).length ? formatNumber(values.get(r)[k], 1) : "-");
			sb.append("\n");
		}
		return sb.toString();
	}

	/** One line per time: the time in s, then the level (dB) of each harmonic up to harmonicCount. */
	public static String formatDecayTable(ArrayList<double[]> levels, double[] times, int harmonicCount) {
		StringBuilder sb = new StringBuilder();
		for (int t = 0; t < times.length; t++) {
			sb.append(formatNumber(times[t], 2)).append(" s");
			for (int h = 0; h < harmonicCount && h < levels.size(); h++)
				sb.append("  ").append(t < levels.get(h).length ? formatNumber(levels.get(h)[t], 1) : "-");
			sb.append("\n");
		}
		return sb.toString();
	}

	// ---- arrays

	/** A copy of the array without the element at index. */
	public static double[] removeAt(double[] values, int index) {
		// An out-of-range index returns the same array, not a copy.
		if (index < 0 || index >= values.length) return values;
		double[] result = new double[values.length - 1];
		System.arraycopy(values, 0, result, 0, index);
		System.arraycopy(values, index + 1, result, index, values.length - index - 1);
		return result;
	}

	/** The array a followed by the array b. */
	public static double[] append(double[] a, double[] b) {
		double[] result = new double[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** Index of the smallest value, -1 for an empty array. */
	public static int indexOfMin(double[] values) {
		int index = values.length > 0 ? 0 : -1;
		// Strict comparison keeps the first of equal minima.
		for (int i = 1; i < values.length; i++) if (values[i] < values[index]) index = i;
		return index;
	}

	/** The largest value (-infinity for an empty array). */
	public static double maxValue(double[] values) {
		double max = Double.NEGATIVE_INFINITY;
		for (double v : values) if (v > max) max = v;
		return max;
	}

	public static double mean(List<Double> values) {
		double sum = 0.0;
		for (double v : values) sum += v;
		return values.isEmpty() ? 0.0 : sum / values.size();
	}

	/** Mean of the values weighted by the weights (0 when all weights are 0). */
	public static double weightedMean(double[] values, double[] weights) {
		double sum = 0.0, weightSum = 0.0;
		for (int i = 0; i < values.length && i < weights.length; i++) {
			sum += values[i] * weights[i];
			weightSum += weights[i];
		}
		return weightSum == 0.0 ? 0.0 : sum / weightSum;
	}

	/** Mean of the valid values (above -100, e.g. decay rates in dB/s) in one column of the rows. */
	public static double columnMean(ArrayList<double[]> rows, int column) {
		double sum = 0.0;
		int count = 0;
		// Values of -100 or less and rows without the column are skipped; with none left, the
		// result is -200.
		for (double[] row : rows) if (column < row.length && row[column] > -100.0) { sum += row[column]; count++; }
		return count == 0 ? -200.0 : sum / count;
	}

	/** Number of valid (positive) entries, e.g. notes in a protocol row. */
	public static int countValid(double[] values) {
		int count = 0;
		for (double v : values) if (v > 0.0) count++;
		return count;
	}

	/** Scales the values in place so that their maximum (or their sum) becomes target. */
	public static void scaleArray(double[] values, double target, boolean bySum) {
		double norm = bySum ? 0.0 : Double.NEGATIVE_INFINITY;
		for (double v : values) norm = bySum ? norm + v : Math.max(norm, v);
		// A zero sum or max, or an empty array (-infinity), leaves the values unchanged. E.g. {1,
		// 3}, target 1, by max gives {0.333, 1}.
		if (norm == 0.0 || Double.isInfinite(norm)) return;
		for (int i = 0; i < values.length; i++) values[i] = values[i] * target / norm;
	}

	/** The 12 cents moved up by shift semitones, plus offset, times scale. */
	public static double[] transpose(double[] cents, int shift, double offset, double scale) {
		double[] result = new double[cents.length];
		for (int i = 0; i < cents.length; i++)
			result[i] = (cents[Math.floorMod(i - shift, cents.length)] + offset) * scale;
		return result;
	}

	/** The cents less the value at index (index < 0: less their mean). */
	public static double[] normalize(double[] cents, int index) {
		double base = 0.0;
		// With an empty array and a negative index, base stays 0.
		if (index >= 0) base = cents[index];
		else for (double c : cents) base += c / cents.length;
		double[] result = new double[cents.length];
		for (int i = 0; i < cents.length; i++) result[i] = cents[i] - base;
		return result;
	}

	/** The values times scale, where a value within threshold of 0 becomes minimum (so it shows as set). */
	public static double[] thresholdValues(double[] values, double threshold, double minimum, double scale) {
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (Math.abs(values[i]) <= threshold ? minimum : values[i]) * scale;
		return result;
	}

	/** The multiples of step from from to to (grid lines, axis ticks). */
	public static double[] gridSteps(double from, double to, double step) {
		// Catches zero, negative and NaN steps.
		if (!(step > 0.0)) return new double[] { from, to };
		// The 1e-9 margin keeps ends that sit on a multiple despite rounding: 0 to 1 by 0.25 gives
		// 0, 0.25, 0.5, 0.75, 1. A to below from gives an empty array.
		double first = Math.ceil(from / step - 1e-9) * step;
		int count = Math.max(0, (int) Math.floor((to - first) / step + 1e-9) + 1);
		double[] result = new double[count];
		for (int i = 0; i < count; i++) result[i] = first + i * step;
		return result;
	}

	// ---- views

	public static double lerp(double from, double to, double fraction) {
		return from + (to - from) * fraction;
	}

	public static boolean hasChanged(double a, double b) {
		return a != b;
	}

	/** Colour between c1 (fraction 0) and c2 (fraction 1), channel by channel. */
	public static int blendColors(int c1, int c2, double fraction) {
		// fraction is clamped to 0..1.
		double f = Math.max(0.0, Math.min(1.0, fraction));
		return Color.argb((int) Math.round(lerp(Color.alpha(c1), Color.alpha(c2), f)),
				(int) Math.round(lerp(Color.red(c1), Color.red(c2), f)),
				(int) Math.round(lerp(Color.green(c1), Color.green(c2), f)),
				(int) Math.round(lerp(Color.blue(c1), Color.blue(c2), f)));
	}

	/** Colour between c1 and c2 through hue, saturation and value. */
	public static int blendColorsHsv(int c1, int c2, double fraction) {
		double f = Math.max(0.0, Math.min(1.0, fraction));
		float[] a = new float[3], b = new float[3];
		Color.colorToHSV(c1, a);
		Color.colorToHSV(c2, b);
		// Hue goes the short way round: 350 to 10 passes through 0 (dh 20).
		float dh = b[0] - a[0];
		if (dh > 180f) dh -= 360f;
		if (dh < -180f) dh += 360f;
		float[] hsv = { (a[0] + dh * (float) f + 360f) % 360f, (float) lerp(a[1], b[1], f), (float) lerp(a[2], b[2], f) };
		return Color.HSVToColor((int) Math.round(lerp(Color.alpha(c1), Color.alpha(c2), f)), hsv);
	}

	public static boolean isGray(int color) {
		return Color.red(color) == Color.green(color) && Color.green(color) == Color.blue(color);
	}

	/** Largest text size (at most maxSize) at which sample fills no more than fill of width and height. */
	public static int fitTextSize(int width, int height, Paint paint, int maxSize, String sample, double fill) {
		// Works on a copy, so the caller's paint keeps its text size.
		Paint p = new Paint(paint);
		p.setTextSize(100f);
		Rect bounds = new Rect();
		p.getTextBounds(sample, 0, sample.length(), bounds);
		double size = maxSize;
		// Bounds scale linearly with size: 200 px wide at size 100, with width 300 and fill 0.8,
		// gives 120.
		if (bounds.width() > 0) size = Math.min(size, 100.0 * fill * width / bounds.width());
		if (bounds.height() > 0) size = Math.min(size, 100.0 * fill * height / bounds.height());
		return Math.max(1, (int) size);
	}

	/** Pixels from the centre for a detune in cents: +-50 c at halfWidth, spread near 0 by sensitivity. */
	public static int pitchToPx(double cents, int halfWidth, double sensitivity) {
		double c = Math.min(50.0, Math.abs(cents));
		// At 50 c or more, the result is halfWidth; sensitivity must be above 0. E.g. 5 c,
		// sensitivity 9, halfWidth 100: 100 * ln 1.9 / ln 10 ≈ 28 px.
		return (int) Math.round(Math.signum(cents) * halfWidth * Math.log1p(sensitivity * c / 50.0) / Math.log1p(sensitivity));
	}

	/** Pixels from the zero line for a value: linear (50 at zeroOffset), spread near 0 for scaleFactor > 1. */
	public static int valueToOffset(double value, int zeroOffset, double scaleFactor) {
		// Unlike pitchToPx, values beyond ±50 are not clamped.
		if (scaleFactor <= 1.0) return (int) Math.round(value * zeroOffset / 50.0);
		return (int) Math.round(Math.signum(value) * zeroOffset * Math.log1p(scaleFactor * Math.abs(value) / 50.0) / Math.log1p(scaleFactor));
	}

	/** Value of a seek bar position: 0..max maps to min..maxValue. */
	public static double progressToValue(int progress, int max, double min, double maxValue) {
		// max must not be 0.
		return min + (maxValue - min) * progress / max;
	}

	public static int valueToProgress(double value, int max, double min, double maxValue) {
		return (int) Math.round((value - min) / (maxValue - min) * max);
	}

	/** Shows the view in highlight colour for seconds after the time (ms) of an event, else in the normal colour. */
	public static void highlightText(TextView view, long eventMillis, double seconds, int highlightColor, int normalColor) {
		// seconds is turned into ms to compare with the elapsed time.
		view.setTextColor(System.currentTimeMillis() - eventMillis < seconds * 1000.0 ? highlightColor : normalColor);
	}
}
