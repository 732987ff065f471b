package zenviZa;

import ij.process.ImageProcessor;
import ij.util.Tools;

import java.awt.Point;
import java.io.Serializable;
import java.util.Vector;

/**
 * A Ridge class provides several way to obtain several types of neurite points
 * which named minimum, maximum and both side points.
 */
public class Ridge implements Serializable {

	private ImageProcessor image;
	private int width, height;

	private int scale, minScale, maxScale;

	private Hessian H;

	/**
	 * One value per pixel, indexed width * y + x. The eigenvector arrays hold two components per
	 * pixel.
	 */
	private float[] lmin;
	private float[] lmax;

	private float[][] evMin;
	private float[][] evMax;

	public Ridge(ImageProcessor image, int scale) {
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
		this.scale = scale;

		eigendecomposition();
	}

	/**
	 * Equal scales fall back to single-scale detection. Otherwise scale stays 0 and the results
	 * are taken over minScale..maxScale.
	 */
	public Ridge(ImageProcessor image, int minScale, int maxScale) {
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
		if (minScale == maxScale) {
			// normal ridge detection
			this.scale = minScale;
			eigendecomposition();
		} else {
			// Multiscale ridge detection
			this.minScale = minScale;
			this.maxScale = maxScale;
			overScalesRidgePoints();
		}
	}

	/**
	 * H is not set here, so ridgePoints, which reads H's gradient, needs one of the other
	 * constructors.
	 */
	public Ridge(ImageProcessor image, float[] lmin, float[] lmax,
			float[][] evMin, float[][] evMax) {
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
		this.lmin = lmin;
		this.lmax = lmax;
		this.evMin = evMin;
		this.evMax = evMax;
	}

	/**
	 * Computes eigenvalue and eigenvector of the Hessian matrix with respected
	 * to the predefined scale.
	 */
	private void eigendecomposition() {
		H = new Hessian(image, scale);
		lmax = H.largeEigenvalue();
		lmin = H.smallEigenvalue();
		evMin = H.smallEigenvector();
		evMax = H.largeEigenvector();
		// All four results are fetched before clearData is called.
		H.clearData();
	}

	/**
	 * Computes eigenvalues of the Hessian matrix over the predefined range of
	 * scales, keeping the largest large eigenvalue and the smallest small
	 * eigenvalue per pixel.
	 */
	private void overScalesRidgePoints() {
		// Initialization using the first scale
		H = new Hessian(image, minScale);
		lmax = H.largeEigenvalue();
		lmin = H.smallEigenvalue();
		evMin = H.smallEigenvector();
		evMax = H.largeEigenvector();

		// Per pixel, lmax keeps the largest value over the scales and lmin the smallest. For
		// example, lmax values 1.0, 3.5, 2.0 at three scales give 3.5. The eigenvectors stay those
		// of minScale.
		for (int k = minScale + 1; k <= maxScale; k++) {
			H.setHessian(image, k);
			float[] tempLargeEigenvalue = H.largeEigenvalue();
			float[] tempSmallEigenvalue = H.smallEigenvalue();
			float[][] tempSmallEigenVector = H.smallEigenvector();
			for (int i = 0; i < lmax.length; i++) {
				if (tempLargeEigenvalue[i] > lmax[i]) {
					lmax[i] = tempLargeEigenvalue[i];
				}
				if (tempSmallEigenvalue[i] < lmin[i]) {
					lmin[i] = tempSmallEigenvalue[i];
				}
			}
		}
		H.clearData();
	}

	/**
	 * Marks 255 where lmin > 0 and the gradient is below 1, and 0 elsewhere. The gradient comes
	 * from the last scale given to H.
	 */
	public float[] ridgePoints() {
		float[] gradient = H.gradient();
		float[] out = new float[gradient.length];
		boolean first = false;
		boolean second = false;
		for (int i = 0; i < lmin.length; i++) {
			first = false;
			second = false;
			if (lmin[i] > 0)
				first = true;
			if (gradient[i] < 1)
				second = true;
			if (first && second)
				out[i] = 255;
		}
		return out;
	}

	/**
	 * Pixels where both eigenvalues are positive are set to -1 (all bits set) in the mask given to
	 * Morphology.centerOfMass.
	 */
	public Point[] minimumRidgePoints() {
		byte[][] data = new byte[height][width];
		for (int y = 0; y < data.length; y++) {
			for (int x = 0; x < data[y].length; x++) {
				if (lmax[image.getWidth() * y + x] > 0
						&& lmin[image.getWidth() * y + x] > 0) {
					data[y][x] = -1;
				}
			}
		}
		Vector<Point> mrp = Morphology.centerOfMass(data);
		Point[] out = new Point[mrp.size()];
		return mrp.toArray(out);
	}
	
	/**
	 * Same as minimumRidgePoints, but for pixels where both eigenvalues are negative.
	 */
	public Point[] maximumRidgePoints() {
		byte[][] data = new byte[height][width];
		for (int y = 0; y < data.length; y++) {
			for (int x = 0; x < data[y].length; x++) {
				if (lmax[width * y + x] < 0
						&& lmin[width * y + x] < 0) {
					data[y][x] = -1;
				}
			}
		}
		Vector<Point> mrp = Morphology.centerOfMass(data);
		Point[] out = new Point[mrp.size()];
		return mrp.toArray(out);
	}

