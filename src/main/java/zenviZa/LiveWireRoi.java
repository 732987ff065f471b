package zenviZa;

import ij.ImagePlus;
import ij.gui.PolygonRoi;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Polyline of a live-wire tracing. The path holds the committed points, fixed by growPath, followed
 * by the preview that updatePath replaces each time. All points are in image coordinates.
 */
public class LiveWireRoi extends PolygonRoi {

	/** number of leading points fixed by growPath */
	private int nCommitted = 1;

	/**
	 * Starts the path at the screen point (sx, sy) of imp's canvas. The roi is built complete, not
	 * in ImageJ's interactive state, so only the tracing tools add points to it.
	 */
	public LiveWireRoi(int sx, int sy, ImagePlus imp) {
		super(new int[]{imp.getCanvas().offScreenX(sx)}, new int[]{imp.getCanvas().offScreenY(sy)}, 1, POLYLINE);
	}

	/**
	 * The shown path becomes the committed points followed by path. A first point that repeats the
	 * last committed one is not added twice.
	 */
	public void updatePath(Point[] path) {
		int[] gx = getGlobalXCoordinates();
		int[] gy = getGlobalYCoordinates();
		int skip = (path.length > 0 && path[0].x == gx[nCommitted - 1] && path[0].y == gy[nCommitted - 1]) ? 1 : 0;
		int n = nCommitted + path.length - skip;
		int[] px = new int[n];
		int[] py = new int[n];
		System.arraycopy(gx, 0, px, 0, nCommitted);
		System.arraycopy(gy, 0, py, 0, nCommitted);
		for (int i = skip; i < path.length; i++) {
			px[nCommitted + i - skip] = path[i].x;
			py[nCommitted + i - skip] = path[i].y;
		}
		setPath(px, py, n);
	}

	/** Commits the shown path; later updatePath calls append after it. */
	public void growPath() {
		nCommitted = nPoints;
	}

	private void setPath(int[] px, int[] py, int n) {
		Rectangle r = getBounds();
		for (int i = 0; i < n; i++) {
			px[i] -= r.x;
			py[i] -= r.y;
		}
		xp = px;
		yp = py;
		xp2 = new int[n];
		yp2 = new int[n];
		nPoints = n;
		maxPoints = n;
		// moves the origin to the new bounding box and makes the points relative to it
		resetBoundingRect();
		cachedMask = null;
		if (imp != null) imp.draw();
	}

	public int[] getGlobalXCoordinates() {
		int[] out = new int[nPoints];
		int x = getBounds().x;
		for (int i = 0; i < nPoints; i++) out[i] = x + xp[i];
		return out;
	}

	public int[] getGlobalYCoordinates() {
		int[] out = new int[nPoints];
		int y = getBounds().y;
		for (int i = 0; i < nPoints; i++) out[i] = y + yp[i];
		return out;
	}

	/** x coordinates relative to getStartLocationX */
	public int[] getXCoordinates() {
		int[] out = getGlobalXCoordinates();
		int start = getStartLocationX();
		for (int i = 0; i < out.length; i++) out[i] -= start;
		return out;
	}

	/** y coordinates relative to getStartLocationY */
	public int[] getYCoordinates() {
		int[] out = getGlobalYCoordinates();
		int start = getStartLocationY();
		for (int i = 0; i < out.length; i++) out[i] -= start;
		return out;
	}

	public int getStartLocationX() {
		return getBounds().x + xp[0];
	}

	public int getStartLocationY() {
		return getBounds().y + yp[0];
	}

	public int getxEnd() {
		return getBounds().x + xp[nPoints - 1];
	}

	public int getyEnd() {
		return getBounds().y + yp[nPoints - 1];
	}

	/** Length of the path in pixels, whatever the image's calibration. */
	public double getLength() {
		return getUncalibratedLength();
	}
}
