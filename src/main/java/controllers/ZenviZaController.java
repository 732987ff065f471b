package controllers;

import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import zenviZa.LightRidge;
import zenviZa.LiveWireRoi;
import zenviZa.ManualSegmentationTool;
import zenviZa.Neurite;
import zenviZa.NeuriteEditTool;
import zenviZa.NeuriteExtraction;
import zenviZa.NeuriteTracingTool;
import zenviZa.Ridge;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import utils.IOUtils;

import views.EditNeuriteDataView;
import views.NeuriteTracingConfigView;
import views.ZenviZaView;

/**
 * Controller for the tracing window. The table rows, neurites and neuritesROIs are kept in one row
 * order, sorted by frame, and handlers index all of them with a single row number, so any insert
 * or removal has to touch all three at the same index.
 */
public class ZenviZaController extends ZenviZaView implements ImageListener {
    public ImagePlus imp;
    private ImageStack imStack; //We need the image stack to call the NextNeurite
    private ImageCanvas canvas; //We need the image canvas to draw the neurite ROIS
    private NeuriteTracingTool traceTool; //Tracing tool object tu manage the selection of the tool for drawing
    private NeuriteEditTool editTool; //Edit tool object to manage the selection of the edit tool
    private ManualSegmentationTool segmentTool;//Manual segmentation tool to check the output from the segmentation algorithm
    private Vector<LiveWireRoi> neuritesROIs=new Vector<LiveWireRoi>(); //Vector to store the neurite ROIS
    private Vector<Neurite> neurites=new Vector<Neurite>(); //Vector of neurites to store all the information from the traced neurites
    private Ridge ridge; //ridge to maintain the ridge object alive during all the program
    public int currentFrame=0; //control variable to verify in what frame the algorithm is.
    /**
     * Frame the current ridge was computed on. It stays -1 until the first computation, and since
     * slice numbers start at 1 it cannot match currentFrame before then.
     */
    private int currentRidgeFrame=-1;
    private static ZenviZaController instance; //Enables to get the object called from the other clases through the static getInstance method
    private boolean isTracing=false;
    private boolean isEditing=false;
    private boolean manualSegmentation; //Control variable to know if the algorithm is running in a manual mode.
    private int[] selectedRows; //Vector to select all the selected rows
    private boolean stopAutomaticTracings=false;
    private Thread trackingThread; //Thread of the last tracking move; while it runs, the move buttons start nothing
    private Preferences prefs; //Storage object for the preferences for the program.
    private boolean isTracingsSaved=false;
            
