/*
 * Holds mutable plot settings: gain, an integer mode, and chart style.
 */
package app.tuner.ui;

import app.tuner.chart.ChartStyle;

public class PlotState {
    public double gain = 1.0d;
    public int mode = 0;
    public ChartStyle params = new ChartStyle();
}
