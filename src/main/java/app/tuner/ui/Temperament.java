package app.tuner.ui;

import java.util.ArrayList;

/** The temperament of a list that is most similar to 12 given cent values (C..B), at its best root.
 *  A constant offset of all 12 values does not count.
 */
public class Temperament {

	public int selected = 0;		// index of the most similar temperament
	public int[] bestRoots;		// best root of each temperament

	// root: the only root to try, -1 tries all 12
	public Temperament(ArrayList<double[]> temperaments, double[] cents, int root) {
		int n = temperaments.size();
		bestRoots = new int[n];
		double[] distances = new double[n];	// rms deviation (cents) of each temperament at its best root
		for (int t = 0; t < n; t++) {
			distances[t] = Double.MAX_VALUE;
			for (int r = (root < 0 ? 0 : root); r < (root < 0 ? 12 : root + 1); r++) {
				double d = distance(temperaments.get(t), r, cents);
				if (d < distances[t]) {
					distances[t] = d;
					bestRoots[t] = r;
				}
			}
			// Strict comparison, so on equal distance the earlier temperament stays selected. With
			// an empty list, selected stays 0.
			if (distances[t] < distances[selected])
				selected = t;
		}
	}

	// rms difference of the temperament built on root and the cents, less their mean difference
	public static double distance(double[] temperament, int root, double[] cents) {
		double[] diff = new double[12];
		double mean = 0.0;
		for (int i = 0; i < 12; i++) {
			// Value of pitch class i when the temperament starts on root. root must be 0..11 to
			// keep the index in range, e.g. root 2, i 0 reads temperament[10].
			diff[i] = temperament[(i - root + 12) % 12] - cents[i];
			// The mean is subtracted below, so adding a constant to all 12 cents leaves the
			// distance unchanged.
			mean += diff[i] / 12.0;
		}
		double sum = 0.0;
		for (int i = 0; i < 12; i++)
			sum += (diff[i] - mean) * (diff[i] - mean);
		return Math.sqrt(sum / 12.0);
	}
}
