package volume;

/**
 * Stand-in for the outside library "volume" (its Kernel1D class), which no package registry
 * serves. Only the members this project uses: the taps k, 2*halfwidth+1 of them, centred at
 * index halfwidth.
 */
public class Kernel1D {

	public double[] k;
	public int halfwidth;
}
