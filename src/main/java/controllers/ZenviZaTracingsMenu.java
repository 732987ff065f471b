/*
 * Swing "File" menu for the neurite tracing window, whose handlers each fetch the shared
 * ZenviZaController singleton and work on its stored neurites, data table and image. Tracings are
 * saved by serializing one TracingsModel that wraps a NeuriteStorageModel for each stored neurite.
 * They are opened by reading that model back and handing the rebuilt neurites to the controller.
 * The other items write text coordinates, export lengths to an .xls workbook, draw the traces into
 * a binary stack, or close the window. Open records the chosen path in loadFilename, and Save
 * reuses it.
 */
package controllers;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import zenviZa.Neurite;
import zenviZa.TracingsStorage.NeuriteStorageModel;
import zenviZa.TracingsStorage.TracingsModel;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import utils.IOUtils;

/**
 * The menu for the tracing window; each item's listener only forwards its event to one private
 * handler below.
 */
public class ZenviZaTracingsMenu extends JMenu{

    /**
     * The classes a tracings file holds (float[] as in a Color made from floats). Open Tracings
     * refuses a file with any other class before that class is loaded.
     */
    private static final List<String> TRACINGS_CLASSES = Arrays.asList(TracingsModel.class.getName(),
            NeuriteStorageModel.class.getName(), NeuriteStorageModel[].class.getName(), Color.class.getName(),
            Point.class.getName(), Point[].class.getName(), int[].class.getName(), float[].class.getName());

    /**
     * One chooser serves every dialog, so it keeps its folder between them. The .ntf filter that
     * Open Tracings sets also stays on for later save and export dialogs.
     */
    private JFileChooser fileChooser = new JFileChooser();
    /**
     * Set when a file is picked in Open Tracings, before that file is read. Save As never sets it,
     * so Save keeps writing to the opened file, or goes on asking for a name if none was opened.
     */
    private String loadFilename;
    private JMenuItem exitMenuItem;
    private JMenuItem exportBinaryMenuItem;
    private JMenuItem exportToExcelMenuItem;
    private JPopupMenu.Separator jSeparator;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator6;
    private JMenuItem openTracingMenuItem;
    private JMenuItem saveCoordinatesMenuItem;
    private JMenuItem saveTracingsAsMenuItem;
    private JMenuItem saveTracingsMenuItem;

    public ZenviZaTracingsMenu(){
        initComponents();
    }

