/*
 * Lets the user pick up an end of a stored neurite and re-trace it with the live-wire. Moving the
 * mouse without tracing highlights any neurite in the current slice that has an end within a small
 * window of the cursor. A single press starts or extends the live-wire path and builds its cost
 * matrix on a background thread. A second press within the double-click threshold ends tracing and
 * writes the result back into the controller's stored list at the selected index. selectedNeurite,
 * selectBeginPoint and localSelectionIndex are set on mouse moves and read on presses, so a
 * neurite must be hovered before a press does anything.
 */
package zenviZa;

import controllers.ZenviZaController;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class NeuriteEditTool extends NeuriteTracingTool {


    /**
     * Time of the previous press in milliseconds; it starts at 0, so the first press is never
     * taken as a double click.
     */
    private long mouseDownTime;
    private long DOUBLE_CLICK_THRESHOLD = 450;
    private Neurite selectedNeurite;
    /**
     * True when the hovered neurite was caught by its begin point, false when caught by its end
     * point.
     */
    private boolean selectBeginPoint;

    /**
     * Index of the selected neurite in the controller's stored list, or -1; every replacement
     * neurite is written back to this slot.
     */
    int localSelectionIndex = -1;
    int selectedNeuriteIndex = -1;

    private ZenviZaController ntc;

    public NeuriteEditTool(ImagePlus imp, ImageCanvas canvas, float[] eigenvalue, float[][] eigenvector, Vector<Neurite> neurites) {

        super(imp, canvas, eigenvalue, eigenvector);
        seed = new Point();
        ntc = ZenviZaController.getInstance();

        imp.killRoi();
    }

    /**
     * Does nothing unless a neurite is selected. If a path already exists it is grown, which keeps
     * the segment traced so far. Otherwise tracing starts from the selected neurite.
     */
    private void oneClickTask() {
        if(selectedNeurite != null) {
            seed = updateMaxPoint(x1, y1);
            imp.killRoi();

            //this prevents that the old path is erased
            if (dataPath != null)
                roi.growPath();
            else {
                traceNeurite = true;
                ntc.setNeurite(new Neurite(new LiveWireRoi(sx, sy, imp), selectedNeurite), localSelectionIndex);
                // The seed goes to the end opposite the one that was grabbed, overwriting the
                // point that updateMaxPoint gave.
                if(selectBeginPoint) {
                    seed.setLocation(selectedNeurite.getEndPoint());
                } else {
                    seed.setLocation(selectedNeurite.getBeginPoint());
                }
                // The roi is built from screen coordinates, like the sx, sy pair used above, so
                // the image-space seed is converted first.
                int seedX = canvas.screenX(seed.x);
                int seedY = canvas.screenY(seed.y);
                roi = new LiveWireRoi(seedX, seedY, imp);
                roi.setStrokeColor(Color.YELLOW);

            }

            livewire.clearData();
            livewire.setSeed(seed);


            // The cost matrix is built off the event thread; until it covers a pixel, mouseMoved
            // hits the null path and shows "wait".
            Thread lwt = new Thread(new Runnable() {
                @Override
                public void run() {
                    livewire.generateCostMatrix(seed.x, seed.y, 0.7);
                }
            });
            lwt.start();
        }
    }

    /**
     * The first press of a double click has already run oneClickTask, so the path was grown before
     * this commits it.
     */
    private void doubleClickTask() {


        if (dataPath != null) {

            traceNeurite = false;

            ntc.getCanvas().setDisplayList(new Vector<>());

            roi.growPath();

            // Set back to original color
            roi.setStrokeColor(selectedNeurite.getColor());

            //now we store the neurite

            dataPath = null;

            // A neurite grabbed by its begin point is rebuilt from the roi's global coordinates,
            // keeping the selected neurite's name, type, frame and colour.
            if(selectBeginPoint) {
                int[] xc = roi.getGlobalXCoordinates();
                int[] yc = roi.getGlobalYCoordinates();
                Point[] data = new Point[xc.length];

                for (int i = 0; i < xc.length; i++)
                    data[i] = new Point(xc[i], yc[i]);

                ntc.setNeurite(new Neurite(selectedNeurite.getName(), selectedNeurite.getType(), data, selectedNeurite.getFrame(), selectedNeurite.getColor()), localSelectionIndex);
            }else{
                ntc.setNeurite(new Neurite(roi, selectedNeurite), localSelectionIndex);

            }

        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        sx = e.getX();
        sy = e.getY();

        int xt = canvas.offScreenX(sx);
        int yt = canvas.offScreenY(sy);

        // if the new position is differnt from the previous one
        if ((xt != x2) || (yt != y2)) {
            x2 = xt;
            y2 = yt;
            if(traceNeurite){
                target = updateMaxPoint(x2, y2);

                try {
                    dataPath = livewire.getSmoothShortesPath(target, 11);
                    invert();
                } catch (NullPointerException exc) {

                    // the cost matrix is not ready for this pixel yet
                    IJ.showStatus("wait");
                }

                if (dataPath != null) {
                    roi.updatePath(dataPath);
                    imp.setRoi(roi);
                }

            }else{


                // Without tracing, the mouse only selects; leaving every end window drops the
                // selection and restores its colour.
                localSelectionIndex = selectNeurites();
                if(localSelectionIndex >= 0) {
                    ntc.getCanvas().setDisplayList(selectedNeurite.getRoi(), Color.yellow);
                } else {
                    if(selectedNeurite != null) {
                        ntc.getCanvas().setDisplayList(selectedNeurite.getRoi(), selectedNeurite.getColor());
                        selectedNeurite = null;
                    }

                }


            }
        }

        ntc.displayStoredNeurites();

    }

    @Override
    public void mousePressed(MouseEvent e) {
        sx = e.getX();
        sy = e.getY();

        x1 = canvas.offScreenX(sx);
        y1 = canvas.offScreenY(sy);

        // The cost matrix generating thread should always be stopped when the mouse is
        // pressed, becuase it will most certainly not be needed any more
        livewire.stopGenerating = true;

        // Detect a double click
        boolean doubleClick = (System.currentTimeMillis() - mouseDownTime) <= DOUBLE_CLICK_THRESHOLD;
        // Example: presses at 1000 ms and 1300 ms differ by 300, which is at most 450, so the
        // second press is a double click.
        mouseDownTime = System.currentTimeMillis();

        if(!doubleClick){
            oneClickTask();
        }else{
            doubleClickTask();
        }

    }

    private final int MOVEWINDOW = 7;
    /**
     * Returns the index of the first neurite in the current slice whose begin or end point lies in
     * the 7-pixel box around (x2, y2), or -1. As a side effect it sets selectedNeurite and
     * selectBeginPoint.
     */
    private int selectNeurites() {

        int hs = MOVEWINDOW/2;
         // the window were the point were search
        int bx = x2-hs;
        int by = y2-hs;

        int frame = imp.getCurrentSlice();

        // Rectangle.contains includes the left and top edges and excludes the right and bottom
        // ones. With x2 = 10, the 7-pixel box covers x 7 to 13.
        Rectangle rect = new Rectangle(
                                new Point(bx, by),
                                new Dimension(MOVEWINDOW,MOVEWINDOW)
                              );

        Vector<Neurite> neurites = ntc.getStoredNeurites();

        for(int k = 0; k < neurites.size(); k++){

            Neurite tempNeurite = neurites.get(k);

            // Just check if the Neurites frame is the same as the frame this function is running in
            if(tempNeurite.getFrame() == frame){


                Point b = tempNeurite.getBeginPoint();
                Point e = tempNeurite.getEndPoint();



                // When both ends fall in the box, the begin point wins.
                if(rect.contains(b)){
                    selectedNeurite = tempNeurite;
                    selectBeginPoint = true;
                    return k;
                } else if(rect.contains(e)) {
                    selectedNeurite = tempNeurite;
                    selectBeginPoint = false;
                    return k;
                }

            }


        }


        // On no match, selectedNeurite keeps its old value; mouseMoved clears it.
        return -1;

    }
}
