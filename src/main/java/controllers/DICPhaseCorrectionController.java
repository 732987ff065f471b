/*
 * Chooses between a slice-by-slice loop and a single-image pass by the source's stack size, and
 * both paths build one DICPhaseCorrection from a source processor and the current processors of
 * min and max. In the stack path that one object is kept for the whole call and only its source
 * data is swapped for each later slice, so min, max and the numeric settings stay fixed across all
 * slices.
 */
package controllers;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.logging.Level;
import java.util.logging.Logger;

import operations.DICPhaseCorrection;

import utils.IOUtils;

/**
 * Runs DICPhaseCorrection on every slice of the source with one shared min, max, bias, dx, dy,
 * sigma and snr. The result keeps the source calibration; if the correction fails, the error is
 * shown and calculate returns null.
 */
public class DICPhaseCorrectionController {
    
    private ImagePlus source;
    private ImagePlus min,  max;
    private double bias,  dx,  dy,  sigma,  snr;
    
    
    public DICPhaseCorrectionController(ImagePlus source, ImagePlus min, ImagePlus max, double bias, double dx, 
            double dy, double sigma, double snr){
        this.source = source;
        this.min = min;
        this.max = max;
        this.bias = bias;
        this.dx = dx;
        this.dy = dy;
        this.sigma = sigma;
        this.snr = snr;
    }
    
    
    public ImagePlus calculate(){
        // A stack size of 1 takes the single-image path; any larger size, for example 5, is
        // handled slice by slice.
        int nFrames = source.getStackSize();
        if(nFrames > 1)
            return doStackOperation();
        return doOperation();
    }
    
    
    private ImagePlus doStackOperation(){
        
        ImageStack sourceStack = source.getImageStack();
        
        // The output stack takes the source's width and height; addSlice rejects a processor of
        // another size, and since the adds sit inside the try, such a rejection ends in the same
        // error path as a failed correction.
        ImageStack outStack = new ImageStack(source.getWidth(),source.getHeight());
        
        // Only the current processor of min and max is used, so a stacked min or max contributes
        // just its current slice to every source slice.
        DICPhaseCorrection dic = new DICPhaseCorrection(sourceStack.getProcessor(1), min.getProcessor(), max.getProcessor(), 
                bias, dx, dy, sigma, snr);
        try {
            outStack.addSlice("dic corrected 1", dic.process());
            for(int i = 2; i <= sourceStack.getSize(); i++){
                // ImageStack slices are numbered from 1 and slice 1 was done before the loop, so
                // the loop starts at 2 and reuses dic instead of building a new one.
                dic.setSourceData(sourceStack.getProcessor(i));
                outStack.addSlice("dic corrected "+i, dic.process());
                // Progress is reported from slice 2 onward, as i out of the stack size.
                IJ.showProgress(i, sourceStack.getSize());
            }
        } catch (Exception ex) {
            // If process throws, the loop stops here; the error is shown and there is no result.
            Logger.getLogger(DICPhaseCorrectionController.class.getName()).log(Level.SEVERE, null, ex);
            IJ.error("DIC Phase Correction", ex.getMessage());
            return null;
        }
        
        ImagePlus result = new ImagePlus(IOUtils.windowName("DIC Phase Correction"),outStack);
        result.setCalibration(source.getCalibration());
        
        return result;
        
    }
    
    
    private ImagePlus doOperation(){
        
        DICPhaseCorrection dic = new DICPhaseCorrection(source.getProcessor(), min.getProcessor(), max.getProcessor(), 
                bias, dx, dy, sigma, snr);
        ImageProcessor impCorrected = null;
        
        try {
            // Any exception from process, checked or unchecked, is shown to the user and makes the
            // result null.
            impCorrected = dic.process();
        } catch (Exception ex) {
            Logger.getLogger(DICPhaseCorrectionController.class.getName()).log(Level.SEVERE, null, ex);
            IJ.error("DIC Phase Correction", ex.getMessage());
            return null;
        }
        
        ImagePlus result = new ImagePlus(IOUtils.windowName("DIC Phase correction"),impCorrected);
        // The result gets the source calibration so the input's spatial units apply to it.
        result.setCalibration(source.getCalibration());
        
        return result;
    }
    
}
