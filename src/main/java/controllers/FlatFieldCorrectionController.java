/*
 * Applies SpecialOperations.FlatFieldCorrection to the image, one slice at a time when it is a
 * stack, with the same background and reference processors for every slice. The result is a new
 * ImagePlus carrying the image's calibration. The constructor only stores the three images, and
 * calculate picks the path by stack size.
 */
package controllers;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import operations.SpecialOperations;

import utils.IOUtils;

public class FlatFieldCorrectionController {
    
    private ImagePlus image;
    private ImagePlus reference;
    private ImagePlus background;
    
    
    public FlatFieldCorrectionController(ImagePlus image, ImagePlus reference, 
            ImagePlus background){
        this.image = image;
        this.background = background;
        this.reference = reference;
    }
    
    
    public ImagePlus calculate(){
        int size = image.getStackSize();
        if(size > 1)
            return doStackOperation();
        return doOperation();
    }
    
    
    private ImagePlus doStackOperation(){
        ImageStack sourceStack = image.getImageStack();
        int size = sourceStack.getSize();
        ImageStack outStack = new ImageStack(image.getWidth(), image.getHeight());
        for(int i = 1; i <= size; i++){
            // Progress is shown before each slice is processed, so the first of three slices
            // reports 1 of 3.
            IJ.showProgress(i, size);
            // FlatFieldCorrection receives background before reference, the reverse of the
            // constructor's parameter order.
            outStack.addSlice("flat field coorection "+i, 
                    SpecialOperations.FlatFieldCorrection(sourceStack.getProcessor(i), 
                    background.getProcessor(), reference.getProcessor()));
        }
        ImagePlus result = new ImagePlus(IOUtils.windowName("flat field correction"),
                outStack);
        result.setCalibration(image.getCalibration());
        return result;
    }
    
    
    /**
     * Nothing is caught here, so an exception from FlatFieldCorrection reaches the caller of
     * calculate.
     */
    private ImagePlus doOperation(){
        ImageProcessor imp_result = SpecialOperations.FlatFieldCorrection(image.getProcessor(), 
                background.getProcessor(), reference.getProcessor());
        ImagePlus result = new ImagePlus(IOUtils.windowName("flat field correction"),
                imp_result);
        result.setCalibration(image.getCalibration());
        return result;
    }
    
}
