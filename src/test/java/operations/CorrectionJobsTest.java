/*
 * Runs the DIC phase, flat-field and subtraction commands from ImageJ's menu with real windows,
 * and checks the images they open. The DIC cases build an image of a Gaussian bump by the same
 * model the correction inverts, then check where the recovered phase peaks and how well it
 * correlates with the bump. The other cases use one-row 8-bit or colour images whose expected
 * pixels are worked out by hand. A result is taken as the image an action adds to the window list.
 */
package operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Frame;
import javax.swing.JButton;

import org.junit.Test;

import support.TestSupport;

public class CorrectionJobsTest extends TestSupport {

    @Test
    public void dicPhaseCorrectionRecoversTheBump() {
        // The bump is centred at column 35, row 30.
        openMinMaxAnd(new ImagePlus("dic", dic(35, 30)));
        ImagePlus result = accept();
        float[] phase = (float[]) result.getProcessor().getPixels();
        int peak = peak(phase);
        // peak is a flat index, so its column is peak % 64 and its row peak / 64. The maximum may
        // land up to two pixels from the centre.
        assertTrue("peak at " + peak, Math.abs(peak % 64 - 35) <= 2 && Math.abs(peak / 64 - 30) <= 2);

        // Each row's mean is removed before correlating. With shear (1.2, 0) the filter is zero
        // wherever the horizontal frequency is zero, so the recovered phase loses each row's
        // constant and only the shape within a row can match.
        double sxy = 0, sxx = 0, syy = 0;
        for (int y = 0; y < 64; y++) {
            double meanR = 0, meanB = 0;
            for (int x = 0; x < 64; x++) {
                meanR += phase[y * 64 + x] / 64.0;
                meanB += bump(x, y, 35, 30) / 64.0;
            }
            for (int x = 0; x < 64; x++) {
                double r = phase[y * 64 + x] - meanR, b = bump(x, y, 35, 30) - meanB;
                sxy += r * b;
                sxx += r * r;
                syy += b * b;
            }
        }
        double pearson = sxy / Math.sqrt(sxx * syy);
        // 0.9 or more means the recovered phase follows the bump closely.
        assertTrue("r = " + pearson, pearson > 0.9);
    }

    @Test
    public void dicPhaseCorrectionOfAStackCorrectsEachSlice() {
        ImageStack stack = new ImageStack(64, 64);
        // Bumps at columns 20, 32 and 44, which is 8 + 12 i for slice i, as checked below.
        for (int cx : new int[] {20, 32, 44})
            stack.addSlice(dic(cx, 30));
        ImagePlus source = new ImagePlus("dic stack", stack);
        // The source's calibration is expected to come through unchanged on the result.
        source.getCalibration().pixelWidth = 0.5;
        source.getCalibration().setUnit("mm");
        openMinMaxAnd(source);
        ImagePlus result = accept();
        assertEquals(3, result.getStackSize());
        assertEquals(0.5, result.getCalibration().pixelWidth, 0);
        assertEquals("mm", result.getCalibration().getUnit());
        for (int i = 1; i <= 3; i++) {
            int peak = peak((float[]) result.getStack().getPixels(i));
            // Only the column is checked, since every bump sits on row 30.
            assertTrue("slice " + i + " peak at " + peak, Math.abs(peak % 64 - (8 + 12 * i)) <= 2);
        }
    }

    @Test
    public void dicPhaseCorrectionNeedsThreeImages() {
        image("one", new int[] {1});
        image("two", new int[] {2});
        // Started with runCommandLater so that this thread is free to find and close the error
        // dialog.
        runCommandLater("DIC Phase Correction", "");
        assertEquals("Three images are needed", closeErrorDialog());
    }

    @Test
    public void dicPhaseCorrectionOfImagesOfOtherSizesShowsTheError() {
        ImageStack stack = new ImageStack(64, 64);
        stack.addSlice(dic(20, 30));
        stack.addSlice(dic(44, 30));
        // The first source is a single image and the second a two-slice stack. Both run against a
        // 64x64 max and a 32x32 min, so process throws its size message.
        for (ImagePlus source : new ImagePlus[] {new ImagePlus("dic", dic(35, 30)), new ImagePlus("dic stack", stack)}) {
            show(new ImagePlus("max", new FloatProcessor(64, 64)));
            show(new ImagePlus("min", new FloatProcessor(32, 32)));
            show(source);
            runCommand("DIC Phase Correction", "");
            // clickLater, because the click leads to a modal error dialog that click would wait
            // on.
            for (JButton button : findAll(waitForFrame("DIC Phase Correction"), JButton.class))
                if ("acceptButton".equals(button.getName())) clickLater(button);
            assertEquals("The source, min and max images must have the same size", closeErrorDialog());
            // Still the three opened images, so no result image was added.
            assertEquals(3, WindowManager.getImageCount());
            // Closing all keeps the next pass to exactly max, min and source, opened in that
            // order.
            closeAll();
        }
    }

