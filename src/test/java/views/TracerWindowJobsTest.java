/*
 * Drives a Neurite Tracer window (ZenviZaController) through the jobs it does on neurites already
 * in its table: editing their data, deleting rows, drawing the chosen one, exporting, taking
 * configuration, opening and saving tracings files, and exiting. Each test first calls
 * openWithNeurites, which sets the shared fields imp and tracer and adds three neurites over two
 * frames. The private helpers then read expected values back from the tracer to compare with what
 * the window shows or writes. Every file goes into the TemporaryFolder through save. The one test
 * that changes stored preferences snapshots the node into prefsBefore first, and tearDown puts it
 * back.
 */
package views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import controllers.ZenviZaController;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenviZa.LiveWireRoi;
import zenviZa.Neurite;
import zenviZa.NeuriteExtraction;
import zenviZa.Ridge;

import support.TestSupport;

/** The Neurite Tracer window's jobs on neurites added or loaded there: data, table, files, settings. */
public class TracerWindowJobsTest extends TestSupport {

    /**
     * A fresh folder for each test, against which save and read resolve bare file names.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The node the configuration window writes to, which outlives the test run, hence the snapshot
     * and restore around the one test that changes it.
     */
    private final Preferences prefs = Preferences.userRoot().node("NEURITE_SEGMENT");
    /** the settings from before a test changed them, put back for the other tests */
    private ByteArrayOutputStream prefsBefore;
    /**
     * Both set by openWithNeurites and read by every helper below.
     */
    private ImagePlus imp;
    private ZenviZaController tracer;

    @After
    public void tearDown() throws Exception {
        // Only configurationReachesTheTracking sets prefsBefore, so other tests restore nothing.
        if (prefsBefore != null) {
            // importPreferences only adds or overwrites keys, so clearing first drops keys the
            // test wrote that the snapshot did not hold.
            prefs.clear();
            Preferences.importPreferences(new ByteArrayInputStream(prefsBefore.toByteArray()));
        }
    }

    @Test
    public void editNeuriteDataOfLoadedTracings() {
        openWithNeurites();
        // a new, not segmented window on the image, with the tracings loaded
        clickLater(menuItem(tracer, "Save Tracings As"));
        // save("t") ends as t.ntf, since the window adds the extension; the new window then opens
        // that name.
        save("t");
        onEdt(() -> tracer.dispose());
        tracer = openTracer(imp);
        clickLater(menuItem(tracer, "Open Tracings"));
        save("t.ntf");

        // With no row selected, the button only shows a message.
        clickLater(tracer.editDataButton);
        assertEquals("First select a row from the table", answer("OK"));
        select(1);
        click(tracer.editDataButton);
        final Frame edit = waitForFrame("Edit Neurite Data");
        final JTextField name = findAll(edit, JTextField.class).get(0);
        assertEquals("N-2", name.getText());
        // An empty name is refused: the dialog stays open and the neurite keeps "N-2".
        onEdt(() -> name.setText(""));
        click(button(edit, "Accept"));
        assertTrue(edit.isShowing());
        assertEquals("N-2", tracer.getNeurite(1).getName());

        onEdt(() -> {
            name.setText("axon");
            findAll(edit, JComboBox.class).get(0).setSelectedItem("Axon");
        });
        // The Color button opens a chooser whose OK hands the colour back to the still-open edit
        // dialog.
        clickLater(button(edit, "Color"));
        final JColorChooser chooser = waitForComponent(JColorChooser.class, c -> true);
        onEdt(() -> chooser.setColor(Color.MAGENTA));
        answer("OK");
        click(button(edit, "Accept"));
        assertFalse(edit.isDisplayable());
        Neurite n = tracer.getNeurite(1);
        assertEquals("axon Axon " + Color.MAGENTA, n.getName() + " " + n.getType() + " " + n.getColor());
        // Row columns are name, type, frame, length and colour; N-2 lies on frame 1.
        assertArrayEquals(new Object[]{"axon", "Axon", 1, n.getLength(), Color.MAGENTA}, row(1));

        // the dialog starts on the neurite's type, so a name-only edit keeps it
        select(1);
        click(tracer.editDataButton);
        final Frame again = waitForFrame("Edit Neurite Data");
        onEdt(() -> findAll(again, JTextField.class).get(0).setText("axon 2"));
        click(button(again, "Accept"));
        assertArrayEquals(new Object[]{"axon 2", "Axon"}, Arrays.copyOf(row(1), 2));

        // clickRow on row 0, column 2 opens the same dialog, here for N-1.
        clickRow(tracer.dataTable, 0, 2);
        final Frame first = waitForFrame("Edit Neurite Data");
        assertEquals("N-1", findAll(first, JTextField.class).get(0).getText());
        // so does a new neurite's type, which the list does not hold
        onEdt(() -> findAll(first, JTextField.class).get(0).setText("first"));
        click(button(first, "Accept"));
        // The type column shows "no-type" for a neurite never given one, and a name-only edit
        // leaves it so.
        assertArrayEquals(new Object[]{"first", "no-type"}, Arrays.copyOf(row(0), 2));
    }

