/*
 * Traces ridge lines through a per-pixel eigen field: each pixel holds an eigenvalue in ev and its
 * eigenvector in evx/evy, all indexed [row][col]. trackingRidge walks pixel by pixel from a start
 * point. At each step it ranks the three neighbours lying in the current direction by eigenvalue
 * magnitude, and it accepts a step only if that neighbour's eigenvector stays close to the
 * heading. Visited pixels are marked in segmentLine, which persists across calls on one instance,
 * so later traces stop where earlier ones passed. stepTracking takes a single such step without
 * the direction test, and costFunction scores a move between two pixels from eigenvector alignment
 * and normalized eigenvalue.
 */
package zenviZa;

import ij.util.Tools;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Vector;
import java.util.prefs.Preferences;

import utils.Geometric;

public class TrackingRidges {

	/**
	 * x component of the eigenvector at each pixel, indexed [row][col] like evy and ev; row index
	 * grows downward.
	 */
	private float[][] evx;
	private float[][] evy;
	private float[][] ev;
	/**
	 * Holds 1 for each pixel trackingRidge has appended to a path; it stays set across calls, so
	 * it also stops later traces.
	 */
	private int[][] segmentLine;
	private int width;
	private int height;
	private Point[] fPath;
	/**
	 * Largest eigenvalue, set only by the flattened-array constructor; costFunction divides
	 * eigenvalues by it.
	 */
	private float lambdaMax;
	private Preferences prefs;

	/**
	 * 
	 * @param evx
	 *            is a (height x width) matrix with the x component of the
	 *            associated eigenvector to the eigenvalue larger than lambda in
	 *            its corresponding pixel position.
	 * @param evy
	 *            is a (height x width) matrix with the y component of the
	 *            associated eigenvector to the eigenvalue larger than lambda in
	 *            its corresponding pixel position.
	 * @param ev
	 *            is a (height x width) matrix with the eigenvalue larger than
	 *            lambda in its corresponding pixel position.
	 */
	public TrackingRidges(final int x, final int y, final float[][] evx, final float[][] evy, final float[][] ev) {
		// Stores references to the given arrays rather than copies, so later changes by the caller
		// are seen here; dimensions come from ev, which needs at least one row.
		this.evx = evx;
		this.evy = evy;
		this.ev = ev;

		this.height = ev.length;
		this.width = ev[0].length;

		segmentLine = new int[ev.length][ev[0].length];

		prefs = Preferences.userRoot().node("NEURITE_SEGMENT");
	}

	public TrackingRidges(final int x, final int y, final float[][] vector, final float lambda[], final int width,
			final int height) {
		evx = new float[height][width];
		evy = new float[height][width];
		ev = new float[height][width];
		// Unflattens row-major arrays: pixel at row i, column j sits at index width*i+j, so with
		// width 10, row 2, column 3 is index 23; vector[k][0] and vector[k][1] are the x and y
		// components.
		for (int i = 0; i < height; i++)
			for (int j = 0; j < width; j++) {
				evx[i][j] = vector[width * i + j][0];
				evy[i][j] = vector[width * i + j][1];
				ev[i][j] = lambda[width * i + j];
			}
		// Tools.getMinMax returns {min, max}, so this keeps the largest value of lambda.
		lambdaMax = (float) Tools.getMinMax(lambda)[1];
		this.height = height;
		this.width = width;

		segmentLine = new int[ev.length][ev[0].length];

		prefs = Preferences.userRoot().node("NEURITE_SEGMENT");
	}