    @Test
    public void flatFieldCorrectionOfAnImageAndAStack() {
        image("image", new int[] {110, 110, 110});
        image("stack", new int[] {110, 110, 110}, new int[] {60, 60, 60});
        image("reference", new int[] {60, 110, 10});
        image("background", new int[] {10, 10, 10});
        // The stack's pixel width should carry over to its result.
        WindowManager.getImage("stack").getCalibration().pixelWidth = 0.5;
        // reference - background is 50, 100 and 0, whose mean is 50
        ImagePlus single = run("Flat Field Correction", "image=image reference=reference background=background");
        // Column by column: (110 - 10) / 50 * 50 = 100, (110 - 10) / 100 * 50 = 50, and 0 where
        // reference equals background.
        assertArrayEquals(new float[] {100, 50, 0}, (float[]) single.getProcessor().getPixels(), 1e-4f);
        ImagePlus stack = run("Flat Field Correction", "image=stack reference=reference background=background");
        assertEquals(2, stack.getStackSize());
        assertEquals(0.5, stack.getCalibration().pixelWidth, 0);
        assertArrayEquals(new float[] {100, 50, 0}, (float[]) stack.getStack().getPixels(1), 1e-4f);
        // The second slice holds 60, giving (60 - 10) / 50 * 50 = 50 and (60 - 10) / 100 * 50 =
        // 25, with the same one-slice reference and background used for both slices.
        assertArrayEquals(new float[] {50, 25, 0}, (float[]) stack.getStack().getPixels(2), 1e-4f);
    }

    @Test
    public void imageSubtractionPlainAndRescaled() {
        // a - b is 100, 100, 100, 110 and -200: median 100, mean 42; clamped at 0, median 100, mean 82
        image("a", new int[] {150, 150, 150, 160, 50});
        image("b", new int[] {50, 50, 50, 50, 250});
        // Names holding spaces are bracketed, as ImageJ macro options require.
        String[] operations = {"Subtraction", "[Absolute Subtraction]", "[Normalized Subtraction]",
                "[Statistical Subtraction]"};
        // The first three rows are a - b clamped at 0 in 8 bits, then |a - b|, then (a - b) / b,
        // where 110 / 50 = 2.2 shows as 2 and -200 / 250 = -0.8 as 0.
        int[][] plain = {{100, 100, 100, 110, 0}, {100, 100, 100, 110, 200}, {2, 2, 2, 2, 0}, {0, 0, 0, 0, 2}};
        // Rescaling stretches the unclamped values linearly onto 0..255. Subtraction spans
        // -200..110, so 100 gives 300 / 310 * 255 = 247. Absolute spans 100..200, so 110 gives
        // 25.5, shown as 26. Normalised spans -0.8..2.2, so 2 gives 2.8 / 3 * 255 = 238.
        int[][] rescaled = {{247, 247, 247, 255, 0}, {0, 0, 0, 26, 255}, {238, 238, 238, 255, 0}, {0, 0, 0, 8, 255}};
        for (int i = 0; i < 4; i++) {
            String options = "image1=a image2=b operation=" + operations[i];
            assertArrayEquals(operations[i], plain[i], pixels(run("Image Subtraction", options), 1));
            // Appending the bare key rescale turns the Rescale checkbox on.
            assertArrayEquals(operations[i], rescaled[i], pixels(run("Image Subtraction", options + " rescale"), 1));
        }
    }

    @Test
    public void imageSubtractionOfStacks() {
        int[] a = {200, 100, 50, 50};
        int[] b = {50, 100, 100, 250};
        image("ab", a, b);
        image("ba", b, a);
        image("aba", a, b, a);
        ImagePlus result = run("Image Subtraction", "image1=ab image2=ba operation=Subtraction");
        // Slice 1 is a - b: 150, 0, and -50 and -200 clamped to 0. Slice 2 is b - a: -150 clamped
        // to 0, then 0, 50 and 200.
        assertArrayEquals(new int[] {150, 0, 0, 0}, pixels(result, 1));
        assertArrayEquals(new int[] {0, 0, 50, 200}, pixels(result, 2));

        // aba has three slices and ba two, so the command stops with an error instead of opening
        // an image.
        runCommandLater("Image Subtraction", "image1=aba image2=ba operation=Subtraction");
        assertTrue(closeErrorDialog().contains("same\nnumber of slices"));

        // stacks of other widths give the overlap, as two images do
        image("narrow", new int[] {50, 100, 100}, new int[] {200, 100, 50});
        result = run("Image Subtraction", "image1=ab image2=narrow operation=Subtraction");
        // Over the three shared columns: 200 - 50, 100 - 100, and 50 - 100 clamped to 0.
        assertArrayEquals(new int[] {150, 0, 0}, pixels(result, 1));
        assertArrayEquals(new int[] {0, 0, 50}, pixels(result, 2));
    }

