/*
 * Sends each Plugins-menu command to its tool by the argument ImageJ passes to run. The tracer
 * opens on the current image, and the DIC command opens its view. The flat-field and subtraction
 * commands pick images by window title in a dialog, hand them to a controller and show the image
 * it returns. Those two branches need at least one open image, so an empty window list ends the
 * command before any dialog appears.
 */
package controllers;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import views.DICPhaseCorrectionView;

/**
 * The plug-in ImageJ calls from the Plugins menu; plugins.config gives each command its argument.
 */
public class ZenviZaPlugIn implements PlugIn {

    /**
     * The subtraction branch passes the chosen index, not the text, on as the operation, so this
     * order fixes which number each name sends.
     */
    private static final String[] OPERATIONS = {"Subtraction", "Absolute Subtraction",
        "Normalized Subtraction", "Statistical Subtraction"};

    public void run(String arg) {
        if (arg.equals("tracer")) {
            // IJ.getImage reports a missing image itself and aborts the command
            new ZenviZaController(IJ.getImage()).setVisible(true);
            return;
        }
        if (arg.equals("dic")) {
            DICPhaseCorrectionView view = new DICPhaseCorrectionView();
            // with fewer than three images the view has shown its error and has no content
            if (WindowManager.getImageCount() >= 3) view.setVisible(true);
            else view.dispose();
            return;
        }
        // The tracer and DIC branches have already returned. An argument other than the four still
        // reaches the title check and then does nothing.
        String[] titles = WindowManager.getImageTitles();
        if (titles.length == 0) {
            IJ.noImage();
            return;
        }
        if (arg.equals("flatfield")) {
            GenericDialog gd = new GenericDialog("Flat Field Correction");
            gd.addChoice("Image", titles, titles[0]);
            gd.addChoice("Reference", titles, titles[0]);
            gd.addChoice("Background", titles, titles[0]);
            gd.showDialog();
            if (gd.wasCanceled()) return;
            // getNextChoice returns the choices in the order they were added. One title may be
            // picked for several fields, which gives the same ImagePlus twice.
            ImagePlus image = WindowManager.getImage(gd.getNextChoice());
            ImagePlus reference = WindowManager.getImage(gd.getNextChoice());
            ImagePlus background = WindowManager.getImage(gd.getNextChoice());
            new FlatFieldCorrectionController(image, reference, background).calculate().show();
        } else if (arg.equals("subtraction")) {
            GenericDialog gd = new GenericDialog("Image Subtraction");
            gd.addChoice("Image1", titles, titles[0]);
            gd.addChoice("Image2", titles, titles[0]);
            gd.addChoice("Operation", OPERATIONS, OPERATIONS[0]);
            gd.addCheckbox("Rescale", false);
            gd.showDialog();
            if (gd.wasCanceled()) return;
            ImagePlus img1 = WindowManager.getImage(gd.getNextChoice());
            ImagePlus img2 = WindowManager.getImage(gd.getNextChoice());
            int operation = gd.getNextChoiceIndex();
            ImagePlus result = new ImageOperationController().calculate(img1, img2, operation, gd.getNextBoolean());
            // A null from calculate leaves nothing to show.
            if (result != null) result.show();
        }
    }
}