    /**
     * Items are added in display order, and the separators split them into open, save, export and
     * exit groups.
     */
    private void initComponents(){

        openTracingMenuItem = new JMenuItem();
        jSeparator6 = new JPopupMenu.Separator();
        saveTracingsMenuItem = new JMenuItem();
        saveTracingsAsMenuItem = new JMenuItem();
        saveCoordinatesMenuItem = new JMenuItem();
        jSeparator = new JPopupMenu.Separator();
        exportToExcelMenuItem = new JMenuItem();
        exportBinaryMenuItem = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        exitMenuItem = new JMenuItem();

        setMnemonic('F');
        setText("File");
        setToolTipText("Do some actions with tracings");

        openTracingMenuItem.setMnemonic('T');
        openTracingMenuItem.setText("Open Tracings");
        openTracingMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openTracingMenuItemActionPerformed(evt);
            }
        });
        add(openTracingMenuItem);
        add(jSeparator6);

        saveTracingsMenuItem.setText("Save Tracings");
        saveTracingsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveTracingsMenuItemActionPerformed(evt);
            }
        });
        add(saveTracingsMenuItem);

        saveTracingsAsMenuItem.setText("Save Tracings As");
        saveTracingsAsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveTracingsAsMenuItemActionPerformed(evt);
            }
        });
        add(saveTracingsAsMenuItem);

        saveCoordinatesMenuItem.setText("Save Tracings Coordinates");
        saveCoordinatesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveCoordinatesMenuItemActionPerformed(evt);
            }
        });
        add(saveCoordinatesMenuItem);
        add(jSeparator);

        exportToExcelMenuItem.setText("Export Lengths to Excel");
        exportToExcelMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportToExcelMenuItemActionPerformed(evt);
            }
        });
        add(exportToExcelMenuItem);

        exportBinaryMenuItem.setText("Export Tracings to a Binary Image");
        exportBinaryMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exportBinaryMenuItemActionPerformed(evt);
            }
        });
        add(exportBinaryMenuItem);
        add(jSeparator1);

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        add(exitMenuItem);
    }

    /**
     * Builds a sheet with one column per neurite name and one row per frame, holding the length
     * from column 3 of the data table. Table column 0 holds the name and column 2 the frame.
     */
    private void exportToExcelMenuItemActionPerformed(ActionEvent evt){

        ZenviZaController ntc = ZenviZaController.getInstance();
        DefaultTableModel tableModel = (DefaultTableModel)ntc.getDataTable().getModel();
        Vector<String> names = new Vector<String>();
        // Names are kept in order of first appearance, so a name at position k of the list goes to
        // sheet column k + 1. The loop below also checks row 0 again, but indexOf already finds
        // it, so no name is added twice.
        if (tableModel.getRowCount() > 0) {
            names.add((String)tableModel.getValueAt(0, 0));
        }
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if(names.indexOf(tableModel.getValueAt(i, 0))==-1){
                names.add((String)tableModel.getValueAt(i, 0));
            }            
        }

        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Neurites Length");
        HSSFRow row = sheet.createRow((short) 0);
        for (int i = 0; i < names.size(); i++) {
            row.createCell((short) (i + 1)).setCellValue(new HSSFRichTextString(names.get(i)));
        }
        // The highest frame number sets how many sheet rows follow the header. An empty table
        // leaves it at 0, which writes a header row with no names.
        int maxFrames = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            int frame = (Integer)tableModel.getValueAt(i, 2);
            if(frame>maxFrames){
                maxFrames = frame;
            }
        }

        // Example: table rows (A, frame 1, 10.5), (B, frame 1, 3) and (A, frame 2, 11) give the
        // header "", A, B, then the row f1 with 10.5 and 3, then the row f2 with 11 under A and an
        // empty cell under B.
        for (int i = 1; i <= maxFrames; i++) {
            row = sheet.createRow((short) i);
            row.createCell((short) 0).setCellValue(new HSSFRichTextString("f"+i));
            for (int j = 0; j < tableModel.getRowCount(); j++) {
                if((Integer)tableModel.getValueAt(j, 2)==i){
                    String name = (String)tableModel.getValueAt(j, 0);
                    int idx = names.indexOf(name);
                    // The length is read through toString and then parsed, so the cell gets a
                    // number whether the model stores it as text or as a number.
                    row.createCell((short)(idx+1)).setCellValue(Double.parseDouble(tableModel.getValueAt(j, 3).toString()));
                }

            }

        }

        // The workbook is built before the dialog, so cancelling simply drops it and nothing is
        // written.
        if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // ".xls" is appended to whatever name was chosen.
        File file = new File(fileChooser.getSelectedFile().toString() + ".xls");

        
		try (FileOutputStream fileOut = new FileOutputStream(file)) {
			wb.write(fileOut);
			fileOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			IJ.error("Export Lengths to Excel", e.getMessage());
			return;
		}

        IJ.showStatus("Write File: " + file.toString());
        
    }

    /**
     * Writes a plain-text file with one block per stored neurite. Each block holds a header line,
     * then one line per trace point with the global x and y separated by a tab.
     */
    private void saveCoordinatesMenuItemActionPerformed(ActionEvent evt){
        
        ZenviZaController ntc = ZenviZaController.getInstance();
        if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // ".txt" is appended to the chosen name.
        File file = new File(fileChooser.getSelectedFile().toString() + ".txt");
        Vector<Neurite> neurites = ntc.getStoredNeurites();

    	try {
            FileWriter outFile = new FileWriter(file);
            PrintWriter out = new PrintWriter(outFile);
            for (int i = 0; i < neurites.size(); i++) {
                Neurite neurite = neurites.get(i);
                int[] xc = neurite.getRoi().getGlobalXCoordinates();
                int[] yc = neurite.getRoi().getGlobalYCoordinates();
                // The embedded "\n" together with println leaves a blank line under the header.
                // Example: the neurite "n1" in frame 3 gives the line "Neurite: n1 Frame: 3", then
                // a blank line, then lines such as "12\t40", then a closing blank line.
                out.println("Neurite: " + neurite.getName() + " Frame: " + neurite.getFrame() + "\n");
                // The x array sets the loop count, and each x is paired with the y at the same
                // index.
                for (int j = 0; j < xc.length; j++) {
                    out.println(xc[j] + "\t" + yc[j]);

                }
                out.println();
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            IJ.error("Save Tracings Coordinates", e.getMessage());
            return;
        }

        IJ.showStatus("Write File: " + file.toString());
    }

    /** Returns whether the tracings were written. */
    private boolean saveTracingsAsMenuItemActionPerformed(ActionEvent evt){
        ZenviZaController ntc = ZenviZaController.getInstance();
        int fileVal = fileChooser.showSaveDialog(ntc);

        if (fileVal == JFileChooser.APPROVE_OPTION) {
            File file = new File(fileChooser.getSelectedFile().toString() + ".ntf");

            try (FileOutputStream fos = new FileOutputStream(file.toString())) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                Vector<Neurite> neurites = ntc.getStoredNeurites();
                // Each Neurite is copied into a NeuriteStorageModel in stored order. These wrapped
                // models are what gets serialized.
                NeuriteStorageModel[] nsm = new NeuriteStorageModel[neurites.size()];
                for (int i = 0; i < nsm.length; i++) {
                    nsm[i] = new NeuriteStorageModel(neurites.get(i));
                }
                TracingsModel tModel = new TracingsModel(nsm);
                oos.writeObject(tModel);
                oos.flush();
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
                IJ.error("Save Tracings As", e.getMessage());
                return false;
            }
            IJ.showStatus("Write File: " + file.toString());
        } else {
            IJ.showStatus("Save file canceled by the user");
            return false;
        }
        return true;
    }

    /**
     * When neurites are already stored, it asks before replacing them. "Yes" clears the table, the
     * neurites and their ROIs, and then runs again. "No" leaves everything as it was and opens
     * nothing.
     */
    private void openTracingMenuItemActionPerformed(ActionEvent evt){
        
        ZenviZaController ntc = ZenviZaController.getInstance();
        if (ntc.getStoredNeurites().size() > 0) {
            int ans = JOptionPane.showConfirmDialog(ntc, "Do you want to delete the current neurite traces \nand open a neurite tracings file?", "Delete Current Traces", JOptionPane.YES_NO_OPTION);

            if (ans == JOptionPane.YES_OPTION) {
                JTable dataTable = ntc.getDataTable();
                // All rows are selected first, and the row count is taken before any removal. Each
                // pass then removes the lowest selected row, so the loop runs once per original
                // row and empties the table.
                dataTable.selectAll();
                int rows = dataTable.getRowCount();
                DefaultTableModel tableModel = (DefaultTableModel) dataTable.getModel();
                for (int i = 0; i < rows; i++) {
                    int row = dataTable.getSelectedRow();
                    tableModel.removeRow(row);
                }
                // The table, the neurite list and the ROI list are cleared together, and then the
                // display is refreshed, so no view shows traces that are gone.
                ntc.getStoredNeurites().clear();
                ntc.getNeuritesROIs().clear();
                ntc.displayStoredNeurites();
                // nothing is stored now, so this call goes straight to the open dialog
                openTracingMenuItemActionPerformed(evt);
            }
        } else {
            // Directories are accepted so the user can move between folders. The ".ntf" test
            // ignores case, so "A.NTF" is listed too.
            fileChooser.setFileFilter(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    return (file.isDirectory() || file.getName().toLowerCase().endsWith(".ntf"));
                }

                @Override
                public String getDescription() {
                    return ".ntf Neurite Tracings Files";
                }
            });


            int fileVal = fileChooser.showOpenDialog(this);
            if (fileVal == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                // Recorded before reading, so this path becomes the Save target even if reading
                // then fails.
                loadFilename = file.toString();

                try (FileInputStream fis = new FileInputStream(file)) {
                    // resolveClass runs for each class named in the stream before that class is
                    // loaded. A name outside TRACINGS_CLASSES throws InvalidClassException, which
                    // is an IOException and is reported by the first catch below.
                    ObjectInputStream ois = new ObjectInputStream(fis) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            if (!TRACINGS_CLASSES.contains(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "not a class of a tracings file");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    // The cast expects the stream's top object to be a TracingsModel.
                    TracingsModel tracings = (TracingsModel) ois.readObject();
                    ois.close();
                    if (tracings != null) {
                        NeuriteStorageModel[] model = tracings.getNeurites();
                        Vector<Neurite> neurites = new Vector<Neurite>(model.length);
                        // Each stored model is turned back into a Neurite in file order. The
                        // controller then takes the whole list through loadZenviZa.
                        for (int i = 0; i < model.length; i++) {
                            neurites.add(model[i].toNeurite());
                        }
                        ntc.loadZenviZa(neurites);
                    } else {
                        System.out.println("cant load the neurite tracings");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    IJ.error("Open Tracings", e.getMessage());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    IJ.error("Open Tracings", e.getMessage());
                }
            } else {
                IJ.showStatus("Open command cancelled by user.");
            }
        }
        
    }
   /** Returns whether the tracings were written. */
   private boolean saveTracingsMenuItemActionPerformed(ActionEvent evt){
        if (loadFilename == null) {
            return saveTracingsAsMenuItemActionPerformed(evt);
        } else {

            ZenviZaController ntc = ZenviZaController.getInstance();
            // The file is overwritten in place. An IOException is reported and the method returns
            // false.
            try (FileOutputStream fos = new FileOutputStream(loadFilename)) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                Vector<Neurite> neurites = ntc.getStoredNeurites();
                NeuriteStorageModel[] nsm = new NeuriteStorageModel[neurites.size()];
                for (int i = 0; i < nsm.length; i++) {
                    nsm[i] = new NeuriteStorageModel(neurites.get(i));
                }
                TracingsModel tModel = new TracingsModel(nsm);
                oos.writeObject(tModel);
                oos.flush();
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
                IJ.error("Save Tracings", e.getMessage());
                return false;
            }
            IJ.showStatus("Save Tracings in: " + loadFilename.toString());
        }
        return true;
    }

    /**
     * Makes one 8-bit slice per frame, from 1 up to the highest stored frame, sized like the
     * controller's image. Each slice sets the pixels under that frame's traces to 255.
     */
    private void exportBinaryMenuItemActionPerformed(ActionEvent evt){
        ZenviZaController ntc = ZenviZaController.getInstance();
        ImagePlus imp = ntc.imp;
        ImageStack outStack = new ImageStack(imp.getWidth(), imp.getHeight());
        Vector<Neurite> neurites = ntc.getStoredNeurites();
        int size = 0;
        for (int i = 0; i < neurites.size(); i++) {
            int frame = neurites.get(i).getFrame();
            size = frame > size ? frame : size;
        }
        // The size stays 0 when no neurites are stored, or when none has a frame above 0. In that
        // case nothing is built.
        if (size == 0) {
            IJ.error("Export Tracings to a Binary Image", "No neurite tracings to export");
            return;
        }

        for (int i = 1; i <= size; i++) {

            // A new zeroed pixel array for each frame keeps that slice's traces separate. The
            // colour model is borrowed from the current image.
            byte pixels[] = new byte[imp.getWidth() * imp.getHeight()];
            ByteProcessor image = new ByteProcessor(imp.getWidth(), imp.getHeight(), pixels, imp.getProcessor().getColorModel());

            for (int f = 0; f < neurites.size(); f++) {
                // A frame with no traced neurite still adds a blank slice. Example: traces only in
                // frames 1 and 3 give three slices, and slice 2 is all 0.
                if (neurites.get(f).getFrame() == i) {
                    int[] roiX = neurites.get(f).getRoi().getGlobalXCoordinates();
                    int[] roiY = neurites.get(f).getRoi().getGlobalYCoordinates();
                    for (int j = 0; j < roiY.length; j++) {
                        image.putPixel(roiX[j], roiY[j], 255);
                    }
                }
            }
            // Slices are labelled with their frame number, and progress runs from 1 to size.
            outStack.addSlice("" + i, image);
            IJ.showProgress(i, size);
        }
        // The stack opens in a new window, which the controller does not keep.
        new ImagePlus(IOUtils.windowName("Binary neurite traces"), outStack).show();
    }

    /**
     * "Yes" saves first, which can open the Save As dialog when no file was opened. Only a
     * successful save goes on to clear and close. "No" clears and closes without saving.
     */
    private void exitMenuItemActionPerformed(ActionEvent evt){
        ZenviZaController ntc = ZenviZaController.getInstance();
        int ans = JOptionPane.showConfirmDialog(ntc, "Do you want to save current neurite tracings?", "Save Current Tracings", JOptionPane.YES_NO_OPTION);
        // closing the question, or a save that was cancelled or failed, keeps the tracings and the window
        if (ans == JOptionPane.CLOSED_OPTION) {
            return;
        }
        if (ans == JOptionPane.YES_OPTION) {
            if (!saveTracingsMenuItemActionPerformed(evt)) {
                return;
            }
            // Same table-emptying pass as in Open Tracings. All rows are selected and the lowest
            // one is removed once per counted row.
            JTable dataTable = ntc.getDataTable();
            dataTable.selectAll();
            int rows = dataTable.getRowCount();
            DefaultTableModel tableModel = (DefaultTableModel) dataTable.getModel();
            for (int i = 0; i < rows; i++) {
                int row = dataTable.getSelectedRow();
                tableModel.removeRow(row);
            }
            ntc.getStoredNeurites().clear();
            ntc.getNeuritesROIs().clear();
            ntc.displayStoredNeurites();
            // The window is hidden and then disposed, after its neurites and ROIs have been
            // cleared and the display refreshed.
            ntc.setVisible(false);
            ntc.dispose();
        } else {
            // The "No" branch repeats the same teardown as the "Yes" branch, minus the save.
            JTable dataTable = ntc.getDataTable();
            dataTable.selectAll();
            int rows = dataTable.getRowCount();
            DefaultTableModel tableModel = (DefaultTableModel) dataTable.getModel();
            for (int i = 0; i < rows; i++) {
                int row = dataTable.getSelectedRow();
                tableModel.removeRow(row);
            }
            ntc.getStoredNeurites().clear();
            ntc.getNeuritesROIs().clear();
            ntc.displayStoredNeurites();
            ntc.setVisible(false);
            ntc.dispose();
        }
    }
    
}