	/**
	 * Follows a ridge from current, away from parent, and returns the visited pixels in order,
	 * without current itself; min and max bound the eigenvalue a pixel may have to join the path.
	 */
	public Point[] trackingRidge(Point current, Point parent, double min, double max) {

		int ren = current.y;
		int col = current.x;
		// Half-width in degrees of each direction sector; the default 25 gives 50-degree sectors
		// centred on 0, 90, 180 and 270 and 40-degree diagonal sectors between them.
		int th = prefs.getInt("ridge_angle", 25);
		final Vector<Point> path = new Vector<Point>();

		Point2D.Double current_ev = new Point2D.Double(evx[ren][col], evy[ren][col]);
		// Eigenvectors have no inherent sign, so the first heading is flipped to point from parent
		// toward current.
		double sign = Math.signum(Geometric.dotProduct(current_ev,
				new Point2D.Double(current.x - parent.x, current.y - parent.y)));
		Point2D.Double t_0 = new Point2D.Double(current_ev.x * sign, current_ev.y * sign);
		Point2D.Double t_i = new Point2D.Double(0, 0);
		boolean finish = true;

		while (finish) {
			finish = false;
			// Each step re-orients the new pixel's eigenvector to agree with the previous heading
			// t_0, so the trace cannot reverse direction.
			sign = Math.signum(Geometric.dotProduct(current_ev, t_0));
			t_i.setLocation(current_ev.x * sign, current_ev.y * sign);
			double theta = Geometric.angle(t_i);

			// Only interior pixels are expanded, which keeps every neighbour index inside the
			// arrays; reaching the border ends the trace.
			if (0 < ren && ren < height - 1 && 0 < col && col < width - 1) {

				// Tries the three neighbours in the sector facing theta, strongest absolute
				// eigenvalue first, and takes the first that passes the alignment test.
				for (int i = 0; i < 3; i++) {
					int tren = 0;
					int tcol = 0;
					// Example with th 25: theta 10 falls here, and the candidates are up-right,
					// right and down-right; theta 90 (third branch) steps toward row+1.
					if (360 - th <= theta && theta <= 360 || 0 <= theta && theta <= th) {
						// If the two largest magnitudes tie, max returns all zeros, no case
						// matches, and the candidate is the current pixel itself.
						int idx = max(ev[ren - 1][col + 1], ev[ren][col + 1], ev[ren + 1][col + 1])[i];
						switch (idx) {
						case 1:
							tren--;
							tcol++;
							break;
						case 2:
							tcol++;
							break;
						case 3:
							tren++;
							tcol++;
							break;
						}

					} else if (th < theta && theta < (90 - th)) {
						int idx = max(ev[ren][col + 1], ev[ren + 1][col + 1], ev[ren + 1][col])[i];
						switch (idx) {
						case 1:
							tcol++;
							break;
						case 2:
							tren++;
							tcol++;
							break;
						case 3:
							tren++;
							break;
						}

					} else if ((90 - th) <= theta && theta <= (90 + th)) {
						int idx = max(ev[ren + 1][col + 1], ev[ren + 1][col], ev[ren + 1][col - 1])[i];
						switch (idx) {
						case 1:
							tren++;
							tcol++;
							break;
						case 2:
							tren++;
							break;
						case 3:
							tren++;
							tcol--;
							break;
						}

					} else if ((90 + th) < theta && theta < (180 - th)) {
						int idx = max(ev[ren + 1][col], ev[ren + 1][col - 1], ev[ren][col - 1])[i];
						switch (idx) {
						case 1:
							tren++;
							break;
						case 2:
							tren++;
							tcol--;
							break;
						case 3:
							tcol--;
							break;
						}

					} else if ((180 - th) <= theta && theta <= (180 + th)) {
						int idx = max(ev[ren + 1][col - 1], ev[ren][col - 1], ev[ren - 1][col - 1])[i];
						switch (idx) {
						case 1:
							tren++;
							tcol--;
							break;
						case 2:
							tcol--;
							break;
						case 3:
							tren--;
							tcol--;
							break;
						}

					} else if ((180 + th) < theta && theta < (270 - th)) {
						int idx = max(ev[ren][col - 1], ev[ren - 1][col - 1], ev[ren - 1][col])[i];
						switch (idx) {
						case 1:
							tcol--;
							break;
						case 2:
							tren--;
							tcol--;
							break;
						case 3:
							tren--;
							break;
						}

					} else if ((270 - th) <= theta && theta <= (270 + th)) {
						int idx = max(ev[ren - 1][col - 1], ev[ren - 1][col], ev[ren - 1][col + 1])[i];
						switch (idx) {
						case 1:
							tren--;
							tcol--;
							break;
						case 2:
							tren--;
							break;
						case 3:
							tren--;
							tcol++;
							break;
						}

					} else if ((270 + th) < theta && theta <= (360 - th)) {
						int idx = max(ev[ren - 1][col], ev[ren - 1][col + 1], ev[ren][col + 1])[i];
						switch (idx) {
						case 1:
							tren--;
							break;
						case 2:
							tren--;
							tcol++;
							break;
						case 3:
							tcol++;
							break;
						}
					}

					Point2D.Double t_ev = new Point2D.Double(evx[ren + tren][col + tcol], evy[ren + tren][col + tcol]);
					// s orients the candidate's eigenvector to point the same way as the current
					// heading t_i.
					double s = Math.signum(Geometric.dotProduct(t_ev, t_i));
					Point2D.Double t_temp = new Point2D.Double(t_ev.x * s, t_ev.y * s);
					// Dot product of the heading with the candidate's oriented eigenvector; for
					// unit vectors this is the cosine of the turn.
					double dp = Geometric.dotProduct(t_i, t_temp);

					// ridge_curve is stored in tenths: the default 8 gives 0.8, about a 37-degree
					// turn for unit vectors.
					double maxDiff = prefs.getDouble("ridge_curve", 8) / 10;
					if (dp > maxDiff) {
						ren += tren;
						col += tcol;
						finish = true;
						break;
					}
				}
				// Stops on an already marked pixel, on an eigenvalue outside [min, max], or when
				// no candidate passed; in the first two cases ren and col have already moved, but
				// the pixel is not added.
				if (segmentLine[ren][col] == 1 || !(min <= ev[ren][col] && ev[ren][col] <= max) || !finish)
					break;

				path.add(new Point(col, ren));
				segmentLine[ren][col] = 1;
				parent = new Point(current);
				current = new Point(col, ren);
				// The accepted heading becomes the reference for orienting the next eigenvector.
				t_0 = new Point2D.Double(t_i.x, t_i.y);
				current_ev = new Point2D.Double(evx[ren][col], evy[ren][col]);

			} else
				finish = false;

		}
		Point[] out = new Point[path.size()];
		path.toArray(out);
		return out;
	}