    @Test
    public void deleteSelectedRows() {
        openWithNeurites();
        clickLater(tracer.deleteNeuriteButton);
        assertEquals("First select a row from table", answer("OK"));

        // Captured before deleting, so it can be compared by identity with the one stored neurite
        // left afterwards.
        Neurite kept = tracer.getNeurite(1);
        // Rows 0 and 2 are selected together, leaving N-2 between them unselected.
        onEdt(() -> {
            tracer.dataTable.setRowSelectionInterval(0, 0);
            tracer.dataTable.addRowSelectionInterval(2, 2);
        });
        clickLater(tracer.deleteNeuriteButton);
        // Answering No to the confirmation leaves both the table and the stored list at three.
        answerAndWait("No");
        assertEquals(3, tracer.dataTable.getRowCount());
        assertEquals(3, tracer.getStoredNeurites().size());

        clickLater(tracer.deleteNeuriteButton);
        answerAndWait("Yes");
        assertEquals(1, tracer.dataTable.getRowCount());
        assertEquals(kept.getName(), tracer.dataTable.getValueAt(0, 0));
        assertEquals(Arrays.asList(kept), tracer.getStoredNeurites());
    }

    @Test
    public void tableDrawsTheChosenNeurite() {
        openWithNeurites();
        // Choosing row 1 draws only that neurite: one overlay element with its ROI's bounds.
        clickRow(tracer.dataTable, 1, 1);
        assertEquals(1, imp.getOverlay().size());
        assertEquals(tracer.getNeurite(1).getRoi().getBounds(), imp.getOverlay().get(0).getBounds());

        // With the canvas zoomed, the arrow keys still draw in image coordinates, so the bounds
        // compare directly with the ROI's.
        onEdt(() -> imp.getCanvas().zoomIn(64, 64));
        pressKey(tracer.dataTable, KeyEvent.VK_UP);
        assertEquals(pathBounds(0), imp.getOverlay().get(0).getBounds());
        select(1);
        pressKey(tracer.dataTable, KeyEvent.VK_DOWN);
        assertEquals(pathBounds(2), imp.getOverlay().get(0).getBounds());

        // A value of 4 draws every neurite of the current frame, here N-1 and N-2 on frame 1, each
        // with stroke width 4.
        onEdt(() -> tracer.tracingsSpinner.setValue(4));
        Overlay shown = imp.getOverlay();
        assertEquals(2, shown.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(tracer.getNeurite(i).getRoi().getBounds(), shown.get(i).getBounds());
            assertEquals(4, shown.get(i).getStrokeWidth(), 0);
        }
    }

    @Test
    public void toolbarExportWritesLengthsAndCoordinates() throws Exception {
        openWithNeurites();
        clickLater(tracer.toExcelButton);
        // One name gives both files: run.xls with the lengths and run.txt with the coordinates.
        save("run");
        checkLengths("run.xls");
        assertEquals(coordinates(), read("run.txt"));
    }

