package zenviZa;

import java.awt.Point;
import java.util.Arrays;
import java.util.prefs.Preferences;

/**
 * Snake class Constructs Snake object using initial points and external
 * energy
 */
public class Snake {
	private Point[] dataPoints;
	private float[] energy;
	private int width;
	private int height;
	// Parameters for energy minimization calculation
	private double alpha, beta, gamma;

	private Preferences prefs;

	/**
	 * Use this constructor to leave Parameters for energy minimization
	 * calculation are not determined yet or later
	 * 
	 * @param initialPoints
	 * @param energy
	 * @param width
	 * @param height
	 */
	public Snake(Point[] initialPoints, float[] energy, int width, int height) {
		// Needs at least two initial points. Each end gets a mirrored point, b = 2*p0 - p1, so p0
		// (10,10) and p1 (12,11) give (8,9). These added ends are never moved, serve as neighbours
		// for the real end points, and are included in the returned array.
		this.energy = energy;
		this.width = width;
		this.height = height;

		// 1. Add end points for first and last initial points of initialPoints
		Point b = new Point(2 * initialPoints[0].x - initialPoints[1].x, 2
				* initialPoints[0].y - initialPoints[1].y);
		Point e = new Point(2
				* initialPoints[initialPoints.length - 1].x
				- initialPoints[initialPoints.length - 2].x,
				2
						* initialPoints[initialPoints.length - 1].y
						- initialPoints[initialPoints.length - 2].y);
		dataPoints = new Point[initialPoints.length + 2];
		dataPoints[0] = b;
		dataPoints[dataPoints.length - 1] = e;
		System.arraycopy(initialPoints, 0, dataPoints, 1, initialPoints.length);

		prefs = Preferences.userRoot().node("NEURITE_SEGMENT");
	}

	/**
	 * Use this constructor to construct with Parameters for energy minimization
	 * calculation are already there
	 * 
	 * @param initialPoints
	 * @param energy
	 * @param width
	 * @param height
	 * @param alpha
	 * @param beta
	 * @param gamma
	 */
	public Snake(Point[] initialPoints, float[] energy, int width, int height,
			double alpha, double beta, double gamma) {
		// The four-argument constructor leaves alpha, beta and gamma at 0.
		this(initialPoints, energy, width, height);
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
	}

	/**
	 * Deform initial data points toward minimizing contour energy
	 * 
	 * @return
	 */
	public Point[] deformSnake() {
		// 2. Deform Snake
		int iter = 0;
		boolean isMove = true;

		// per-point curvature weights, all set to beta
		double[] beta_v = new double[dataPoints.length];
		Arrays.fill(beta_v, beta);

		// 3.1 Deform main snake points
		while (isMove) {
			isMove = false;
			// 3.1.1 Compute average distance between neighbor snake points
			double D1 = avergeDistance();
			// The window spans base ± halfSize, which is 2*halfSize+1 cells; an even stored
			// size is taken as the next odd one. The default 7 gives offsets -3..3.
			int windowSize = prefs.getInt("snake_ws", 7) / 2 * 2 + 1;
			int halfSize = windowSize / 2;
			for (int k = 1; k < dataPoints.length - 1; k++) {
				Point past = dataPoints[k - 1]; // x[i-1]
				Point base = dataPoints[k]; // x[i]
				Point next = dataPoints[k + 1]; // x[i+1]

				// 3.1.2 Compute each energy and finding lower energy point
				double[][] E_elast = new double[windowSize][windowSize];
				double[][] E_curv = new double[windowSize][windowSize];
				double[][] E_image = new double[windowSize][windowSize];
				Point current = new Point();
				for (int y = base.y - halfSize, n = 0; y <= base.y + halfSize; y++, n++) {
					for (int x = base.x - halfSize, m = 0; x <= base.x
							+ halfSize; x++, m++) {
						// Cells outside the image are NaN in all three terms, which the
						// normalization passes over and the minimum search never takes.
						if (0 <= x && x < width && 0 <= y && y < height) {
							current.setLocation(x, y);
							// a. Elastic term
							E_elast[n][m] = Math.pow(norm(sub(current, past))
									- D1, 2);
							// b. Curvature term
							E_curv[n][m] = sqNorm(new Point(next.x - 2
									* current.x + past.x, next.y - 2
									* current.y + past.y));
							// c. Intensity term
							E_image[n][m] = -energy[width * current.y
									+ current.x];
						} else {
							E_elast[n][m] = E_curv[n][m] = E_image[n][m] = Double.NaN;
						}
					}
				} // end of searching for all nearest points

				// normalization
				normalize(E_elast, min(E_elast), max(E_elast));
				normalize(E_curv, min(E_curv), max(E_curv));
				normalize(E_image, min(E_image), max(E_image));

				// d. Total energy
				double[][] E_total = new double[windowSize][windowSize];
				for (int y = 0; y < E_total.length; y++) {
					for (int x = 0; x < E_total[y].length; x++) {
						E_total[y][x] = alpha * E_elast[y][x] + beta_v[k]
								* E_curv[y][x] + gamma * E_image[y][x];
					}
				}

				// find minimum point
				Point minimum = new Point();
				double minEnergy = Double.MAX_VALUE;
				for (int y = base.y - halfSize, n = 0; y <= base.y + halfSize; y++, n++) {
					for (int x = base.x - halfSize, m = 0; x <= base.x
							+ halfSize; x++, m++) {
						// The strict comparison keeps the first minimal cell in row-major order
						// when several are equal.
						if (minEnergy > E_total[n][m]) {
							minEnergy = E_total[n][m];
							minimum.setLocation(x, y);
						}
					}
				}

				dataPoints[k] = new Point(minimum);
				if (!minimum.equals(base))
					isMove = true;
			}
			// Limit the number of iterations
			if (++iter > 50)
				break;
		}
		return dataPoints;
	}

	/**
	 * Mean segment length along the chain. For example, (0,0), (3,4), (6,8) gives 5.
	 */
	private double avergeDistance() {
		double distance = 0;
		for (int i = 0; i < dataPoints.length - 1; i++) {
			Point p1 = dataPoints[i];
			Point p2 = dataPoints[i + 1];
			distance += Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
					* (p1.y - p2.y));
		}
		return distance / (dataPoints.length - 1);
	}

	private double norm(Point p) {
		return Math.sqrt(p.x * p.x + p.y * p.y);
	}

	private double sqNorm(Point p) {
		return p.x * p.x + p.y * p.y;
	}

	private Point sub(Point p1, Point p2) {
		return new Point(p1.x - p2.x, p1.y - p2.y);
	}

	private double max(double[][] data) {
		double maxVal = -Double.MAX_VALUE;
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				maxVal = (data[i][j] > maxVal ? data[i][j] : maxVal);
			}
		}
		return maxVal;
	}

	private double min(double[][] data) {
		double minVal = Double.MAX_VALUE;
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				minVal = (data[i][j] < minVal ? data[i][j] : minVal);
			}
		}
		return minVal;
	}

	/**
	 * Maps min..max to 0..1; when all values are equal (max == min) they become 0.
	 */
	private void normalize(double[][] data, double min, double max) {
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				data[i][j] = (data[i][j] - min) / (max > min ? max - min : 1);
			}
		}
	}
}
