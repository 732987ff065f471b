package support;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.MessageDialog;
import ij.process.ByteProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import controllers.ZenviZaController;
import zenviZa.LiveWireRoi;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Runs the plug-ins as a user does: in a running ImageJ whose plugins folder holds the plug-in jar
 * (target/plugins, see the pom), with real windows under a display, and answers the dialogs.
 */
public abstract class TestSupport {

    private static final long TIMEOUT = 60000;

    /** Starts ImageJ once; it installs the commands of plugins.config in its Plugins menu. */
    @BeforeClass
    public static void startImageJ() {
        if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
    }

    /** Runs a menu command with macro options for its dialogs, as a macro's run() does. */
    public static void runCommand(String command, String options) {
        Thread t = runCommandLater(command, options);
        try {
            t.join(TIMEOUT);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (t.isAlive()) fail(command + " did not return");
    }

    /** Starts a menu command on its own thread, as ImageJ does, and returns that thread. */
    public static Thread runCommandLater(final String command, final String options) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                IJ.run(command, options);
            }
        }, "Run$_" + command);
        t.start();
        return t;
    }

    /** Waits for ImageJ's error dialog, closes it and returns its message. */
    public static String closeErrorDialog() {
        final MessageDialog[] dialog = new MessageDialog[1];
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                for (Window w : Window.getWindows())
                    if (w instanceof MessageDialog && w.isVisible()) dialog[0] = (MessageDialog) w;
                return dialog[0] != null;
            }
        });
        String message = IJ.getErrorMessage();
        onEdt(new Runnable() {
            public void run() {
                dialog[0].dispose();
            }
        });
        return message;
    }

    /** Shows imp in an image window and returns it once the canvas is there. */
    public static ImagePlus show(final ImagePlus imp) {
        imp.show();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return imp.getCanvas() != null && imp.getCanvas().isShowing();
            }
        });
        return imp;
    }

    @After
    public void closeWindows() {
        closeAll();
    }

    /** Closes every image and every other window but ImageJ's own. */
    public static void closeAll() {
        onEdt(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows())
                    if (w.isDisplayable() && w != IJ.getInstance()) w.dispose();
            }
        });
        int[] ids = WindowManager.getIDList();
        if (ids != null) {
            for (int id : ids) {
                ImagePlus imp = WindowManager.getImage(id);
                if (imp != null) {
                    imp.changes = false;
                    imp.close();
                }
            }
        }
    }

    public static void onEdt(Runnable r) {
        try {
            if (SwingUtilities.isEventDispatchThread()) r.run();
            else SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Clicks the button and waits for its action to finish. */
    public static void click(final AbstractButton b) {
        onEdt(new Runnable() {
            public void run() {
                b.doClick(0);
            }
        });
    }

    /** Clicks the button without waiting, for actions that open a modal dialog. */
    public static void clickLater(final AbstractButton b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick(0);
            }
        });
    }

    /** Waits for a Swing dialog with a button of that text, clicks it and returns the dialog's message. */
    public static String answer(final String buttonText) {
        final AbstractButton button = waitForComponent(AbstractButton.class, new Predicate<AbstractButton>() {
            public boolean test(AbstractButton b) {
                return buttonText.equals(b.getText()) && SwingUtilities.getWindowAncestor(b) instanceof JDialog;
            }
        });
        JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, button);
        String message = pane == null ? null : String.valueOf(pane.getMessage());
        click(button);
        return message;
    }

    /** Waits for a file chooser dialog and chooses the file. */
    public static void chooseFile(final File file) {
        final JFileChooser chooser = waitForComponent(JFileChooser.class, new Predicate<JFileChooser>() {
            public boolean test(JFileChooser c) {
                return SwingUtilities.getWindowAncestor(c) instanceof JDialog;
            }
        });
        onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** Waits for a showing component of the type that passes the test, in any window. */
    public static <T extends Component> T waitForComponent(final Class<T> type, final Predicate<T> test) {
        final List<T> found = new ArrayList<T>();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                for (Window w : Window.getWindows()) {
                    if (!w.isShowing()) continue;
                    List<T> all = findAll(w, type);
                    for (T c : all)
                        if (c.isShowing() && test.test(c)) {
                            found.add(c);
                            return true;
                        }
                }
                return false;
            }
        });
        return found.get(0);
    }

    /** Waits for a showing frame with that title. */
    public static Frame waitForFrame(final String title) {
        final Frame[] found = new Frame[1];
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                for (Frame f : Frame.getFrames())
                    if (f.isShowing() && title.equals(f.getTitle())) found[0] = f;
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** All components of the type inside the container, the container included. */
    public static <T extends Component> List<T> findAll(Component c, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(c)) out.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) out.addAll(findAll(child, type));
        if (c instanceof javax.swing.JMenu)
            for (Component child : ((javax.swing.JMenu) c).getMenuComponents()) out.addAll(findAll(child, type));
        return out;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            IJ.wait(50);
        }
    }

    /** Row of the dark curve at column x in frame f; the curve spans columns 20 to 108. */
    public static double curveY(double x, int frame) {
        return 64 + 20 * Math.sin((x + 3 * (frame - 1)) / 20.0);
    }

    /**
     * A 128x128 8-bit stack, with some noise, whose dark curve moves a little from frame to frame.
     * The tracer's ridges are where the larger Hessian eigenvalue is positive, as across a dark line.
     */
    public static ImagePlus curveStack(int frames) {
        Random noise = new Random(1);
        ImageStack stack = new ImageStack(128, 128);
        for (int f = 1; f <= frames; f++) {
            ByteProcessor bp = new ByteProcessor(128, 128);
            for (int y = 0; y < 128; y++)
                for (int x = 0; x < 128; x++) {
                    double d = x < 20 || x > 108 ? 99 : y - curveY(x, f);
                    bp.set(x, y, (int) (200 + noise.nextInt(6) - 190 * Math.exp(-d * d / 4.5)));
                }
            stack.addSlice("f" + f, bp);
        }
        return new ImagePlus("curve", stack);
    }

    /** Shows the image and opens the Neurite Tracer window on it from the Plugins menu. */
    public static ZenviZaController openTracer(ImagePlus imp) {
        show(imp);
        runCommand("Neurite Tracer", "");
        waitForFrame("Automatic Neurite Tracer");
        return ZenviZaController.getInstance();
    }

    /** Largest distance of a point of the roi from the curve of that frame. */
    public static double distanceFromCurve(LiveWireRoi roi, int frame) {
        int[] xs = roi.getGlobalXCoordinates();
        int[] ys = roi.getGlobalYCoordinates();
        double max = 0;
        for (int i = 0; i < xs.length; i++)
            max = Math.max(max, Math.abs(ys[i] - curveY(xs[i], frame)));
        return max;
    }

    /**
     * With a tracing tool active, traces along the curve of the shown frame as a user does: a
     * click at the first column, then for each next column a move until the live-wire path (its
     * cost matrix is built on its own thread) reaches it and a click, and a double click at the
     * last one.
     */
    public static void traceCurve(final ImagePlus imp, int... columns) {
        final ImageCanvas canvas = imp.getCanvas();
        int frame = imp.getCurrentSlice();
        mouse(canvas, MouseEvent.MOUSE_PRESSED, columns[0], (int) Math.round(curveY(columns[0], frame)));
        for (int i = 1; i < columns.length; i++) {
            final int x = columns[i];
            final int y = (int) Math.round(curveY(x, frame));
            moveUntilPathEndsNear(imp, x, y);
            // the tools take presses less than 450 ms apart for a double click
            IJ.wait(500);
            mouse(canvas, MouseEvent.MOUSE_PRESSED, x, y);
        }
        mouse(canvas, MouseEvent.MOUSE_PRESSED, columns[columns.length - 1],
                (int) Math.round(curveY(columns[columns.length - 1], frame)));
    }

    /** Moves the mouse to (x, y) until the shown live-wire path ends within 4 pixels of it. */
    public static void moveUntilPathEndsNear(final ImagePlus imp, final int x, final int y) {
        final ImageCanvas canvas = imp.getCanvas();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // the tools recompute the path only when the mouse reaches another pixel
                mouse(canvas, MouseEvent.MOUSE_MOVED, x, y + 1);
                mouse(canvas, MouseEvent.MOUSE_MOVED, x, y);
                if (!(imp.getRoi() instanceof LiveWireRoi)) return false;
                LiveWireRoi roi = (LiveWireRoi) imp.getRoi();
                return roi.getNCoordinates() > 1 && Math.abs(roi.getxEnd() - x) <= 4 && Math.abs(roi.getyEnd() - y) <= 4;
            }
        });
    }

    /** Sends a mouse event to the canvas at the image point (x, y), on the event thread. */
    public static void mouse(final ImageCanvas canvas, final int id, int x, int y) {
        final int sx = canvas.screenX(x);
        final int sy = canvas.screenY(y);
        onEdt(new Runnable() {
            public void run() {
                canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), 0, sx, sy, 1, false,
                        id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
            }
        });
    }

    /**
     * Clicks the button, waits for the threads its action started (those with the default names
     * new Thread gives) to end, and fails if any thread threw meanwhile.
     */
    public static void clickAndJoin(AbstractButton b) {
        clickAndJoin(b, 1);
    }

    /** As clickAndJoin, with the button pressed that many times in a row, as by a quick user. */
    public static void clickAndJoin(final AbstractButton b, final int presses) {
        final List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                thrown.add(e);
            }
        });
        try {
            onEdt(() -> {
                for (int i = 0; i < presses; i++)
                    b.doClick(0);
            });
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                    t.join(TIMEOUT);
                    if (t.isAlive()) fail(t.getName() + " did not end");
                }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        if (!thrown.isEmpty()) fail("a thread threw " + thrown.get(0));
    }

    /** The item with that text in the frame's menu bar. */
    public static JMenuItem menuItem(JFrame frame, String text) {
        for (JMenuItem item : findAll(frame.getJMenuBar(), JMenuItem.class))
            if (text.equals(item.getText())) return item;
        throw new AssertionError("no menu item " + text);
    }

    /** The button with that text in the container. */
    public static AbstractButton button(Container c, String text) {
        for (AbstractButton b : findAll(c, AbstractButton.class))
            if (text.equals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    /**
     * Answers as answer does, then waits for the action that opened the modal dialog to finish:
     * it goes on in the event that opened the dialog, before any event queued after.
     */
    public static String answerAndWait(String buttonText) {
        String message = answer(buttonText);
        onEdt(() -> { });
        return message;
    }

    /** Chooses the file as chooseFile does, then waits for the action that asked for it to finish. */
    public static void chooseFileAndWait(File file) {
        chooseFile(file);
        onEdt(() -> { });
    }

    /** Presses, releases and clicks the mouse on the table's row, as the count-th click in a row. */
    public static void clickRow(final JTable table, int row, final int count) {
        final Rectangle cell = table.getCellRect(row, 0, true);
        for (final int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
            onEdt(new Runnable() {
                public void run() {
                    table.dispatchEvent(new MouseEvent(table, id, System.currentTimeMillis(), 0, cell.x + 5,
                            cell.y + 5, count, false, MouseEvent.BUTTON1));
                }
            });
    }

    /** Presses the key on the component, on the event thread. */
    public static void pressKey(final Component c, final int keyCode) {
        onEdt(new Runnable() {
            public void run() {
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
                        KeyEvent.CHAR_UNDEFINED));
            }
        });
    }
}