	/**
	 * Compute a measure of neuriteness - bright neurite-like like structure
	 * @return
	 */
	public float[] neuriteness() {
		double[] minmax = Tools.getMinMax(lmax);
		float[] neuriteness = new float[lmax.length];
		for (int i = 0; i < lmax.length; i++) {
			if (lmax[i] > 0)
				neuriteness[i] = lmax[i] / (float) minmax[1];
			else {
				neuriteness[i] = 0;
			}
		}
		return neuriteness;
	}

	/**
	 * Extending lmax by adding lmin with a value alpha
	 * 
	 * @param alpha
	 * @return
	 */
	public float[] elongateLMax(float alpha) {
		float[] elngated = new float[lmax.length];
		for (int i = 0; i < elngated.length; i++) {
			elngated[i] = lmax[i] + alpha * lmin[i];
		}
		return elngated;
	}

	/**
	 * Extending lmin by adding lmax with a value alpha
	 * 
	 * @param alpha
	 * @return
	 */
	public float[] elongateLMin(float alpha) {
		float[] elngated = new float[lmin.length];
		for (int i = 0; i < elngated.length; i++) {
			elngated[i] = lmin[i] + alpha * lmax[i];
		}
		return elngated;
	}

	/**
	 * Ranges from 0 to 1 regardless of negative value
	 */
	@SuppressWarnings("unused")
	private void normalize(float[] dataArray) {
		double[] minmax = Tools.getMinMax(dataArray);
		float min = (float) minmax[0];
		float max = (float) minmax[1];
		for (int i = 0; i < dataArray.length; i++) {
			dataArray[i] = (dataArray[i] - min) / (max - min);
		}
	}

	/**
	 * Create a descriptor of normalized lmax, lmin, e1x and e1y for each pixel
	 * around (x, y), from y - size / 2 to y + size / 2 and the same in x, so an
	 * even size takes one row and column more. A pixel outside the image takes
	 * the values of the nearest border pixel.
	 */
	@SuppressWarnings("unused")
	public float[] createDescriptor(int x, int y, int size) {
		final int data = 6;
		int hs = size / 2;
		double[] minmax = findMinMax();
		float[] out = new float[(data) * (2 * hs + 1) * (2 * hs + 1)];
		int idx = 0;
		for (int i = y - hs; i <= y + hs; i++) {
			for (int j = x - hs; j <= x + hs; j++) {
				Point q = new Point(Math.min(Math.max(j, 0), width - 1),
						Math.min(Math.max(i, 0), height - 1));
				out[(idx) * data + 0] = (q.x / image.getWidth()) * 0.5f;
				out[(idx) * data + 1] = (q.y / image.getHeight()) * 0.5f;
				out[(idx) * data + 0] = (float) (lmax[q.y * width + q.x] - minmax[0])
						/ (float) (minmax[1] - minmax[0]);
				out[(idx) * data + 1] = (float) (lmin[q.y * width + q.x] - minmax[2])
						/ (float) (minmax[3] - minmax[2]);
				out[(idx) * data + 2] = (float) (evMin[q.y * width + q.x][0] - minmax[4])
						/ (float) (minmax[5] - minmax[4]);
				out[(idx) * data + 3] = (float) (evMin[q.y * width + q.x][1] - minmax[6])
						/ (float) (minmax[7] - minmax[6]);
				idx++;
			}
		}
		return out;
	}

	/**
	 * Layout: [0,1] lmax min/max, [2,3] lmin min/max, [4,5] evMin x min/max, [6,7] evMin y
	 * min/max.
	 */
	private double[] findMinMax() {
		double[] out = new double[8];
		double[] minmax = new double[2];

		double evxmin = Double.MAX_VALUE;
		double evxmax = -Double.MAX_VALUE;
		double evymin = Double.MAX_VALUE;
		double evymax = -Double.MAX_VALUE;

		// find min max of lmax
		minmax = Tools.getMinMax(lmax);
		out[0] = minmax[0];
		out[1] = minmax[1];

		minmax = Tools.getMinMax(lmin);
		out[2] = minmax[0];
		out[3] = minmax[1];

		for (int i = 0; i < lmax.length; i++) {
			evxmin = (evMin[i][0] < evxmin ? evMin[i][0] : evxmin);
			evxmax = (evMin[i][0] > evxmax ? evMin[i][0] : evxmax);
			evymin = (evMin[i][1] < evymin ? evMin[i][1] : evymin);
			evymax = (evMin[i][1] > evymax ? evMin[i][1] : evymax);
		}

		out[4] = evxmin;
		out[5] = evxmax;
		out[6] = evymin;
		out[7] = evymax;

		return out;
	}

	public float[] getLmin() {
		return lmin;
	}

	public float[] getLmax() {
		return lmax;
	}

	public float[][] getEVMin() {
		return evMin;
	}

	public float[][] getEVMax() {
		return evMax;
	}
}
