/*
 * Holds a rectangle as its x and y minimum and maximum values.
 */
package app.tuner.ui;

public class Quad {
	public double 
	xMin,
	xMax,
	yMin,
	yMax;
	
	public Quad() { xMin=0;xMax=0;yMin=0;yMax=0; }
	public Quad(double xMin, double xMax, double yMin, double yMax ) {
		this.xMin=xMin;this.xMax=xMax;this.yMin=yMin;this.yMax=yMax; 
	}
};