    @Test
    public void configurationReachesTheTracking() throws Exception {
        openWithNeurites();
        // Snapshot taken before the configuration window writes, for tearDown to restore.
        prefsBefore = new ByteArrayOutputStream();
        prefs.exportNode(prefsBefore);
        click(tracer.configurationJButton);
        final NeuriteTracingConfigView config = (NeuriteTracingConfigView) waitForFrame("Neurite Tracing Configuration ");
        onEdt(() -> {
            config.lw_gammaSpinner.setValue(10.0);
            config.lw_smoothSpinner.setValue(15);
            config.E_elastSpinner.setValue(2f);
            config.E_curvSpinner.setValue(5f);
            config.E_imageSpinner.setValue(9f);
            config.snake_wsSpinner.setValue(9);
            config.descriptorSizeSpinner.setValue(7);
            config.descriptor_wsSpinner.setValue(31);
            config.sensAutoCheckBox.setSelected(false);
            config.sensMinSpinner.setValue(30.0);
            config.sensMaxSpinner.setValue(90.0);
            config.ridgeCurvSpinner.setValue(6.0);
            config.ridgeTrackAngleSpinner.setValue(40);
            findAll(config, JCheckBox.class).get(0).setSelected(false);
        });
        click(button(config, "Accept"));
        assertFalse(config.isDisplayable());
        // Snake reads snake_ws and TrackingRidges ridge_angle and ridge_curve under these keys
        String[][] stored = {{"lw_gamma", "10.0"}, {"lw_smooth", "15"}, {"e_elast", "2.0"}, {"e_curv", "5.0"},
            {"e_image", "9.0"}, {"snake_ws", "9"}, {"descriptor_size", "7"}, {"descriptor_ws", "31"},
            {"sensivity", "false"}, {"sens_min", "30.0"}, {"sens_max", "90.0"}, {"ridge_curve", "6.0"},
            {"ridge_angle", "40"}, {"final_check", "false"}};
        // Each preference is compared as its stored string, with the key as the failure message.
        for (String[] e : stored) assertEquals(e[0], e[1], prefs.get(e[0], null));

        // what the controller hands the tracking, read here as the descriptor search this window
        // size bounds moves no point (its descriptors come out NaN)
        Ridge ridge = new Ridge(imp.getProcessor(), 2, 2);
        NeuriteExtraction extraction = new NeuriteExtraction(imp.getProcessor(), ridge, ridge);
        // setPreferences is private, so it is reached by reflection and run on a fresh
        // NeuriteExtraction.
        Method setPreferences = ZenviZaController.class.getDeclaredMethod("setPreferences", NeuriteExtraction.class);
        setPreferences.setAccessible(true);
        setPreferences.invoke(tracer, extraction);
        Object[][] handed = {{"gamma", 0.5}, {"lw_smooth", 15}, {"s_alpha", 2f}, {"s_beta", 5f}, {"s_gamma", 9f},
            {"ds", 7}, {"dws", 31}, {"sensivity", false}, {"min_sens", 30.0}, {"max_sens", 90.0}, {"finalCheck", false}};
        for (Object[] e : handed) {
            // Fields are read by name; assertEquals on Objects needs the same boxed type, hence 2f
            // for a Float and 15 for an Integer.
            Field f = NeuriteExtraction.class.getDeclaredField((String) e[0]);
            f.setAccessible(true);
            assertEquals((String) e[0], e[1], f.get(extraction));
        }
    }

