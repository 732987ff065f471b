package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import controllers.ZenviZaController;

import ij.IJ;
import ij.ImagePlus;

import java.awt.Color;
import java.awt.Point;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.Before;
import org.junit.Test;

import zenviZa.LiveWireRoi;
import zenviZa.Neurite;
import zenviZa.Ridge;

import support.TestSupport;

/**
 * Tracking across frames on a stack whose dark curve moves a little from frame to frame: a neurite
 * traced on one frame is followed onto the others by the frame and group buttons, or traced again
 * by hand with the semi-automatic buttons.
 */
public class TrackingTest extends TestSupport {

    /** Tracking reads its settings, and stores its sensitivity bounds, in the preferences. */
    @Before
    public void defaultSettings() throws Exception {
        Preferences.userRoot().node("NEURITE_SEGMENT").clear();
    }

    /** Opens the tracer on the stack, shows the frame and traces the curve there as row 0. */
    private static ZenviZaController traceOn(final ImagePlus imp, int frame) {
        ZenviZaController tracer = openTracer(imp);
        onEdt(() -> imp.setSlice(frame));
        click(tracer.ridgeButton);
        click(tracer.livewireToggleButton);
        traceCurve(imp, 30, 50, 70);
        waitFor(() -> tracer.getStoredNeurites().size() == 1);
        return tracer;
    }

    private static void select(ZenviZaController tracer, int row) {
        onEdt(() -> tracer.getDataTable().setRowSelectionInterval(row, row));
    }