	/**
	 * Takes one step from p toward the neighbour with the largest absolute eigenvalue in the
	 * sector of p's eigenvector, oriented away from parent, and returns p unchanged on the image
	 * border. Unlike trackingRidge it uses a fixed 25-degree half-width, no alignment test and no
	 * marking, and it prints theta to standard output.
	 */
	public Point stepTracking(final Point p, final Point parent) {
		int ren = p.y;
		int col = p.x;
		int th = 25;

		if (ren != 0 && col != 0 && ren != height - 1 && col != width - 1) {
			Point2D.Double t_0 = new Point2D.Double(evx[parent.y][parent.x], evy[parent.y][parent.x]);
			Point2D.Double current_ev = new Point2D.Double(evx[ren][col], evy[ren][col]);
			double theta = Geometric.angle(current_ev);
			double sign = Math.signum(Geometric.dotProduct(new Point2D.Double(evx[ren][col], evy[ren][col]),
					new Point2D.Double(p.x - parent.x, p.y - parent.y)));
			// Adding 180 to theta is the same as negating the eigenvector: theta 200 with a
			// negative sign becomes 20, and the step goes right.
			theta = sign >= 0 ? theta : (theta + 180) % 360;
			System.out.println("theta = " + theta);

			if (360 - th <= theta && theta <= 360 || 0 <= theta && theta <= th) {
				// Only the strongest candidate is used; a tie for largest gives index 0, no case
				// matches, and p's own position is returned.
				int idx = max(ev[ren - 1][col + 1], ev[ren][col + 1], ev[ren + 1][col + 1])[0];
				switch (idx) {
				case 1:
					ren--;
					col++;
					break;
				case 2:
					col++;
					break;
				case 3:
					ren++;
					col++;
					break;
				}

			} else if (th < theta && theta < (90 - th)) {
				int idx = max(ev[ren][col + 1], ev[ren + 1][col + 1], ev[ren + 1][col])[0];
				switch (idx) {
				case 1:
					col++;
					break;
				case 2:
					ren++;
					col++;
					break;
				case 3:
					ren++;
					break;
				}

			} else if ((90 - th) <= theta && theta <= (90 + th)) {
				int idx = max(ev[ren + 1][col + 1], ev[ren + 1][col], ev[ren + 1][col - 1])[0];
				switch (idx) {
				case 1:
					ren++;
					col++;
					break;
				case 2:
					ren++;
					break;
				case 3:
					ren++;
					col--;
					break;
				}

			} else if ((90 + th) < theta && theta < (180 - th)) {
				int idx = max(ev[ren + 1][col], ev[ren + 1][col - 1], ev[ren][col - 1])[0];
				switch (idx) {
				case 1:
					ren++;
					break;
				case 2:
					ren++;
					col--;
					break;
				case 3:
					col--;
					break;
				}

			} else if ((180 - th) <= theta && theta <= (180 + th)) {
				int idx = max(ev[ren + 1][col - 1], ev[ren][col - 1], ev[ren - 1][col - 1])[0];
				switch (idx) {
				case 1:
					ren++;
					col--;
					break;
				case 2:
					col--;
					break;
				case 3:
					ren--;
					col--;
					break;
				}

			} else if ((180 + th) < theta && theta < (270 - th)) {
				int idx = max(ev[ren][col - 1], ev[ren - 1][col - 1], ev[ren - 1][col])[0];
				switch (idx) {
				case 1:
					col--;
					break;
				case 2:
					ren--;
					col--;
					break;
				case 3:
					ren--;
					break;
				}

			} else if ((270 - th) <= theta && theta <= (270 + th)) {
				int idx = max(ev[ren - 1][col - 1], ev[ren - 1][col], ev[ren - 1][col + 1])[0];
				switch (idx) {
				case 1:
					ren--;
					col--;
					break;
				case 2:
					ren--;
					break;
				case 3:
					ren--;
					col++;
					break;
				}

			} else if ((270 + th) < theta && theta <= (360 - th)) {
				int idx = max(ev[ren - 1][col], ev[ren - 1][col + 1], ev[ren][col + 1])[0];
				switch (idx) {
				case 1:
					ren--;
					break;
				case 2:
					ren--;
					col++;
					break;
				case 3:
					col++;
					break;
				}
			}
			return new Point(col, ren);

		} else
			return p;
	}