    @Test
    public void openAndSaveTracings() throws Exception {
        openWithNeurites();
        // a type as the edit dialog sets it, to be saved with the rest
        tracer.getNeurite(1).setType("Axon");
        onEdt(() -> tracer.editAndUpdateTable(tracer.getNeurite(1), 1));
        // The rows and points before saving, to compare with what a reopen loads.
        String saved = describeAll();
        clickLater(menuItem(tracer, "Save Tracings As"));
        save("t");
        assertTrue(new File(dir.getRoot(), "t.ntf").isFile());

        clickLater(menuItem(tracer, "Open Tracings"));
        // Open Tracings first asks a question; No loads nothing and leaves the tracings as they
        // were.
        answerAndWait("No");
        assertEquals(saved, describeAll());

        Neurite before = tracer.getNeurite(0);
        clickLater(menuItem(tracer, "Open Tracings"));
        answer("Yes");
        save("t.ntf");
        // Yes replaces the neurites with new objects that describe the same as before.
        assertTrue(tracer.getNeurite(0) != before);
        assertEquals(saved, describeAll());
        // the ROI vector holds the loaded neurites' ROIs in the table's row order, and no more
        assertEquals(3, tracer.getNeuritesROIs().size());
        for (int i = 0; i < 3; i++) assertTrue(tracer.getNeuritesROIs().get(i) == tracer.getNeurite(i).getRoi());
        // Only frame 1's two neurites are drawn; the second is N-2, added in red.
        assertEquals(2, imp.getOverlay().size());
        assertEquals(Color.RED, imp.getOverlay().get(1).getStrokeColor());

        // Save Tracings writes to the file opened last, without asking
        select(0);
        clickLater(tracer.deleteNeuriteButton);
        answerAndWait("Yes");
        saved = describeAll();
        // A plain click, with no file chooser to answer, because the file opened last is reused.
        click(menuItem(tracer, "Save Tracings"));
        clickLater(menuItem(tracer, "Open Tracings"));
        answer("Yes");
        save("t.ntf");
        assertEquals(saved, describeAll());

        // a save that cannot write, here onto a folder, shows an error and no "written" status
        File t = new File(dir.getRoot(), "t.ntf");
        // A folder under the same name makes the write fail.
        assertTrue(t.delete() && t.mkdir());
        IJ.showStatus("");
        clickLater(menuItem(tracer, "Save Tracings"));
        // An empty task on the event thread lets the menu's work finish before the status bar is
        // read.
        onEdt(() -> { });
        assertEquals("", ImageJ.getStatusBarText());
        assertTrue(closeErrorDialog().contains("t.ntf"));
        clickLater(menuItem(tracer, "Save Tracings As"));
        save("t");
        assertEquals("", ImageJ.getStatusBarText());
        assertTrue(closeErrorDialog().contains("t.ntf"));

        // a file holding any other class is refused before an object of it is made
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir.getRoot(), "n.ntf")))) {
            out.writeObject(new Note());
        }
        clickLater(menuItem(tracer, "Open Tracings"));
        answer("Yes");
        save("n.ntf");
        // readObject never ran, so the stream was refused before a Note was made; the error names
        // the class.
        assertFalse(Note.read);
        assertTrue(closeErrorDialog().contains(Note.class.getName()));
    }

    /** A plain serializable class, no part of a tracings file, that notes when one is read. */
    static class Note implements Serializable {
        static boolean read;

        /**
         * ObjectInputStream calls this private hook only while building a Note, so a true read
         * means one was made.
         */
        private void readObject(ObjectInputStream in) {
            read = true;
        }
    }

    @Test
    public void menuExportsCoordinatesLengthsAndBinaryImage() throws Exception {
        openWithNeurites();
        clickLater(menuItem(tracer, "Save Tracings Coordinates"));
        save("c");
        // The coordinates file and the Excel file come from separate menu items, each with its own
        // name.
        assertEquals(coordinates(), read("c.txt"));
        clickLater(menuItem(tracer, "Export Lengths to Excel"));
        save("l");
        checkLengths("l.xls");

        click(menuItem(tracer, "Export Tracings to a Binary Image"));
        ImagePlus binary = WindowManager.getImage("Binary neurite traces");
        // One slice per frame of the stack, each 128 by 128.
        assertEquals(2, binary.getStackSize());
        // Index 0 is null because frames count from 1.
        ByteProcessor[] expected = {null, new ByteProcessor(128, 128), new ByteProcessor(128, 128)};
        for (Neurite n : tracer.getStoredNeurites()) {
            int[] xs = n.getRoi().getGlobalXCoordinates(), ys = n.getRoi().getGlobalYCoordinates();
            // Each path point of a neurite sets 255 on its own frame's slice; all other pixels
            // stay 0.
            for (int j = 0; j < xs.length; j++) expected[n.getFrame()].set(xs[j], ys[j], 255);
        }
        for (int f = 1; f <= 2; f++)
            assertArrayEquals((byte[]) expected[f].getPixels(), (byte[]) binary.getStack().getPixels(f));
    }

    @Test
    public void exitAsksToSaveAndClears() {
        openWithNeurites();
        // a save cancelled after Yes keeps the tracings and the window
        clickLater(menuItem(tracer, "Exit"));
        // Yes opens a file chooser, since no file has been opened yet.
        answer("Yes");
        final JFileChooser chooser = waitForComponent(JFileChooser.class, c -> true);
        onEdt(() -> chooser.cancelSelection());
        // Flushes the event thread so the cancelled save has finished before the checks.
        onEdt(() -> { });
        assertTrue(tracer.isDisplayable());
        assertEquals(3, tracer.getStoredNeurites().size());

        clickLater(menuItem(tracer, "Exit"));
        // The question asked on Exit, answered Yes to save before closing.
        assertEquals("Do you want to save current neurite tracings?", answer("Yes"));
        // with no file opened, Save Tracings asks for a name
        save("e");
        assertTrue(new File(dir.getRoot(), "e.ntf").isFile());
        assertFalse(tracer.isDisplayable());
        // Exiting after the save empties the table, the stored list and the overlay.
        assertEquals(0, tracer.dataTable.getRowCount());
        assertTrue(tracer.getStoredNeurites().isEmpty());
        assertEquals(0, imp.getOverlay().size());
    }

    /**
     * Opens the tracer on a two-frame curve, segments it and adds, as the tracing tool does on a
     * double click, N-1 and N-2 on frame 1 (green, red) and N-3 on frame 2 (blue).
     */
    private void openWithNeurites() {
        // Segmentation with the ridge button comes before any neurite is added.
        imp = curveStack(2);
        tracer = openTracer(imp);
        click(tracer.ridgeButton);
        add(30, 60, Color.GREEN);
        add(70, 100, Color.RED);
        // The third neurite takes its frame from the current slice, so slice 2 is shown while
        // adding it, then slice 1 again so each test starts on frame 1.
        onEdt(() -> imp.setSlice(2));
        add(30, 90, Color.BLUE);
        onEdt(() -> imp.setSlice(1));
    }

    private void add(int x0, int x1, Color color) {
        // The frame the curve is sampled at, and the one the ROI is made on.
        int frame = imp.getCurrentSlice();
        // One point per x from x0 to x1, so add(30, 60, ...) gives 31 points on the rounded curve.
        Point[] path = new Point[x1 - x0 + 1];
        for (int x = x0; x <= x1; x++) path[x - x0] = new Point(x, (int) Math.round(curveY(x, frame)));
        // The constructor takes the start in screen coordinates, converted here from the first
        // path point.
        final LiveWireRoi roi = new LiveWireRoi(imp.getCanvas().screenX(x0), imp.getCanvas().screenY(path[0].y), imp);
        roi.updatePath(path);
        roi.setStrokeColor(color);
        // Added on the event thread, as the tracing tool adds a finished path.
        onEdt(() -> tracer.addNeurite(roi));
    }

    /** Each neurite's table row and points. */
    private String describeAll() {
        // One line per neurite: its five table cells, then its x and y coordinates.
        String s = "";
        for (int i = 0; i < tracer.getStoredNeurites().size(); i++) {
            LiveWireRoi roi = tracer.getNeurite(i).getRoi();
            s += Arrays.toString(row(i)) + Arrays.toString(roi.getGlobalXCoordinates())
                    + Arrays.toString(roi.getGlobalYCoordinates()) + "\n";
        }
        return s;
    }

    /** Names across row 0, a row per frame, and each neurite's length under its name. */
    private void checkLengths(String file) throws Exception {
        // The lengths are read from the sheet named "Neurites Length".
        HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(new File(dir.getRoot(), file))).getSheet("Neurites Length");
        for (int i = 0; i < 3; i++) {
            Neurite n = tracer.getNeurite(i);
            // Neurite i's name heads column i + 1, leaving column 0 for the frame labels.
            assertEquals(n.getName(), sheet.getRow(0).getCell(i + 1).getStringCellValue());
            assertEquals("f" + n.getFrame(), sheet.getRow(n.getFrame()).getCell(0).getStringCellValue());
            assertEquals(n.getLength(), sheet.getRow(n.getFrame()).getCell(i + 1).getNumericCellValue(), 1e-3);
        }
        // Last row index 2 means a header row and one row per frame, 1 and 2.
        assertEquals(2, sheet.getLastRowNum());
        // Row 2 is frame 2, and column 1 is N-1, a frame-1 neurite, so that cell is absent.
        assertNull(sheet.getRow(2).getCell(1));
    }

    private String coordinates() {
        // The expected text: a "Neurite: name Frame: f" line, a blank line, one tab-separated x y
        // line per point, then a blank line, for each neurite in stored order.
        String s = "";
        for (Neurite n : tracer.getStoredNeurites()) {
            s += "Neurite: " + n.getName() + " Frame: " + n.getFrame() + "\n\n";
            int[] xs = n.getRoi().getGlobalXCoordinates(), ys = n.getRoi().getGlobalYCoordinates();
            for (int j = 0; j < xs.length; j++) s += xs[j] + "\t" + ys[j] + "\n";
            s += "\n";
        }
        return s;
    }

    private String read(String name) throws Exception {
        // Read as UTF-8 to compare as text with the expected string.
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), "UTF-8");
    }

    /** The keys draw the path as a shape, one pixel narrower and lower than the roi. */
    private Rectangle pathBounds(int r) {
        // For bounds 30 wide and 12 high, the expected shape bounds are 29 by 11 at the same
        // corner.
        Rectangle b = tracer.getNeurite(r).getRoi().getBounds();
        return new Rectangle(b.x, b.y, b.width - 1, b.height - 1);
    }

    private Object[] row(int r) {
        // The five table columns, in the order name, type, frame, length, colour.
        Object[] out = new Object[5];
        for (int c = 0; c < 5; c++) out[c] = tracer.dataTable.getValueAt(r, c);
        return out;
    }

    private void select(int r) {
        onEdt(() -> tracer.dataTable.setRowSelectionInterval(r, r));
    }

    private void save(String name) {
        // The file chooser is answered with this name inside the test's temporary folder.
        chooseFileAndWait(new File(dir.getRoot(), name));
    }
}