    private static String frames(ZenviZaController tracer) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tracer.getDataTable().getRowCount(); i++)
            s.append(tracer.getDataTable().getValueAt(i, 2)).append(' ');
        return s.toString().trim();
    }

    /**
     * Makes a click on the row land while the next run has computed a frame and waits to show it:
     * a thread holds the image's lock, which ImagePlus.setSlice takes, clicks the row once the run
     * waits there and keeps the event thread until the run has gone on.
     */
    private static void clickRowWhenShowing(final ImagePlus imp, final JTable table, final int row) {
        final CountDownLatch locked = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (imp) {
                locked.countDown();
                waitFor(() -> running("setSlice") != null);
                final Thread run = running("setSlice");
                final int rows = table.getRowCount();
                final CountDownLatch clicked = new CountDownLatch(1);
                SwingUtilities.invokeLater(() -> {
                    clickRow(table, row, 1);
                    clicked.countDown();
                    waitFor(() -> table.getRowCount() > rows || running("invokeAndWait") == run);
                });
                waitFor(() -> clicked.getCount() == 0);
            }
        }, "click").start();
        waitFor(() -> locked.getCount() == 0);
    }

    /** A thread with the method on its stack, or null. */
    private static Thread running(String method) {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement e : t.getValue())
                if (e.getMethodName().equals(method)) return t.getKey();
        return null;
    }

    /** The neurite of the row carries the seed's name and follows the curve of its frame. */
    private static void assertFollows(ZenviZaController tracer, int row, int frame) {
        Neurite n = tracer.getNeurite(row);
        assertEquals("N-1", tracer.getDataTable().getValueAt(row, 0));
        assertEquals(frame, n.getFrame());
        assertTrue(distanceFromCurve(n.getRoi(), frame) <= 3);
    }

    @Test
    public void nextAndPreviousFrameFollowTheLine() {
        ImagePlus imp = curveStack(5);
        ZenviZaController tracer = traceOn(imp, 3);
        clickLater(tracer.nextImageButton);
        assertEquals("First select a row from table", answer("OK"));

        // a second press while the first move runs starts no second move
        select(tracer, 0);
        clickAndJoin(tracer.nextImageButton, 2);
        assertEquals(4, imp.getCurrentSlice());
        assertEquals("3 4", frames(tracer));
        assertEquals(2, tracer.getStoredNeurites().size());
        assertFollows(tracer, 1, 4);
        assertEquals("[1]", Arrays.toString(tracer.getDataTable().getSelectedRows()));

        click(tracer.stepLiveWireCheckBox);
        onEdt(() -> imp.setSlice(3));
        select(tracer, 0);
        clickAndJoin(tracer.prevImageButton);
        assertEquals(2, imp.getCurrentSlice());
        assertEquals("2 3 4", frames(tracer));
        assertFollows(tracer, 0, 2);
        assertEquals("[0]", Arrays.toString(tracer.getDataTable().getSelectedRows()));
    }

    /** A seed that gives nothing on the previous frame shifts no row, so the next seed is still read. */
    @Test
    public void previousFrameGoesOnPastASeedThatGivesNothing() {
        ImagePlus imp = curveStack(3);
        ZenviZaController tracer = openTracer(imp);
        onEdt(() -> imp.setSlice(3));
        click(tracer.ridgeButton);
        // row 0: a short stroke on the blank margin, with too few ridge points near it to track
        LiveWireRoi roi = new LiveWireRoi(imp.getCanvas().screenX(8), imp.getCanvas().screenY(8), imp);
        roi.updatePath(new Point[]{new Point(8, 8), new Point(9, 8), new Point(10, 8)});
        roi.setStrokeColor(Color.GREEN);
        onEdt(() -> tracer.addNeurite(roi));
        assertTrue(tracer.getNeurite(0).getDescriptorPoints().length < 2);
        // row 1: the curve
        click(tracer.livewireToggleButton);
        traceCurve(imp, 30, 50, 70);
        waitFor(() -> tracer.getStoredNeurites().size() == 2);

        onEdt(() -> tracer.getDataTable().setRowSelectionInterval(0, 1));
        clickAndJoin(tracer.prevImageButton);
        assertEquals("2 3 3", frames(tracer));
        assertEquals("N-2", tracer.getDataTable().getValueAt(0, 0));
        assertTrue(distanceFromCurve(tracer.getNeurite(0).getRoi(), 2) <= 3);
    }

    @Test
    public void groupsTrackFrameAfterFrame() {
        ImagePlus imp = curveStack(6);
        ZenviZaController tracer = traceOn(imp, 3);
        select(tracer, 0);
        // Stop is pressed while the first frame of the run is being added
        tracer.getDataTable().getModel().addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.INSERT && tracer.getDataTable().getRowCount() == 2)
                click(tracer.stopButton);
        });
        clickAndJoin(tracer.nextStackImageButton);
        assertEquals(4, imp.getCurrentSlice());
        assertEquals("3 4", frames(tracer));

        // the result stays selected and seeds the next run, which the end of the stack ends; a
        // click on its row while the run is under way changes nothing
        onEdt(() -> tracer.nextGroupSpinner.setValue(5));
        clickRowWhenShowing(imp, tracer.getDataTable(), 1);
        clickAndJoin(tracer.nextStackImageButton);
        assertEquals(6, imp.getCurrentSlice());
        assertEquals("3 4 5 6", frames(tracer));
        for (int f = 4; f <= 6; f++)
            assertFollows(tracer, f - 3, f);
        assertEquals("[3]", Arrays.toString(tracer.getDataTable().getSelectedRows()));

        // a backward run from there goes back over the frames, each result seeding the next
        clickAndJoin(tracer.prevStackImageButton);
        assertEquals(4, imp.getCurrentSlice());
        assertEquals("3 4 4 5 5 6", frames(tracer));
        assertFollows(tracer, 2, 4);
        assertFollows(tracer, 4, 5);
        assertEquals("[2]", Arrays.toString(tracer.getDataTable().getSelectedRows()));

        // a backward run longer than the frames left ends at frame 1, its thread unharmed
        onEdt(() -> tracer.prevGroupSpinner.setValue(5));
        clickAndJoin(tracer.prevStackImageButton);
        assertEquals(1, imp.getCurrentSlice());
        assertFollows(tracer, 0, 2);
    }

    @Test
    public void manualModeTracesUnderTheSelectedNeurite() {
        ImagePlus imp = curveStack(3);
        ZenviZaController tracer = traceOn(imp, 2);
        click(((ZenviZaView) tracer).manautoToggleButton);
        assertTrue(tracer.manNextButton.isEnabled() && tracer.manPrevButton.isEnabled());
        assertFalse(tracer.nextImageButton.isEnabled() || tracer.prevImageButton.isEnabled()
                || tracer.nextStackImageButton.isEnabled() || tracer.prevStackImageButton.isEnabled());

        // the user gives the neurite a type and a colour in its data window
        select(tracer, 0);
        click(tracer.editDataButton);
        JComboBox<?> type = waitForComponent(JComboBox.class, c -> c.getTopLevelAncestor() instanceof EditNeuriteDataView);
        onEdt(() -> type.setSelectedItem("Axon"));
        clickLater(waitForComponent(javax.swing.JButton.class, b -> "Color".equals(b.getText())));
        JColorChooser chooser = waitForComponent(JColorChooser.class, c -> true);
        onEdt(() -> chooser.setColor(Color.MAGENTA));
        answer("OK");
        click(waitForComponent(javax.swing.JButton.class, b -> "Accept".equals(b.getText())));

        click(tracer.manNextButton);
        assertEquals(3, imp.getCurrentSlice());
        assertTrue(tracer.livewireToggleButton.isSelected());
        traceCurve(imp, 30, 60, 90);
        waitFor(() -> tracer.getStoredNeurites().size() == 2);
        assertFollows(tracer, 1, 3);
        assertEquals("Axon", tracer.getDataTable().getValueAt(1, 1));
        assertEquals(Color.MAGENTA, tracer.getDataTable().getValueAt(1, 4));
        // one more neurite than were selected is kept as a new one
        IJ.wait(500);
        traceCurve(imp, 30, 60, 90);
        waitFor(() -> tracer.getStoredNeurites().size() == 3);
        assertEquals("N-3", tracer.getDataTable().getValueAt(2, 0));
        assertEquals(3, tracer.getNeurite(2).getFrame());

        click(tracer.manPrevButton);
        assertEquals(2, imp.getCurrentSlice());
        click(tracer.manPrevButton);
        assertEquals(1, imp.getCurrentSlice());
        traceCurve(imp, 30, 60, 90);
        waitFor(() -> tracer.getStoredNeurites().size() == 4);
        assertEquals("1 2 3 3", frames(tracer));
        assertFollows(tracer, 0, 1);

        click(((ZenviZaView) tracer).manautoToggleButton);
        assertFalse(tracer.manNextButton.isEnabled() || tracer.manPrevButton.isEnabled());
        assertTrue(tracer.nextImageButton.isEnabled() && tracer.prevImageButton.isEnabled()
                && tracer.nextStackImageButton.isEnabled() && tracer.prevStackImageButton.isEnabled());
    }

    /** Search and descriptor window sizes typed in as even numbers in the configuration window. */
    @Test
    public void evenWindowSizesTrackTheLine() {
        ImagePlus imp = curveStack(4);
        ZenviZaController tracer = traceOn(imp, 3);
        click(tracer.configurationJButton);
        final NeuriteTracingConfigView config = (NeuriteTracingConfigView) waitForFrame("Neurite Tracing Configuration ");
        onEdt(() -> {
            config.snake_wsSpinner.setValue(8);
            config.descriptorSizeSpinner.setValue(6);
        });
        click(button(config, "Accept"));
        select(tracer, 0);
        clickAndJoin(tracer.nextImageButton);
        assertFollows(tracer, 1, 4);
    }

    /** Adds the neurite along the frame 3 curve of the cut stack below, from column x0 to x1. */
    private static void addCut(ZenviZaController tracer, ImagePlus imp, int x0, int x1) {
        Point[] path = new Point[Math.abs(x1 - x0) + 1];
        for (int i = 0; i < path.length; i++) {
            int x = x0 + Integer.signum(x1 - x0) * i;
            path[i] = new Point(x, (int) Math.round(curveY(x, 3)) - 44);
        }
        LiveWireRoi roi = new LiveWireRoi(imp.getCanvas().screenX(x0), imp.getCanvas().screenY(path[0].y), imp);
        roi.updatePath(path);
        roi.setStrokeColor(Color.GREEN);
        onEdt(() -> tracer.addNeurite(roi));
    }

    /** Neurites ending and beginning at the image's top row, where the curve of a cut stack peaks. */
    @Test
    public void neuritesAtTheBorderAreFollowed() {
        ImagePlus whole = curveStack(4);
        whole.setRoi(0, 44, 128, 84);
        ImagePlus imp = whole.crop("stack");
        ZenviZaController tracer = openTracer(imp);
        onEdt(() -> imp.setSlice(3));
        click(tracer.ridgeButton);
        addCut(tracer, imp, 40, 88);
        addCut(tracer, imp, 88, 40);
        onEdt(() -> tracer.getDataTable().setRowSelectionInterval(0, 1));
        clickAndJoin(tracer.nextImageButton);
        assertEquals("3 3 4 4", frames(tracer));
        for (int row = 2; row <= 3; row++) {
            LiveWireRoi roi = tracer.getNeurite(row).getRoi();
            for (int i = 0; i < roi.getNCoordinates(); i++)
                assertEquals(curveY(roi.getGlobalXCoordinates()[i], 4) - 44, roi.getGlobalYCoordinates()[i], 3);
        }

        // with no image energy, the snake keeps its points at the border in the image too
        Preferences.userRoot().node("NEURITE_SEGMENT").putDouble("e_image", 0);
        onEdt(() -> imp.setSlice(3));
        onEdt(() -> tracer.getDataTable().setRowSelectionInterval(0, 1));
        clickAndJoin(tracer.prevImageButton);
        assertEquals("2 2 3 3 4 4", frames(tracer));
    }

    /** The ridge extreme points near a new neurite seed its tracking, each taken once. */
    @Test
    public void descriptorPointsAreTakenOnce() {
        ImagePlus imp = curveStack(1);
        ZenviZaController tracer = openTracer(imp);
        click(tracer.ridgeButton);
        // a path through the first extreme point; the max thickness 2 takes points within sqrt(8)
        Point p = new Ridge(imp.getProcessor(), 2, 2).minimumRidgePoints()[0];
        LiveWireRoi roi = new LiveWireRoi(imp.getCanvas().screenX(p.x), imp.getCanvas().screenY(p.y), imp);
        roi.updatePath(new Point[]{p, new Point(p.x + 1, p.y), new Point(p.x + 2, p.y)});
        onEdt(() -> tracer.addNeurite(roi));
        Point[] descriptors = tracer.getNeurite(0).getDescriptorPoints();
        assertEquals(descriptors.length, new HashSet<Point>(Arrays.asList(descriptors)).size());
        for (Point d : descriptors)
            assertTrue(d + " is far from the path", d.distance(p) <= Math.sqrt(8) + 2);
    }
}
