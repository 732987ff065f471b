/*
 * Checks through the running ImageJ that the four commands are bound to this plug-in class. It
 * also checks that the tracer command opens the frame the controller keeps as its instance, whose
 * menu opens About.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Menus;

import java.awt.Frame;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.junit.Test;

import support.TestSupport;

public class PlugInMenuTest extends TestSupport {

    @Test
    public void pluginsMenuHoldsTheFourCommands() {
        for (String command : new String[]{"Neurite Tracer", "DIC Phase Correction", "Flat Field Correction",
            "Image Subtraction"})
            assertTrue(command, String.valueOf(Menus.getCommands().get(command)).startsWith("controllers.ZenviZaPlugIn("));
    }

    @Test
    public void neuriteTracerOpensItsWindowAndAbout() {
        show(IJ.createImage("cells", "8-bit black", 64, 64, 1));
        runCommand("Neurite Tracer", "");
        Frame tracer = waitForFrame("Automatic Neurite Tracer");
        assertEquals(ZenviZaController.getInstance(), tracer);

        for (JMenuItem item : findAll(((JFrame) tracer).getJMenuBar(), JMenuItem.class))
            if ("About this plug-in".equals(item.getText())) click(item);
        waitForFrame("About");
    }
}
