package app.tuner.ui;

public class Quad {
	public double 
	min,
	max,
	mid,
	range;
	
	public Quad() { min=0;max=0;mid=0;range=0; }
	public Quad(double miN, double miX, double miD, double rA ) {
		min=miN;max=miX;mid=miD;range=rA; 
	}
};