    @Test
    public void imageSubtractionOfColourImages() {
        show(new ImagePlus("c1", new ColorProcessor(2, 1, new int[] {rgb(200, 150, 60), rgb(200, 100, 40)})));
        show(new ImagePlus("c2", new ColorProcessor(2, 1, new int[] {rgb(50, 50, 20), rgb(50, 0, 20)})));
        show(new ImagePlus("c3", new ColorProcessor(2, 2, new int[] {rgb(10, 20, 30), rgb(210, 20, 30), 0, 0})));
        // (c1 - c2) / c2 channel by channel; a zero c2 channel gives 255, as in 8-bit images
        ImagePlus result = run("Image Subtraction", "image1=c1 image2=c2 operation=[Normalized Subtraction]");
        // Per channel: 150 / 50 = 3, 100 / 50 = 2, 40 / 20 = 2; then 3, 255 for the zero green,
        // and 20 / 20 = 1.
        assertArrayEquals(new int[] {rgb(3, 2, 2), rgb(3, 255, 1)}, pixels(result, 1));
        // c3 is two rows high: the result is the overlap, one row
        result = run("Image Subtraction", "image1=c1 image2=c3 operation=[Absolute Subtraction]");
        // |200 - 10|, |150 - 20|, |60 - 30| for the first pixel and |200 - 210|, |100 - 20|, |40 -
        // 30| for the second.
        assertArrayEquals(new int[] {rgb(190, 130, 30), rgb(10, 80, 10)}, pixels(result, 1));
    }

    private static int rgb(int r, int g, int b) {
        // Packs three 8-bit channels into one int, with the top byte set as alpha.
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static double bump(double x, double y, int cx, int cy) {
        // A Gaussian of height 1 and standard deviation 6 pixels, since 2 * 6 * 6 = 72.
        return Math.exp(-((x - cx) * (x - cx) + (y - cy) * (y - cy)) / 72.0);
    }

    /** The DIC image of the bump by the model: min 20, max 220, bias pi/2, shear (1.2, 0). */
    private static FloatProcessor dic(int cx, int cy) {
        FloatProcessor ip = new FloatProcessor(64, 64);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // The bump's difference across 0.6 on either side of x stands for the phase
                // difference along shear 1.2. Bias pi/2 makes flat areas sin^2(pi/4) = 0.5, that
                // is 20 + 100 = 120.
                double s = Math.sin((bump(x + 0.6, y, cx, cy) - bump(x - 0.6, y, cx, cy) + Math.PI / 2) / 2);
                ip.setf(x, y, (float) (20 + 200 * s * s));
            }
        }
        return ip;
    }

    /** Opens max, min and then source, the view's default choices, and the view. */
    private static void openMinMaxAnd(ImagePlus source) {
        ImageProcessor max = new FloatProcessor(64, 64);
        // Uniform max 220 and min 20 are the range dic's model uses.
        max.set(220);
        ImageProcessor min = new FloatProcessor(64, 64);
        min.set(20);
        show(new ImagePlus("max", max));
        show(new ImagePlus("min", min));
        show(source);
        runCommand("DIC Phase Correction", "");
    }

    private static ImagePlus accept() {
        final Frame view = waitForFrame("DIC Phase Correction");
        return opened(new Runnable() {
            public void run() {
                // The button is found by its component name, not its text.
                for (JButton button : findAll(view, JButton.class))
                    if ("acceptButton".equals(button.getName())) click(button);
            }
        });
    }

    private static int peak(float[] pixels) {
        // The index of the first largest value; later ties do not replace it.
        int peak = 0;
        for (int i = 1; i < pixels.length; i++)
            if (pixels[i] > pixels[peak]) peak = i;
        return peak;
    }

    /** Shows an 8-bit image one row high whose columns hold the values; more rows make a stack. */
    private static void image(String title, int[]... slices) {
        // The stack takes the first slice's width, so each later slice must be that long for
        // addSlice to accept it.
        ImageStack stack = new ImageStack(slices[0].length, 1);
        for (int[] values : slices) {
            ImageProcessor ip = new ByteProcessor(values.length, 1);
            for (int x = 0; x < values.length; x++)
                ip.set(x, 0, values[x]);
            stack.addSlice(ip);
        }
        show(new ImagePlus(title, stack));
    }

    private static ImagePlus run(final String command, final String options) {
        return opened(new Runnable() {
            public void run() {
                runCommand(command, options);
            }
        });
    }

    /** Runs the action and returns the image it opens. */
    private static ImagePlus opened(Runnable action) {
        // Counted before the action, so the wait ends once any new image is open; the last ID in
        // the list is then returned.
        final int before = WindowManager.getImageCount();
        action.run();
        waitFor(() -> WindowManager.getImageCount() > before);
        int[] ids = WindowManager.getIDList();
        return WindowManager.getImage(ids[ids.length - 1]);
    }

    private static int[] pixels(ImagePlus imp, int slice) {
        ImageProcessor ip = imp.getStack().getProcessor(slice);
        int[] values = new int[ip.getPixelCount()];
        for (int i = 0; i < values.length; i++)
            values[i] = ip.get(i);
        return values;
    }
}