	/**
	 * Cost of moving from p to q, weighting eigenvalue strength against direction agreement by
	 * gamma in [0,1]. p and q must differ and both eigenvectors must be nonzero, since each vector
	 * is divided by its length.
	 */
	public double costFunction(Point p, Point q, double gamma) {
		double xt = q.x - p.x;
		double yt = q.y - p.y;
		Point2D.Double Dpq = new Point2D.Double(xt / Math.sqrt(xt * xt + yt * yt), yt / Math.sqrt(xt * xt + yt * yt));
		xt = evx[p.y][p.x];
		yt = evy[p.y][p.x];
		Point2D.Double Wp = new Point2D.Double(xt / Math.sqrt(xt * xt + yt * yt), yt / Math.sqrt(xt * xt + yt * yt));
		xt = evx[q.y][q.x];
		yt = evy[q.y][q.x];
		Point2D.Double Wq = new Point2D.Double(xt / Math.sqrt(xt * xt + yt * yt), yt / Math.sqrt(xt * xt + yt * yt));

		double Spq = Math.abs(Wp.x * Dpq.x + Wp.y * Dpq.y);
		double Sqp = Math.abs(Dpq.x * Wq.x + Dpq.y * Wq.y);

		// Each absolute cosine lies in [0,1], so costV lies in [0,1]: it is 0 when both
		// eigenvectors lie along p-q and 1 when both are perpendicular to it.
		double costV = 0.5 * (Math.sqrt(1 - Spq) + Math.sqrt(1 - Sqp));

		// Non-positive eigenvalues count as zero strength. For example, ev at q equal to half of
		// lambdaMax gives costL 0.5, and with costV 0 and gamma 0.5 the total is 0.25.
		double ro = ev[q.y][q.x] > 0 ? ev[q.y][q.x] / lambdaMax : 0;
		double costL = 1 - ro;
		double totalCost = gamma * costL + (1 - gamma) * costV;
		return totalCost;
	}

