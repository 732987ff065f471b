/*
 * Holds the per-pixel smaller and larger eigenvalue arrays and eigenvector arrays given to the
 * constructor, for serialization; getters return those same array references.
 */
package zenviZa;

import java.io.Serializable;

public class LightRidge implements Serializable{

	private float[] lmin;
	private float[] lmax;
	private float[][] evMin;
	private float[][] evMax;
	
	public LightRidge(float[] lmin, float[] lmax, float[][] evMin, float[][] evMax){
		this.lmin = lmin;
		this.lmax = lmax;
		this.evMin = evMin;
		this.evMax = evMax;
	}

	public float[] getLmin() {
		return lmin;
	}

	public float[] getLmax() {
		return lmax;
	}

	public float[][] getEvMin() {
		return evMin;
	}

	public float[][] getEvMax() {
		return evMax;
	}

	
}
