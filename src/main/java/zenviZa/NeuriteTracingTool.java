/*
 * Traces neurites on an ImageJ canvas with a live-wire. A single press snaps to the strongest
 * eigenvalue near the cursor and makes it the seed. It then builds the live-wire cost matrix from
 * that seed on a background thread. Mouse moves ask the live-wire for a smoothed shortest path to
 * a snapped target, reverse that path and show it in a yellow ROI. A second press within the
 * threshold grows the path, turns the ROI cyan and hands it to the shared controller. The handlers
 * share dataPath, roi and traceNeurite, and closeTool detaches them from the canvas.
 */
package zenviZa;

import controllers.ZenviZaController;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import zenviZa.operators.LiveWire;

/**
 * This class implements the MouseListener and MouseMotionListener interfaces
 * to trace neurites on an image canvas with a live-wire.
 */
public class NeuriteTracingTool implements MouseListener, MouseMotionListener {

	protected ImagePlus imp;
	protected ImageCanvas canvas;

	protected float[] eigenvalue;
	protected float[][] eigenvector;

	protected LiveWire livewire;
	protected Point begin;// not use
	protected Point seed;
	protected Point target;
	protected LiveWireRoi roi;

	private double gamma;
	private int smooth;

	protected Point[] dataPath;

	/**
	 * Counts finished neurites; it is incremented only in doubleClickTask.
	 */
	protected int idx = 0;
	protected boolean traceNeurite = false;

	protected int sx = 0; // screen coordinate x
	protected int sy = 0;
	/**
	 * x1/y1 hold the last press and x2/y2 the last move, both in image pixels.
	 */
	protected int x1 = 0; // offscreen coordinate x
	protected int x2 = 0;
	protected int y1 = 0;
	protected int y2 = 0;

	private long mouseDownTime;
	/**
	 * Milliseconds between two presses that make a double click.
	 */
	private long DOUBLE_CLICK_THRESHOLD = 450;

	/** Neurite Tracings controllor */
	private ZenviZaController ntc;

	public NeuriteTracingTool(ImagePlus imp, ImageCanvas canvas,
			float[] eigenvalue, float[][] eigenvector) {
		this.imp = imp;
		this.canvas = canvas;
		this.eigenvalue = eigenvalue;
		this.eigenvector = eigenvector;

		ntc = ZenviZaController.getInstance();

		livewire = new LiveWire(imp.getWidth(), imp.getHeight(), eigenvalue,
				eigenvector);

		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);
		IJ.showStatus("ridge done");
		gamma = 0.7;
		smooth = 11;
		updateMaxPoint(10, 10);
	}

	private void oneClickTask() {
		seed = updateMaxPoint(x1, y1);

		// A non-null dataPath means a path is in progress, so the current segment is grown rather
		// than a new ROI being started at the seed.
		if (dataPath != null) {
			roi.growPath();
			imp.setRoi(roi);
		} else {
			traceNeurite = true;
			int seedX = canvas.screenX(seed.x);
			int seedY = canvas.screenY(seed.y);
			roi = new LiveWireRoi(seedX, seedY, imp);
			roi.setStrokeColor(Color.YELLOW);
			imp.setRoi(roi);
		}

		// The live-wire is reset and reseeded before the thread starts, so the cost matrix is
		// built from the new seed.
		livewire.clearData();
		livewire.setSeed(seed);

		// livewire generates the cost matrix for the live-wire search
		// in a separate thread
		Thread lwt = new Thread(new Runnable() {
			public void run() {
				livewire.generateCostMatrix(seed.x, seed.y, gamma);
			}
		});
		lwt.start();
	}

	private void doubleClickTask() {
		if (dataPath != null) { // complete neurite tracing
			roi.growPath();
			roi.setStrokeColor(Color.CYAN);
			imp.setRoi(roi);

			idx++;// increment index
			traceNeurite = false;
			dataPath = null;

			ntc.addNeurite(roi);
		}
	}

	public void mouseMoved(MouseEvent e) {
		sx = e.getX();
		sy = e.getY();
		int xt = canvas.offScreenX(sx);
		int yt = canvas.offScreenY(sy);

		// Work is done only when the pointer moves to a different image pixel.
		if (traceNeurite && (xt != x2 || yt != y2)) {
			x2 = xt;
			y2 = yt;
			target = updateMaxPoint(x2, y2);
			// Until a path can be built, a NullPointerException is caught and shows "wait", and
			// dataPath keeps its previous value.
			try {
				dataPath = livewire.getSmoothShortesPath(target, smooth);
				invert();
			} catch (NullPointerException ex) {
				IJ.showStatus("wait");
			}
			if (dataPath != null) {
				roi.updatePath(dataPath);
				imp.setRoi(roi);
			}
		}
		if (!traceNeurite && (xt != x2 || yt != y2)) {
			updateMaxPoint(x2, y2);
		}
		ntc.displayStoredNeurites();
	}

	public void mousePressed(MouseEvent e) {

		sx = e.getX();
		sy = e.getY();

		x1 = canvas.offScreenX(sx);
		y1 = canvas.offScreenY(sy);

		livewire.stopGenerating = true;

		// Example: presses at t and t+300 ms give 300 <= 450, which is a double click. Because
		// mouseDownTime starts at 0, the first press is always single.
		boolean doubleClick = (System.currentTimeMillis() - mouseDownTime) <= DOUBLE_CLICK_THRESHOLD;
		mouseDownTime = System.currentTimeMillis();
		if (doubleClick == false) {
			oneClickTask();
		} else {
			doubleClickTask();
		}
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void closeTool() {
		canvas.removeMouseListener(this);
		canvas.removeMouseMotionListener(this);
	}

	/**
	 * Reverses dataPath in place and returns the same array. For length 5 it swaps 0↔4 and 1↔3,
	 * and index 2 stays put.
	 */
	protected Point[] invert() {
		int times = dataPath.length / 2;
		int finalIdx = dataPath.length - 1;
		for (int i = 0; i < times; i++) {
			Point temp = dataPath[i];
			dataPath[i] = dataPath[finalIdx];
			dataPath[finalIdx] = temp;
			finalIdx--;
		}
		return dataPath;
	}

	Roi horROI = null;
	Roi verROI = null;

	/**
	 * Scans the 8x8 window x-4..x+3, y-4..y+3 for the largest eigenvalue, skipping columns outside
	 * the image and indices that fall outside the array. If no value exceeds Double.MIN_VALUE, the result is (0, 0).
	 */
	protected Point updateMaxPoint(int x, int y) {
		int wSize = 4;
		int width = imp.getWidth();
		Point max = new Point();
		double mv = Double.MIN_VALUE;
		for (int i = (y - wSize); i < (y + wSize); i++) {
			for (int j = (x - wSize); j < (x + wSize); j++) {
				try {
					// Without the j check, a column left of the image would wrap into the previous
					// row. For example, width*i-2 reads the end of row i-1. Rows outside the image
					// fall outside the array and are caught instead.
					if (0 <= j && j < width && mv < eigenvalue[width * i + j]) {
						mv = eigenvalue[width * i + j];
						max.setLocation(j, i);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
		}
		return max;
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	public void setSmooth(int smooth) {
		this.smooth = smooth;
	}
}
