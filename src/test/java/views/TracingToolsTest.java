/*
 * Checks the Neurite Tracer window's tracing tools on synthetic images: segmentation with the
 * ridge button, live-wire drawing of a neurite along a dark line, and editing a traced neurite by
 * retracing from one end. Each test opens its own tracer. Drawing or editing before segmentation,
 * or editing before any tracing, only shows a message. Traces are made through mouse events on the
 * canvas, and the tests wait for the table to gain a row before reading the neurite back.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import controllers.ZenviZaController;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Random;
import java.util.prefs.Preferences;

import org.junit.Test;

import zenviZa.LiveWireRoi;
import zenviZa.Neurite;

import support.TestSupport;

public class TracingToolsTest extends TestSupport {

    @Test
    public void segmentShowsTheSegmentedImages() {
        ZenviZaController tracer = openTracer(curveStack(1));
        // With this box on, segmentation also opens its intermediate images, found here by title.
        tracer.showSegImageCheckBox.setSelected(true);
        click(tracer.ridgeButton);
        assertNotNull(WindowManager.getImage("maximum ridge points"));
        assertNotNull(WindowManager.getImage("eigenvalue max"));
    }

    /** At a scale other than 2, a diagonal line is as strong a ridge as a horizontal one. */
    @Test
    public void segmentAtAnotherScaleSeesEveryDirectionAlike() {
        // a dark line across the left half, a diagonal one through (96, 80) on the right
        ByteProcessor bp = new ByteProcessor(128, 128);
        for (int y = 0; y < 128; y++)
            for (int x = 0; x < 128; x++) {
                // d is the distance to the line: y - 40 for the left half, and on the right the
                // perpendicular distance to the line x - y = 16, which runs through (96, 80).
                double d = x < 64 ? y - 40 : (x - 96 - y + 80) / Math.sqrt(2);
                // A Gaussian dip from 200 down to 10 on the line, so both lines have the same
                // profile across them.
                bp.set(x, y, (int) (200 - 190 * Math.exp(-d * d / 4.5)));
            }
        ZenviZaController tracer = openTracer(new ImagePlus("lines", bp));
        onEdt(() -> tracer.minScaleSpinner.setValue(4));
        tracer.showSegImageCheckBox.setSelected(true);
        click(tracer.ridgeButton);
        ImageProcessor lmax = WindowManager.getImage("eigenvalue max").getProcessor();
        // The diagonal's response must be within 1% of the horizontal line's.
        assertEquals(lmax.getf(32, 40), lmax.getf(96, 80), lmax.getf(32, 40) / 100);
    }

    @Test
    public void drawNeuriteFollowsTheLine() {
        ImagePlus imp = curveStack(1);
        ZenviZaController tracer = openTracer(imp);
        clickLater(tracer.livewireToggleButton);
        // Drawing before segmentation only shows this message.
        assertEquals("First do Segmentation", answer("OK"));

        click(tracer.ridgeButton);
        // the toggle stays pressed after the error; this click lifts it and starts the tool
        click(tracer.livewireToggleButton);
        // Traces along the frame-1 curve through x = 30, 60 and 90.
        traceCurve(imp, 30, 60, 90);
        waitFor(() -> tracer.getDataTable().getRowCount() == 1);

        assertEquals("N-1", tracer.getDataTable().getValueAt(0, 0));
        LiveWireRoi roi = tracer.getNeurite(0).getRoi();
        // Every point stays within 2 pixels of the curve.
        assertTrue(distanceFromCurve(roi, 1) <= 2);
        // Both ends lie within 4 pixels of the first and last clicked x.
        assertTrue(Math.abs(roi.getStartLocationX() - 30) <= 4 && Math.abs(roi.getxEnd() - 90) <= 4);
        int[] xs = roi.getGlobalXCoordinates();
        int[] ys = roi.getGlobalYCoordinates();
        // Sums the step lengths between path points, so a diagonal step adds about 1.414, to match
        // the length in table column 3.
        double length = 0;
        for (int i = 1; i < xs.length; i++)
            length += Math.hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
        assertEquals(length, ((Number) tracer.getDataTable().getValueAt(0, 3)).doubleValue(), 0.01);

        // an even smoothing window, as typed in the configuration window, keeps to the line too
        Preferences prefs = Preferences.userRoot().node("NEURITE_SEGMENT");
        // Put before the toggle click and removed just after it, so only the tool that click
        // starts sees the value.
        prefs.putInt("lw_smooth", 4);
        click(tracer.livewireToggleButton);
        prefs.remove("lw_smooth");
        traceCurve(imp, 30, 60, 90);
        waitFor(() -> tracer.getDataTable().getRowCount() == 2);
        assertTrue(distanceFromCurve(tracer.getNeurite(1).getRoi(), 1) <= 2);
    }

    /** A neurite that runs to the image's edge is traced from the edge it is clicked at. */
    @Test
    public void drawNeuriteStartsAtTheImageEdge() {
        // a dark line across the whole image, darker to the right, with some noise
        Random noise = new Random(1);
        ByteProcessor bp = new ByteProcessor(128, 128);
        for (int y = 0; y < 128; y++)
            for (int x = 0; x < 128; x++)
                bp.set(x, y, (int) (200 + noise.nextInt(6)
                        - (100 + 90 * x / 127.0) * Math.exp(-(y - 64) * (y - 64) / 4.5)));
        ImagePlus imp = new ImagePlus("edge", bp);
        ZenviZaController tracer = openTracer(imp);
        click(tracer.ridgeButton);
        click(tracer.livewireToggleButton);
        // The press is one pixel in from the left edge; the trace must start within 5 pixels of
        // the edge.
        mouse(imp.getCanvas(), MouseEvent.MOUSE_PRESSED, 1, 64);
        int startX = ((LiveWireRoi) imp.getRoi()).getStartLocationX();
        assertTrue(startX + " is not at the left edge", 0 <= startX && startX <= 5);
        moveUntilPathEndsNear(imp, 60, 64);
        // A pause once the path ends near (60, 64), then two presses finish the trace.
        IJ.wait(500);
        mouse(imp.getCanvas(), MouseEvent.MOUSE_PRESSED, 60, 64);
        mouse(imp.getCanvas(), MouseEvent.MOUSE_PRESSED, 60, 64);
        waitFor(() -> tracer.getDataTable().getRowCount() == 1);
        // The stored neurite begins where the press began the trace.
        assertEquals(startX, tracer.getNeurite(0).getBeginPoint().x);
    }

    @Test
    public void editTracingsRetracesFromAnEnd() {
        ImagePlus imp = curveStack(1);
        ZenviZaController tracer = openTracer(imp);
        click(tracer.ridgeButton);
        clickLater(tracer.editDrawingsToggleButton);
        // Editing before any tracing only shows this message.
        assertEquals("First trace a neurite", answer("OK"));

        click(tracer.livewireToggleButton);
        traceCurve(imp, 40, 70);
        waitFor(() -> tracer.getDataTable().getRowCount() == 1);
        Neurite traced = tracer.getNeurite(0);

        click(tracer.editDrawingsToggleButton);
        int endX = traced.getEndPoint().x, endY = traced.getEndPoint().y;
        mouse(imp.getCanvas(), MouseEvent.MOUSE_MOVED, endX, endY);
        // Hovering over the neurite's end marks it yellow as the one to edit.
        assertEquals(Color.yellow, traced.getRoi().getStrokeColor());
        // Pressing at the end retraces from there to x = 95 on the curve; two presses finish.
        mouse(imp.getCanvas(), MouseEvent.MOUSE_PRESSED, endX, endY);
        int y = (int) Math.round(curveY(95, 1));
        moveUntilPathEndsNear(imp, 95, y);
        IJ.wait(500);
        mouse(imp.getCanvas(), MouseEvent.MOUSE_PRESSED, 95, y);
        mouse(imp.getCanvas(), MouseEvent.MOUSE_PRESSED, 95, y);

        assertEquals(1, tracer.getDataTable().getRowCount());
        Neurite edited = tracer.getNeurite(0);
        assertEquals("N-1", edited.getName());
        // The edited neurite keeps one end near x = 40 and gains one near x = 95, whichever is its
        // begin point.
        assertTrue(Math.abs(edited.getBeginPoint().x - 40) <= 4 || Math.abs(edited.getEndPoint().x - 40) <= 4);
        assertTrue(Math.abs(edited.getBeginPoint().x - 95) <= 4 || Math.abs(edited.getEndPoint().x - 95) <= 4);
        assertTrue(distanceFromCurve(edited.getRoi(), 1) <= 2);
    }
}