	/**
	 * Negates every entry in place and returns the same array; each row is taken to be as long as
	 * the first.
	 */
	private double[][] negative(double[][] m) {
		for (int r = 0; r < m.length; r++)
			for (int c = 0; c < m[0].length; c++)
				m[r][c] = -m[r][c];

		return m;
	}

	// Positions (1..3) of the arguments ordered by decreasing absolute value
	private int[] max(double a, double b, double c) {
		// Comparisons are strict: if the largest magnitude is tied, no branch runs and all entries
		// stay 0, while a tie only for second place falls to the else branches. Example: (-5, 2,
		// 3) gives magnitudes 5, 2, 3 and the result {1, 3, 2}.
		int[] sort = new int[3];
		a = Math.abs(a);
		b = Math.abs(b);
		c = Math.abs(c);

		if (a > b && a > c) {
			sort[0] = 1;
			if (b > c) {
				sort[1] = 2;
				sort[2] = 3;
			} else {
				sort[1] = 3;
				sort[2] = 2;
			}
		}

		else if (b > a && b > c) {
			sort[0] = 2;
			if (a > c) {
				sort[1] = 1;
				sort[2] = 3;
			} else {
				sort[1] = 3;
				sort[2] = 1;
			}
		}

		else if (c > a && c > b) {
			sort[0] = 3;
			if (a > b) {
				sort[1] = 1;
				sort[2] = 2;
			} else {
				sort[1] = 2;
				sort[2] = 1;
			}
		}

		return sort;
	}

	// Positions (1..3) of the arguments ordered by increasing absolute value
	private int[] min(double a, double b, double c) {
		// Mirrors max with reversed comparisons; a tie for smallest leaves {0, 0, 0}, as with (4,
		// -1, 1).
		int[] sort = new int[3];
		a = Math.abs(a);
		b = Math.abs(b);
		c = Math.abs(c);

		if (a < b && a < c) {
			sort[0] = 1;
			if (b < c) {
				sort[1] = 2;
				sort[2] = 3;
			} else {
				sort[1] = 3;
				sort[2] = 2;
			}
		}

		else if (b < a && b < c) {
			sort[0] = 2;
			if (a < c) {
				sort[1] = 1;
				sort[2] = 3;
			} else {
				sort[1] = 3;
				sort[2] = 1;
			}
		}

		else if (c < a && c < b) {
			sort[0] = 3;
			if (a < b) {
				sort[1] = 1;
				sort[2] = 2;
			} else {
				sort[1] = 2;
				sort[2] = 1;
			}
		}

		return sort;
	}

	public int[][] getSegmentedLine() {
		// Returns the live marking array itself, so changes by the caller affect which pixels
		// later traces treat as visited.
		return segmentLine;
	}

	public Point[] getFPath() {
		return fPath;
	}
}