    public ZenviZaController(ImagePlus imp) {
        super(imp);
        // getInstance returns the most recently constructed controller.
        instance=this;
        this.imp=imp;
        this.canvas=imp.getCanvas(); //We need the image canvas to draw the Rois
        this.currentFrame=imp.getCurrentSlice(); //Start the frame with the current slice of the impus
        // The listener is registered for all images; imageUpdated checks this controller's own
        // image. dispose removes it again.
        ImagePlus.addImageListener(this); //add image listener to know when the frame is modified
        // imStack stays null for a single image; the buttons disabled below are the ones whose
        // handlers read it.
        if(imp.getNSlices()>1) imStack=imp.getImageStack(); //check if there is stack if not deactivate the buttons
        else{ 
            this.manNextButton.setEnabled(false);
            this.manPrevButton.setEnabled(false);
            this.nextImageButton.setEnabled(false);
            this.prevImageButton.setEnabled(false);
            this.nextStackImageButton.setEnabled(false);
            this.prevStackImageButton.setEnabled(false);
        }
        prefs=Preferences.userRoot().node("NEURITE_SEGMENT");
        IOUtils.clearTempFolder(IOUtils.tmpFolder);
        
        /******** Code to add the event listeners to all the components ***********/
        this.ridgeButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                ridgeButtonActionPerformed(evt);
            }
        });
        
        
        this.livewireToggleButton.addActionListener(new ActionListener(){
           public void actionPerformed(java.awt.event.ActionEvent evt){
               livewireToggleButtonActionPerformed(evt);
           }
        });
        
        this.livewireToggleButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt){
                livewireToggleButtonItemStateChanged(evt);
            }
        });
        
        this.editDrawingsToggleButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               editDrawingsToggleButtonActionPerformed(evt);
           }
        });
        this.editDrawingsToggleButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                editDrawingsToggleButtonItemStateChanged(evt);
            }
        });
        
        this.editDataButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt){
                editDataButtonActionPerformed(evt);
            }
        });
        
        this.deleteNeuriteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteNeuriteButtonActionPerformed(evt);
            } 
        });
        
        
        this.manPrevButton.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent evt){
               manualPrevButtonActionPerformed(evt);
           }
        });
        
        this.manNextButton.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent evt){
               manualNextButtonActionPerformed(evt);
           }
        });
        
        this.prevImageButton.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent evt){
               prevImageButtonActionPerformed(evt);
           }
        });
        
        this.nextImageButton.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent evt){
               nextImageButtonActionPerformed(evt);
           }
        });
        
        this.prevStackImageButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                prevStackImageButtonActionPerformed(evt);
            }
        });
        
        this.nextStackImageButton.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent evt){
               nextStackImageButtonActionPerformed(evt);
           }
        });
        
        this.stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt){
                stopButtonActionPerformed(evt);
            }
        });
        
        this.toExcelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                toExcelButtonActionPerformed(evt);
            }
        });
        
        this.configurationJButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                configurationJButtonActionPerformed(evt);
            }
        });
        
        this.tracingsSpinner.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent evt) {
                tracingsSpinnerStateChanged(evt);
            }
        });
        
        this.dataTable.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent evt){
                dataTableMouseClicked(evt);
            }
        });
        
        this.dataTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                dataTableKeyPressed(evt);
            }
        });
        
    }
    /**
     * Event generated by RidgeButton. First get the Values of the sigma_max and 
     * sigma_min to calculate the Eigendecomposition of the image.
     */
    private void ridgeButtonActionPerformed(ActionEvent evt){
        int minScale = (Integer)minScaleSpinner.getValue();
        int maxScale = (Integer)maxScaleSpinner.getValue();
        IJ.showStatus("Computing Eigendecomposition");
        ridge=new Ridge(imp.getProcessor(),minScale,maxScale);
        // Recorded so the tracing and edit tools reuse this ridge only while the same frame is
        // shown.
        currentRidgeFrame=currentFrame;
        // The light copy of the ridge is saved under a name built from the frame number, e.g.
        // Ridge_3 for frame 3.
        IOUtils.saveObject(new LightRidge(ridge.getLmin(), ridge.getLmax(),ridge.getEVMin(),ridge.getEVMax()),"Ridge_"+currentFrame);
        if(showSegImageCheckBox.isSelected()){
            Point[] minPoints=ridge.minimumRidgePoints();
            ImagePlus maxPointsImage=new ImagePlus(IOUtils.windowName("maximum ridge points"), showPoints(imp.getProcessor(), minPoints));
            maxPointsImage.show("maximum ridge points done!!");
            ImageProcessor evMax=new FloatProcessor(imp.getWidth(),imp.getHeight(),ridge.getLmax(), imp.getProcessor().getColorModel());
            ImagePlus outmax=new ImagePlus(IOUtils.windowName("eigenvalue max"), evMax);
            outmax.show("Finding maximum eigenvalue");
        } 
        IJ.showStatus("Eigendecomposition DONE!!!");
    }
    
    /**
     * Livewire button event, clear the actual selected tool, and initialize the 
     * livewire tool. If the eigenvectors are not calculated in the actual frame.
     * the program will automatical calculate the ridge. If we try to active the 
     * tool without the ridge calculation first, the program will advise us that
     * we can't start the tracing without the EV.
     */
    private void livewireToggleButtonActionPerformed(ActionEvent evt){
        clearSelectedTool(); //Before select the tool clear the actual selected tool.
        if(ridge!=null)  //If the eigenvectors aren't calculated, the program can't run in this mode
        {
            isTracing=true; //generate the variable isTracing to know that is tracing
            //Check if the ridge is calculated in the current frame.
            if(currentRidgeFrame==currentFrame){ //if the ridge is calculated in the current frame we can create the tool without calculate
                traceTool=new NeuriteTracingTool(imp,canvas,ridge.getLmax(),ridge.getEVMin());
            }else{ //we need to calculate the ridge in the current frame and create the tool
                IJ.showStatus("Wait for calculations");
                // Recomputed with the min scale only, because the shown frame differs from the one
                // the ridge was made for.
                ridge=new Ridge(imp.getProcessor(),(Integer)this.minScaleSpinner.getValue());
                currentRidgeFrame=currentFrame;
                traceTool=new NeuriteTracingTool(imp,canvas,ridge.getLmax(),ridge.getEVMin());
                IJ.showStatus("Calculations DONE!!");
            }
            // The stored gamma is divided by 20; the default 14 gives 0.7.
            traceTool.setGamma(prefs.getDouble("lw_gamma", 14)/20);
            traceTool.setSmooth(prefs.getInt("lw_smooth", 11));
        }
        else
        {
            JOptionPane.showMessageDialog(this,"First do Segmentation","Error in draw mode",
                        JOptionPane.ERROR_MESSAGE);
        }
        
        
    }
    
    /**
     * This method is called when the live wire tool is broken or in this case when
     * the toogle button is unselected.
     */
    private void livewireToggleButtonItemStateChanged(ItemEvent evt){
        // isTracing is reset before clearSelectedTool, whose setSelected(false) fires this
        // listener again; the nested call then finds the flag false and returns.
        if(isTracing){
            isTracing=false;
            clearSelectedTool();
        }
    }
    
    private void editDrawingsToggleButtonActionPerformed(ActionEvent evt){
        clearSelectedTool();
        // Edit mode needs at least one traced neurite; otherwise only the error dialog appears.
        if(neurites.size()>0){
            isEditing=true;
            //Check if the ridge is calculated in the current frame.
            if(currentRidgeFrame==currentFrame){ //if the ridge is calculated in the current frame we can create the tool without calculate
                editTool=new NeuriteEditTool(imp,canvas,ridge.getLmax(),ridge.getEVMin(),neurites);
            }else{ //we need to calculate the ridge in the current frame and create the tool
                IJ.showStatus("Wait for calculations");
                ridge=new Ridge(imp.getProcessor(),(Integer)this.minScaleSpinner.getValue());
                currentRidgeFrame=currentFrame;
                editTool=new NeuriteEditTool(imp,canvas,ridge.getLmax(),ridge.getEVMin(),neurites);
                IJ.showStatus("Calculations DONE!!");
            }
            editTool.setGamma(prefs.getDouble("lw_gamma", 14)/20);
            editTool.setSmooth(prefs.getInt("lw_smooth", 11));
        }
        else
        {
            JOptionPane.showMessageDialog(this,"First trace a neurite","Error in edit mode",
                        JOptionPane.ERROR_MESSAGE);
        }

    }
    
    private void editDrawingsToggleButtonItemStateChanged(ItemEvent evt){
        // Same guard as the livewire toggle: the nested event from clearSelectedTool sees
        // isEditing false and stops.
        if(isEditing){
            isEditing=false;
            clearSelectedTool();
        }
    }
    private void manualNextButtonActionPerformed(ActionEvent evt){
        //First check if there are more frames to process. If it is the last do nothing if not continue.
        if(currentFrame<imStack.getSize()){
            //Kill the ROI of the image and clear the selected tools.
            imp.killRoi();
            clearSelectedTool();
            //Move to the next frame and shows it in the screen.
            currentFrame=imp.getCurrentSlice()+1;
            // The move starts from the slice imp shows, and the ridge is recomputed for it and
            // saved under that frame's name.
            imp.setSlice(currentFrame);
            //Check the actual ridge in the actual frame.
            ridge=new Ridge(imStack.getProcessor(currentFrame),(Integer)minScaleSpinner.getValue(),(Integer)maxScaleSpinner.getValue());
            currentRidgeFrame=currentFrame;
            IOUtils.saveObject(new LightRidge(ridge.getLmin(), ridge.getLmax(),ridge.getEVMin(),ridge.getEVMax()),"Ridge_"+currentFrame);
            livewireToggleButton.setSelected(true);
            // Table rows and neurites share one order, so the selected row indices pick the
            // neurites from the frame just left as seeds.
            selectedRows=dataTable.getSelectedRows();
            Neurite[] selNeurites=new Neurite[selectedRows.length];
            for(int  i=0;i<selectedRows.length;i++){
                selNeurites[i]=neurites.get(selectedRows[i]);
            }
            // With isTracing set, unselecting the livewire toggle runs clearSelectedTool, which
            // also closes the segmentation tool.
            this.isTracing=true;
            segmentTool=new ManualSegmentationTool(imp,canvas,ridge.getLmax(),ridge.getEVMin(),selNeurites,currentFrame);
            this.displayStoredNeurites();
        }
    }
    private void manualPrevButtonActionPerformed(ActionEvent evt){
        //First check that is there are more frames in the stack.
        if(currentFrame>1){
            //Kill the ROI of the image and clear the selected tools.
            imp.killRoi();
            clearSelectedTool();
            //Move to the previous frame and shows it in the screen
            currentFrame=imp.getCurrentSlice()-1;
            imp.setSlice(currentFrame);
            //Check the actual ridge in the actual frame
            ridge=new Ridge(imStack.getProcessor(currentFrame),(Integer)minScaleSpinner.getValue(),(Integer)maxScaleSpinner.getValue());
            currentRidgeFrame=currentFrame;
            IOUtils.saveObject(new LightRidge(ridge.getLmin(), ridge.getLmax(),ridge.getEVMin(),ridge.getEVMax()),"Ridge_"+currentFrame);
            livewireToggleButton.setSelected(true);
            selectedRows=dataTable.getSelectedRows();
            Neurite[] selNeurites=new Neurite[selectedRows.length];
            for(int  i=0;i<selectedRows.length;i++){
                selNeurites[i]=neurites.get(selectedRows[i]);
            }
            this.isTracing=true;
            segmentTool=new ManualSegmentationTool(imp,canvas,ridge.getLmax(),ridge.getEVMin(),selNeurites,currentFrame);            
            this.displayStoredNeurites();
        }
    }
    
    private void prevImageButtonActionPerformed(ActionEvent evt){
        if(trackingThread!=null && trackingThread.isAlive()) return;
        this.dummyToggleButton.setSelected(true);
        clearSelectedTool();//Disable the actual activated tool
        selectedRows=dataTable.getSelectedRows();//Select an array with all the selected rows from the table
        if(currentFrame>1 && selectedRows.length>0){//If the current frame is greater than one (are more images)
            imp.killRoi(); //Kill the actual ROI o the image
            //We move to the previous frame
            currentFrame=imp.getCurrentSlice()-1;
            imp.setSlice(currentFrame);
            //Display the stored neurites from the previous frame
            this.displayStoredNeurites();
            //We create a Thread to have the application running while we compute the livewire tool
            trackingThread=new Thread(new Runnable() {
                // The extraction runs off the event thread so the window keeps responding; it
                // reads the selectedRows field filled just above.
                public void run() {
                    //Store the actual ridge in order to use it in the computing of the forces and energies.
                    Ridge pastRidge=ridge;
                    //Calculate the ridge in this new frame
                    ridge=new Ridge(imStack.getProcessor(currentFrame),(Integer)minScaleSpinner.getValue(),(Integer)minScaleSpinner.getValue());
                    currentRidgeFrame=currentFrame;
                    //call the NeuriteExtraction
                    if(pastRidge==null)
                        pastRidge=new Ridge(imStack.getProcessor(currentFrame+1),(Integer)minScaleSpinner.getValue(),(Integer)minScaleSpinner.getValue());
                    // pastRidge holds the ridge from before the move. imp already shows the new
                    // frame at this point, so the fallback above is computed from the frame left,
                    // the one after it.
                    NeuriteExtraction findNeurite=new NeuriteExtraction(imStack.getProcessor(currentFrame),ridge,pastRidge);
                    findNeurite.setFrame(currentFrame);
                    setPreferences(findNeurite);
                    int added=0; //neurites added so far by this loop
                    // Clearing the selection and then selecting each new row makes the results the
                    // seeds for the next step.
                    onEventThread(new Runnable(){
                        public void run(){
                            dataTable.clearSelection(); //clear the actaul selected rows from the table
                        }
                    });
                        //Call the neurite extraction algorithm
                    for(int i=0;i<selectedRows.length;i++){
                        Neurite newNeurite=null;
                        // Each neurite added for the earlier frame sorts ahead of the rows still
                        // to be read, pushing them down one place per addition, hence the +added.
                        // For example, with rows 3 and 5 selected, after the first insert the
                        // second seed sits at row 6, which is 5+1; a seed that gives no neurite
                        // adds nothing and shifts nothing.
                        if(stepLiveWireCheckBox.isSelected())
                            newNeurite=findNeurite.stepNeuriteExtraction(neurites.get(selectedRows[i]+added));                            
                        else
                            newNeurite=findNeurite.extractNeurite(neurites.get(selectedRows[i]+added));                            
                            
                            //Show the neurite result in the display
                        if(newNeurite!=null){
                            addTrackedNeurite(newNeurite);
                            added++;
                        }
                    }
                    // Written back so the next call to setPreferences hands these bounds to the
                    // next extraction.
                    prefs.putDouble("sens_min", findNeurite.getMin_sens());
                    prefs.putDouble("sens_max", findNeurite.getMax_sens());


                }
            });
            trackingThread.start();

        }
        else{
              //if there is no selected rows in the Table, tell the user that the action can't move to the next frame.
            if(selectedRows.length==0)
                JOptionPane.showMessageDialog(null, "First select a row from table", "No selected row", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    private void nextImageButtonActionPerformed(ActionEvent evt){
        if(trackingThread!=null && trackingThread.isAlive()) return;
        this.dummyToggleButton.setSelected(true);
        clearSelectedTool(); //Disable any active tool
        selectedRows=dataTable.getSelectedRows(); //Store all the selected rows
        if((currentFrame<imStack.getSize()) && selectedRows.length>0){ //if there are more neurite images and there is one selected rows
            imp.killRoi(); //It kills the ROI on the actual image
            //Select next frame in the image.
            currentFrame=imp.getCurrentSlice()+1;
            imp.setSlice(currentFrame);
            //Show the already found neurites in this frame
            this.displayStoredNeurites();
            //Create a Thread to not lock the GUI in the time that is processing
            trackingThread=new Thread(new Runnable() {
                public void run() {
                    
                    Ridge pastRidge=ridge;
                    ridge=new Ridge(imStack.getProcessor(currentFrame),(Integer)minScaleSpinner.getValue(),(Integer)minScaleSpinner.getValue());
                    currentRidgeFrame=currentFrame;
                    //call the NeuriteExtraction
                    if(pastRidge==null)
                        pastRidge=new Ridge(imStack.getProcessor(currentFrame-1),(Integer)minScaleSpinner.getValue(),(Integer)minScaleSpinner.getValue());
                    NeuriteExtraction findNeurite=new NeuriteExtraction(imStack.getProcessor(currentFrame),ridge,pastRidge);
                    findNeurite.setFrame(currentFrame);
                    setPreferences(findNeurite);
                    onEventThread(new Runnable(){
                        public void run(){
                            dataTable.clearSelection(); //clear the actaul selected rows from the table
                        }
                    });
                        //Call the neurite extraction algorithm
                    for(int i=0;i<selectedRows.length;i++){
                        Neurite newNeurite=null;
                        // New neurites here carry a later frame and are placed after the seeds, so
                        // the selected indices stay valid without an offset.
                        if(stepLiveWireCheckBox.isSelected())
                            newNeurite=findNeurite.stepNeuriteExtraction(neurites.get(selectedRows[i]));                            
                        else
                            newNeurite=findNeurite.extractNeurite(neurites.get(selectedRows[i]));                            
                            
                            //Show the neurite result in the display
                        if(newNeurite!=null){
                            addTrackedNeurite(newNeurite);
                        }
                    }
                    prefs.putDouble("sens_min", findNeurite.getMin_sens());
                    prefs.putDouble("sens_max", findNeurite.getMax_sens());

                }
            });
            trackingThread.start();
        }else {
            //if there is no selected rows in the Table, tell the user that the action can't move to the next frame.
            if(selectedRows.length==0)
                JOptionPane.showMessageDialog(null, "First select a row from table", "No selected row", JOptionPane.WARNING_MESSAGE);
        }
    }
    /**
     * Method to loop over a large stack of frames and segmentate a large amount 
     * of neurites.
     */
    private void prevStackImageButtonActionPerformed(ActionEvent evt) {
        if(trackingThread!=null && trackingThread.isAlive()) return;
        this.dummyToggleButton.setSelected(true);
        clearSelectedTool();
        selectedRows=dataTable.getSelectedRows(); //Store all selected rows
        if((currentFrame>1) && (selectedRows.length>0)){
            imp.killRoi();
            stopAutomaticTracings=false;
            // Read once on the event thread; the loop runs for at most this many frames.
            final int numOfImages=(Integer)prevGroupSpinner.getValue();
            trackingThread=new Thread(new Runnable(){
               public void run(){
                   //In this case we just need a loop through all the selected images with the chosen algorithm
                   for(int k=0;k<numOfImages;k++){
                       // The flag is checked only at the start of a pass, so a pressed stop lets
                       // the frame in progress finish.
                       if(stopAutomaticTracings){
                           IJ.showProgress(1,1);
                           break;
                       }
                       //Select the previous frame to segmentate and save the actual Segmentation ridge.
                       // The frame is kept here and goes to currentFrame once shown: a click on the
                       // table sets currentFrame to the slice shown meanwhile.
                       int frame=imp.getCurrentSlice()-1;
                       if(frame<1){ //if we reached the first image in the stack, just finish the application
                           IJ.showProgress(1,1);
                           break;
                       }
                       // Re-read on every pass so the neurites found in the previous pass, left
                       // selected, become the seeds for this one.
                       onEventThread(new Runnable(){
                           public void run(){
                               selectedRows=dataTable.getSelectedRows();
                           }
                       });
                       Ridge pastRidge=ridge;
                       ridge=new Ridge(imStack.getProcessor(frame),(Integer)minScaleSpinner.getValue(),(Integer)minScaleSpinner.getValue());
                       currentRidgeFrame=frame;
                       
                       //if there is no past ridge, calculate it from the current slice
                       if(pastRidge==null)
                           pastRidge=new Ridge(imStack.getProcessor(imp.getCurrentSlice()),(Integer)minScaleSpinner.getValue(),(Integer)minScaleSpinner.getValue());
                       // setSlice comes after the ridge and its fallback, so a missing pastRidge
                       // is computed from the frame just left.
                       imp.setSlice(frame);
                       currentFrame=frame;
                       displayStoredNeurites();
                       
                       NeuriteExtraction findNeurite=new NeuriteExtraction(imStack.getProcessor(frame),ridge,pastRidge);
                       findNeurite.setFrame(frame);
                       setPreferences(findNeurite);
                       int added=0;
                       onEventThread(new Runnable(){
                           public void run(){
                               dataTable.clearSelection();
                           }
                       });
                       for(int i=0;i<selectedRows.length;i++){
                            Neurite newNeurite=null;
                            // Same +added shift as the single backward move: each added neurite
                            // lands ahead of the seeds not yet read.
                            if(stepLiveWireCheckBox.isSelected())
                                newNeurite=findNeurite.stepNeuriteExtraction(neurites.get(selectedRows[i]+added));                            
                            else
                                newNeurite=findNeurite.extractNeurite(neurites.get(selectedRows[i]+added));                            
                            
                            //Show the neurite result in the display
                            if(newNeurite!=null){
                                addTrackedNeurite(newNeurite);
                                added++;
                            }
                       }
                       prefs.putDouble("sens_min", findNeurite.getMin_sens());
                       prefs.putDouble("sens_max", findNeurite.getMax_sens());

                       //Advise user in the progress of the application
                       IJ.showProgress(k, numOfImages);
                       IJ.showStatus("Procesing image "+(k+1));
                   }
               } 
            });
            trackingThread.start();
        }
        else{
            //if there is no selected rows in the Table, tell the user that the action can't move to the next frame.
            if(selectedRows.length==0)
                JOptionPane.showMessageDialog(null, "First select a row from table", "No selected row", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    private void nextStackImageButtonActionPerformed(ActionEvent evt){
        if(trackingThread!=null && trackingThread.isAlive()) return;
        this.dummyToggleButton.setSelected(true);
        clearSelectedTool();
        selectedRows=dataTable.getSelectedRows(); //Store all seleted rows
        if((currentFrame<imStack.getSize()) && selectedRows.length>0){
            imp.killRoi();
            this.stopAutomaticTracings=false; //reset the stopFlag to false, if we want to start again
            final int numOfImages=(Integer)nextGroupSpinner.getValue(); //get the value of the images to process.
            trackingThread=new Thread(new Runnable() {
                public void run() {
                    for(int k=0;k<numOfImages;k++)
                    {
                        //if the flag in true we stop the application without processing any other image
                        if(stopAutomaticTracings){
                            IJ.showProgress(1, 1);
                            break;
                        }
                        //select next frame in this case. and stor the past one segmentation
                        //to set it as past ridge in the noew segmentation
                        // The frame is kept here and goes to currentFrame once shown: a click on the
                        // table sets currentFrame to the slice shown meanwhile.
                        int frame=imp.getCurrentSlice()+1;
                        // frame is one past the shown slice; beyond the stack size there is nothing
                        // left to process.
                        if(frame>imStack.getSize()){ //if we reached the end of images in the stack, just finish the application
                            IJ.showProgress(1, 1);
                            break;
                        }
                        // Re-read on every pass so the neurites found in the previous pass become
                        // the seeds for this one.
                        onEventThread(new Runnable(){
                            public void run(){
                                selectedRows=dataTable.getSelectedRows();
                            }
                        });
                        Ridge pastRidge=ridge;
                        //calculate the new ridges and store the image
                        ridge=new Ridge(imStack.getProcessor(frame),(Integer)minScaleSpinner.getValue(),(Integer)minScaleSpinner.getValue());
                        currentRidgeFrame=frame;
                        
                        //select the actual frame in th image and then calculate the neurite extraction
                        if(pastRidge==null)
                            pastRidge=new Ridge(imStack.getProcessor(imp.getCurrentSlice()),(Integer)minScaleSpinner.getValue(),(Integer)minScaleSpinner.getValue());
                        // setSlice comes after the ridge and its fallback, so a missing pastRidge
                        // is computed from the frame just left.
                        imp.setSlice(frame);
                        currentFrame=frame;
                        displayStoredNeurites();
                        
                        NeuriteExtraction findNeurite=new NeuriteExtraction(imStack.getProcessor(frame),ridge,pastRidge);
                        findNeurite.setFrame(frame);
                        setPreferences(findNeurite);
                        onEventThread(new Runnable(){
                            public void run(){
                                dataTable.clearSelection();
                            }
                        });
                        for(int i=0;i<selectedRows.length;i++){
                            Neurite newNeurite=null;
                            if(stepLiveWireCheckBox.isSelected())
                                newNeurite=findNeurite.stepNeuriteExtraction(neurites.get(selectedRows[i]));                            
                            else
                                newNeurite=findNeurite.extractNeurite(neurites.get(selectedRows[i]));                            
                               //Show the neurite result in the display
                            if(newNeurite!=null){
                                addTrackedNeurite(newNeurite);
                            }
                        }
                        prefs.putDouble("sens_min", findNeurite.getMin_sens());
                        prefs.putDouble("sens_max", findNeurite.getMax_sens());
                        IJ.showProgress(k, numOfImages);
                        IJ.showStatus("Procesing image "+(k+1));
                    } 
                }
            });
            trackingThread.start();
        }
        else{
            if(selectedRows.length==0)
                JOptionPane.showMessageDialog(null, "First select a row from table", "No selected row", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    private void stopButtonActionPerformed(ActionEvent evt){
        // Only read at the start of each pass of the stack loops; single-frame moves do not look
        // at it.
        stopAutomaticTracings=true;
    }
    
    private void editDataButtonActionPerformed(ActionEvent evt) {
        int row=dataTable.getSelectedRow();
        if(row>=0){
            views.EditNeuriteDataView edit=new EditNeuriteDataView(neurites.get(row),row);
            edit.setVisible(true);
        }
        else
          JOptionPane.showMessageDialog(this,"First select a row from the table",
                    "Edit error",JOptionPane.ERROR_MESSAGE);  
    }
    
    private void deleteNeuriteButtonActionPerformed(ActionEvent evt) {
        imp.killRoi(); // delete any active ROI in the image
        int[] rows=dataTable.getSelectedRows(); //get select rows from the table
        if(rows.length>0){ //if any row is selected delete the rows selected.
            //confirmation dialog to prevent lost of information
            int ans=JOptionPane.showConfirmDialog(this, "Are you sure to delete selected rows?", "Delete Row Confirmation", JOptionPane.YES_NO_OPTION);
            if(ans==JOptionPane.YES_OPTION){
                //If the dialog returns yes delete the row from the table and the vector of information
                //Set the new table model
                DefaultTableModel tableModel=(DefaultTableModel)dataTable.getModel();
                for(int i=0;i<rows.length;i++){
                    // The rows array only gives the count. Each pass removes the lowest row still
                    // selected, and JTable shifts the remaining selection up, so the table and
                    // both vectors lose the same index each time.
                    int row=dataTable.getSelectedRow();
                    tableModel.removeRow(row);
                    neurites.removeElementAt(row);
                    neuritesROIs.removeElementAt(row);                    
                }
                displayStoredNeurites();
            }
            }else{
              JOptionPane.showMessageDialog(null, "First select a row from table", "No selected row", JOptionPane.WARNING_MESSAGE);
              }
    }
    
    private void toExcelButtonActionPerformed(ActionEvent evt) {
        //Create the temporal vector to store all the already created neurite names
        DefaultTableModel tableModel=(DefaultTableModel)dataTable.getModel();
        Vector<String> names=new Vector<String>();
        // Row 0 is read before the loop when the table holds one; an empty table gives a sheet
        // with no neurite columns.
        if(tableModel.getRowCount()>0){
            names.add((String)tableModel.getValueAt(0, 0));
        }
        // Collects each name once, in first-seen order; a name's position plus one is its
        // spreadsheet column, with column 0 holding the frame labels.
        for(int i=0; i<tableModel.getRowCount(); i++){
            if(names.indexOf(tableModel.getValueAt(i,0))==-1) names.add((String)tableModel.getValueAt(i,0));
        }
        //Create the Excel workbook
        HSSFWorkbook wb=new HSSFWorkbook();
        HSSFSheet sheet=wb.createSheet("Neurites Length");
        HSSFRow row=sheet.createRow(0);
        for(int i=0; i<names.size(); i++){
            row.createCell((short)(i+1)).setCellValue(new HSSFRichTextString(names.get(i)));
        }
        int maxFrames=0;
        //search for maximun frame and set it as the length
        for(int i=0;i<tableModel.getRowCount();i++){
            // Column 2 holds the frame as an Integer; the largest one sets how many frame rows are
            // written.
            int frame=(Integer)tableModel.getValueAt(i, 2);
            if(frame>maxFrames)
                maxFrames=frame;
        }
        //write all the neurite information in the excel file 
        for(int i=1;i<=maxFrames;i++){
            row=sheet.createRow((short)i);
            row.createCell((short)0).setCellValue(new HSSFRichTextString("f"+i));
            for(int j=0;j<tableModel.getRowCount();j++){
                if(((Integer)tableModel.getValueAt(j,2))==i)
                {
                    String name=(String)tableModel.getValueAt(j, 0);
                    int idx=names.indexOf(name);
                    // Column 3 is the length, parsed from its string form.
                    row.createCell((short)(idx+1)).setCellValue(Double.parseDouble(tableModel.getValueAt(j, 3).toString()));
                }
            }
        }
        JFileChooser fileChooser=new JFileChooser();
        if(fileChooser.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION)
            return;
        // .xls is always appended to the chosen name, so choosing "run" writes run.xls.
        File file=new File(fileChooser.getSelectedFile().toString()+".xls");
        try {
            FileOutputStream fileOut=new FileOutputStream(file);
            wb.write(fileOut);
            fileOut.close();//Release the file in the system
        }catch (Exception e){
            e.printStackTrace();
            IJ.error("Export to spreadsheet", e.getMessage());
            return;
        }
        //Write the file that have the coordinates of all the neurite points from the neurite 
        String coordFile=file.toString();
        // The coordinate file takes the same base name: run.xls gives run.txt.
        coordFile=coordFile.substring(0,coordFile.lastIndexOf("."))+".txt";
            try{
            FileWriter outFile = new FileWriter(coordFile);
            PrintWriter out = new PrintWriter(outFile);
            for(int i=0;i<neurites.size();i++){
                Neurite neurite=neurites.get(i);
                int[] xc=neurite.getRoi().getGlobalXCoordinates();
                int[] yc=neurite.getRoi().getGlobalYCoordinates();
                out.println("Neurite: "+neurite.getName()+" Frame: "+neurite.getFrame()+"\n");
                for(int j=0;j<xc.length;j++)
                    out.println(xc[j]+"\t"+yc[j]);
                out.println();
        }
            out.close();
        } catch (IOException e){
            e.printStackTrace();
            IJ.error("Export to spreadsheet", e.getMessage());
            return;
        }

        IJ.showStatus("Writing File: "+file.toString());
    }
    private void configurationJButtonActionPerformed(ActionEvent evt) {
        views.NeuriteTracingConfigView nTCV=new NeuriteTracingConfigView();
        nTCV.setVisible(true);
    }

    private void tracingsSpinnerStateChanged(ChangeEvent evt){
        this.displayStoredNeurites();
    }
    
    private void dataTableMouseClicked(final MouseEvent evt){
            // currentFrame is synced to the shown slice before drawing.
            currentFrame=imp.getCurrentSlice();
            int row=dataTable.getSelectedRow();
            int tracingWidth=(Integer)tracingsSpinner.getValue();
            if(row>=0){
                imp.killRoi();
                // The ROI is cloned so the stroke width is set only on the displayed copy.
                Roi roi=(Roi)(neurites.get(row).getRoi().clone());
                roi.setStrokeWidth(tracingWidth);
                canvas.setDisplayList(roi, Color.WHITE);
            }  
            if(evt.getClickCount()>1){
                if(row>=0){
                    views.EditNeuriteDataView edit=new EditNeuriteDataView(neurites.get(row),row);
                    edit.setVisible(true);
                }
                else{
                    JOptionPane.showMessageDialog(null, "First select a row from table", "No selected row", JOptionPane.WARNING_MESSAGE);
                }                     
            }
        
    }
    /**
     * in this case if any key is pressed in the table it will advise the image
     * by draw the ROI of the neurite selected
     */
    
    private void dataTableKeyPressed(KeyEvent evt){
            currentFrame=imp.getCurrentSlice();
            int row=dataTable.getSelectedRow();
            int tracingWidth=(Integer)tracingsSpinner.getValue();
            // This listener runs before the table's own key bindings move the selection, so row is
            // still the old one and row+1 is the row about to be selected.
            if(evt.getKeyCode()==KeyEvent.VK_DOWN){
                if(row<dataTable.getModel().getRowCount()-1){
                    imp.killRoi();
                    canvas.setDisplayList(neurites.get(row+1).toGeneralPath(canvas), Color.WHITE, new BasicStroke(tracingWidth));
                }
            }
            // Likewise row-1 is the row the up key is about to select; row 0 has nothing above it.
            if(evt.getKeyCode()==KeyEvent.VK_UP){
                if(row>0){
                    imp.killRoi();
                    canvas.setDisplayList(neurites.get(row-1).toGeneralPath(canvas), Color.WHITE, new BasicStroke(tracingWidth));
                }
            }
    }
    
    /**
     * Keeps the table sorted by frame: the neurite goes before the first row with a larger frame,
     * so neurites of the same frame stay in the order they were added. Both vectors get the
     * neurite at the same index as the table row.
     */
    public int addNeurite(Neurite neurite){
        imp.killRoi();
        neurite.setWidth((Integer)tracingsSpinner.getValue());
        neurite.setDescriptorPoints(findCharacteristicPoints(neurite.getRoi()));
        Object[] row={neurite.getName(),neurite.getType(),neurite.getFrame(),neurite.getLength(),neurite.getColor()};
        DefaultTableModel tableModel=(DefaultTableModel)dataTable.getModel();
        int rowIndex=0;
        if(tableModel.getRowCount()==0){
            tableModel.addRow(row);
            rowIndex=0;
        }
        else{
            int nframe=neurite.getFrame();
            for(int i=0;i<(dataTable.getRowCount());i++){
                if(nframe<(Integer)dataTable.getValueAt(i, 2)){
                    tableModel.insertRow(i,row);
                    neuritesROIs.add(i,neurite.getRoi());
                    neurites.add(i,neurite);
                    displayStoredNeurites();
                    return i;
                }
            }
            tableModel.addRow(row);
            rowIndex=tableModel.getRowCount()-1;
        }
        neuritesROIs.add(neurite.getRoi());
        neurites.add(neurite);
        displayStoredNeurites();
        return rowIndex;
    }
    
    /**
     * Builds the neurite from a freshly traced ROI, naming it from the count before it is added
     * and taking its frame from the slice shown now. Placement follows the same frame-sorted rule
     * as the other overload.
     */
    public int addNeurite(LiveWireRoi roi){
        roi.setStroke(new BasicStroke((Integer)tracingsSpinner.getValue()));
        Neurite neurite=new Neurite(roi,Neurite.createName(neurites.size()),imp.getCurrentSlice(),findCharacteristicPoints(roi));
        Object[] row={neurite.getName(),neurite.getType(),neurite.getFrame(),neurite.getLength(),neurite.getColor()};
        DefaultTableModel tableModel=(DefaultTableModel)dataTable.getModel();
        int rowIndex=0;
        if(tableModel.getRowCount()==0){
            tableModel.addRow(row);
            rowIndex=0;
        }
        else{
            int nframe=neurite.getFrame();
            for(int i=0;i<dataTable.getRowCount();i++){
                if(nframe<(Integer)dataTable.getValueAt(i, 2)){
                    tableModel.insertRow(i,row);
                    neuritesROIs.add(i,neurite.getRoi());
                    neurites.add(i,neurite);
                    displayStoredNeurites();
                    return i;
                }
            }
            tableModel.addRow(row);
            rowIndex=tableModel.getRowCount()-1;
        }
        neuritesROIs.add(neurite.getRoi());
        neurites.add(neurite);
        displayStoredNeurites();
        return rowIndex;
    }
    /**
     * Unlike addNeurite, descriptor points are not recomputed, so a loaded neurite keeps the ones
     * it came with and no ridge is needed here.
     */
    public void addLoadedNeurite(Neurite neurite){
        imp.killRoi();
        neurite.setWidth((Integer)tracingsSpinner.getValue());
        Object[] row={neurite.getName(),neurite.getType(),neurite.getFrame(),neurite.getLength(),neurite.getColor()};            
        DefaultTableModel tableModel=(DefaultTableModel)dataTable.getModel();
        int nframe=neurite.getFrame();
        for(int i=0;i<dataTable.getRowCount();i++){
            if(nframe<(Integer)dataTable.getValueAt(i, 2)){
                tableModel.insertRow(i,row);
                neuritesROIs.add(i,neurite.getRoi());
                neurites.add(i,neurite);
                displayStoredNeurites();
                return;
            }
        }
        tableModel.addRow(row);
        neuritesROIs.add(neurite.getRoi());
        neurites.add(neurite);
        displayStoredNeurites();
    }
    /**
     * Collects the ridge extreme points lying within w of any ROI point, which needs a ridge to
     * have been computed. A matched point is set to null in the array so it is taken at most once.
     */
    private Point[] findCharacteristicPoints(LiveWireRoi roi){
        double w=(Integer)maxScaleSpinner.getValue();
        // w is the diagonal of a square whose side is the max scale; a max scale of 4 gives about
        // 5.66 pixels.
        w=Math.sqrt((w*w+w*w)); //We check the distance to the maximun point for the neurite and we check the maximun distance 
        int[] xc=roi.getGlobalXCoordinates();
        int[] yc=roi.getGlobalYCoordinates();
        Point[] extremePoints=ridge.minimumRidgePoints();
        Vector<Point> characPoints=new Vector<Point>();
        Point ep=new Point();
        for(int j=0;j<xc.length;j++){
            double d=0.0;
            for(int i=0;i<extremePoints.length;i++){
                if(extremePoints[i]!=null){
                    ep.setLocation(extremePoints[i]);
                    d=ep.distance(xc[j],yc[j]);
                    if(d<=w){
                        characPoints.add(new Point(ep));
                        extremePoints[i]=null;
                    }
                }
            }
        }
        Point[] chPoints=new Point[characPoints.size()];
        characPoints.toArray(chPoints);
        return chPoints;
    }
    /**
     * Replaces the neurite in place in all three stores; the row keeps its position even if the
     * frame changed.
     */
    public void setNeurite(Neurite neurite,int row) {
        neurite.setWidth((Integer)tracingsSpinner.getValue());
        neurite.setDescriptorPoints(findCharacteristicPoints(neurite.getRoi()));
        neurites.set(row,neurite);
        neuritesROIs.set(row,neurite.getRoi());
        editAndUpdateTable(neurite,row);
        displayStoredNeurites(); 
    }
    
    public void editAndUpdateTable(Neurite neurite,int row){
        DefaultTableModel tableModel=(DefaultTableModel)dataTable.getModel();
        tableModel.setValueAt(neurite.getName(),row,0);
        tableModel.setValueAt(neurite.getType(),row,1);
        tableModel.setValueAt(neurite.getFrame(),row,2);
        tableModel.setValueAt(neurite.getLength(),row,3);
        tableModel.setValueAt(neurite.getColor(),row,4);
    }
    
    public static ZenviZaController getInstance(){
        return instance;
    }
    /**
     * Shows only neurites whose frame equals currentFrame; the clones carry the display width so
     * the stored ROIs keep theirs.
     */
    public void displayStoredNeurites(){
        Vector<LiveWireRoi> displayROIs=new Vector<LiveWireRoi>();
        for(int i=0;i<neurites.size();i++){
            if(neurites.get(i).getFrame()==currentFrame){
                LiveWireRoi tempROI=(LiveWireRoi)neurites.get(i).getRoi().clone();
                tempROI.setStrokeWidth((Integer)tracingsSpinner.getValue());
                displayROIs.add(tempROI);
            }
        }
        // Replaces the whole display list, so neurites of other frames disappear from the canvas.
        canvas.setDisplayList(displayROIs);
    }
    public void removeDisplayNeurite(){
        
    }


    /**
     * Closes whichever tool is active and unselects its toggle; the livewire toggle serves both
     * the tracing and the manual segmentation tool.
     */
    private void clearSelectedTool(){
        if(traceTool!=null){
            traceTool.closeTool();
            traceTool=null;
            livewireToggleButton.setSelected(false);
        }
        if(editTool!=null){
            this.editTool.closeTool();
            this.editTool=null;
            this.editDrawingsToggleButton.setSelected(false);
        }
        if(segmentTool!=null)
        {
            segmentTool.closeTool();
            segmentTool=null;
            livewireToggleButton.setSelected(false);
        }
    }

    /**
     * Adds a neurite found by a tracking thread to the table, on the event thread, and selects its
     * row.
     */
    private void addTrackedNeurite(final Neurite neurite){
        onEventThread(new Runnable(){
            public void run(){
                int row=ZenviZaController.this.addNeurite(neurite);
                dataTable.addRowSelectionInterval(row,row);
            }
        });
    }

    /**
     * Runs a tracking thread's change of the table, its selection or the neurite vectors on the
     * event thread, where the window reads them, and waits for it.
     */
    private void onEventThread(Runnable change){
        try{
            SwingUtilities.invokeAndWait(change);
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Draws a plus sign in value 0 whose arms reach 2 pixels from p, so it spans 5 pixels each
     * way.
     */
    public void draw(ImageProcessor ip, Point p){
        int paintvalue=0;
        int size=2;
        ip.setValue(paintvalue);
        ip.drawLine(p.x, p.y-size, p.x, p.y+size);
        ip.drawLine(p.x-size, p.y, p.x+size, p.y);
    }
    
    public ImageProcessor showPoints(ImageProcessor ip,Point[] points){
        // The cast requires an 8-bit image. The table maps 0..255 onto 128..255 (0 to 128, 100 to
        // 178, 255 to 255), so the crosses drawn in value 0 are the only dark pixels in the
        // result.
        ByteProcessor ipResult=(ByteProcessor)ip.duplicate();
        int[] lookupTable=new int[256];
        for(int i=0;i<256;i++){
            lookupTable[i]=128+i/2;
        }
        ipResult.applyTable(lookupTable);
        for(Point p:points){
            draw(ipResult,p);
        }
        return ipResult;
    }
    
    /**
     * Closing the window, or Exit, also removes the image listener, so a closed controller no
     * longer redraws its neurites on the image and is no longer kept by ImagePlus.
     */
    public void dispose(){
        ImagePlus.removeImageListener(this);
        super.dispose();
    }

    public void imageOpened(ImagePlus ip){}
    
    public void imageClosed(ImagePlus ip){}
    
    /**
     * Called for updates of any image; only a slice change in imp redraws, and currentFrame
     * follows the slice the user moves to.
     */
    public void imageUpdated(ImagePlus ip){
        if(this.currentFrame!=imp.getCurrentSlice())
        {
            this.currentFrame=imp.getCurrentSlice();
            this.displayStoredNeurites();
        }
    }
    
    /**
     * Returns the live vector, so changes made through it reach this controller.
     */
    public Vector<LiveWireRoi> getNeuritesROIs(){//return the object reference in order to manipulate it.
     return neuritesROIs;
    }
    public Vector<Neurite> getStoredNeurites(){
        return neurites;
    }
    
    public ImageCanvas getCanvas(){
        return canvas;
    }
    
    public ImageStack getImageStack(){
        return imStack;
    }
    public Neurite getNeurite(int row){
         return this.neurites.get(row);
    }
    public JTable getDataTable(){
        return this.dataTable;
    }
    /**
     * Method to load a set of all neurite tracings from a Vector.
     * 
     * @param newNeurites is a Vector of Neurites which contains all the zenviZa
     */
    public void loadZenviZa(Vector<Neurite> newNeurites){
        neuritesROIs.ensureCapacity(newNeurites.size());
        // Each neurite goes through addLoadedNeurite so the table comes out sorted by frame
        // whatever the input order.
        for(int i=0;i<newNeurites.size();i++){
            addLoadedNeurite(newNeurites.elementAt(i));
        }
    }

    /**
     * Copies the extraction settings from the preferences, under the keys NeuriteTracingConfigView
     * stores them with; a key that is not present gives the default shown.
     */
    private void setPreferences(NeuriteExtraction neuriteExtraction) {
        // The stored gamma is divided by 20; the default 14 gives 0.7.
        neuriteExtraction.setGamma(prefs.getDouble("lw_gamma", 14)/20);
        neuriteExtraction.setLw_smooth(prefs.getInt("lw_smooth", 11));
        neuriteExtraction.setS_alpha(prefs.getFloat("e_elast", 1));
        neuriteExtraction.setS_beta(prefs.getFloat("e_curv", 3));
        neuriteExtraction.setS_gamma(prefs.getFloat("e_image", 11));
        neuriteExtraction.setDs(prefs.getInt("descriptor_size", 5));
        neuriteExtraction.setDws(prefs.getInt("descriptor_ws", 21));
        neuriteExtraction.setSensivity(prefs.getBoolean("sensivity",true));
        // sens_max and sens_min are rewritten after every extraction, so each run starts from the
        // bounds the last run ended with.
        neuriteExtraction.setMax_sens(prefs.getDouble("sens_max", 100));
        neuriteExtraction.setMin_sens(prefs.getDouble("sens_min", 45));
        neuriteExtraction.setFinalCheck(prefs.getBoolean("final_check",true));
    }
}
