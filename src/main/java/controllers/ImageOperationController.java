package controllers;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import operations.Arithmetic;

import utils.IOUtils;

/**
 * All state is static and shared by every instance. floatResult is set anew by each call: float
 * when either input is signed 16-bit.
 */
public class ImageOperationController {
   
   private static boolean floatResult;
   private static boolean processStack = true;
   private static int operation;
   private static boolean rescale;
   private static String title;
   public static final int SUBTRACTION = 0;
   public static final int ABS_SUBTRACTION = 1;
   public static final int NORM_SUBTRACTION = 2;
   public static final int STAT_SUBTRACTION = 3;
   
   
   /**
    * calculate
    * @param img1 the first image.
    * @param img2 the second image.
    * @param operation  the operation to do.
    */
   public ImagePlus calculate(ImagePlus img1, ImagePlus img2, int operation, boolean rescale){
       // These write static fields through this. doSingleOpearation reads them, so they must be
       // set before any slice is processed.
       this.operation = operation;
       this.rescale = rescale;
       ImagePlus outImage = null;
       floatResult = img1.getCalibration().isSigned16Bit() || img2.getCalibration().isSigned16Bit();
       int size1 = img1.getStackSize();
       int size2 = img2.getStackSize();
       // A single img1 with a stacked img2 also comes here, and gets the error below.
       if(processStack && (size1 > 1 || size2 > 1)) 
           outImage = doStackOperation(img1, img2);
       else
           outImage = doOperation(img1, img2);
       return outImage;
   }
   
   
   /**
    * doStackOperation
    * @param img1  the first image.
    * @param img2   the second image.
    */
   private ImagePlus doStackOperation(ImagePlus img1, ImagePlus img2){
       int size1 = img1.getStackSize();
       int size2 = img2.getStackSize();
       // Accepted inputs are stacks of equal size, or a stack img1 with a single img2.
       if (size2>1 && size1!=size2) {
       IJ.error("Image Calculator", "'Image1' and 'image2' must be stacks with the same\nnumber of slices, or 'image2' must be a single image.");
                    return null;
       }
       // The output stack takes the overlap's width and height. As in doOperation, each img1 slice
       // is cropped to it, and converted to float for a signed 16-bit input.
       int width = img1.getWidth() <= img2.getWidth()? img1.getWidth() : img2.getWidth();
       int height = img1.getHeight() <= img2.getHeight()? img1.getHeight() : img2.getHeight();
       ImageStack stack1 = img1.getStack();
       ImageStack out = new ImageStack(width, height);
       ImageProcessor ip2;
       try {
           if (size2==1) {
               ip2 = img2.getProcessor();
               for (int i=1; i<=size1; i++) {
                   out.addSlice("result"+i, this.doSingleOpearation(createNewImage(stack1.getProcessor(i), ip2), ip2));
                   IJ.showProgress(i,size1);
               }
           } else {
               ImageStack stack2 = img2.getStack();
               for (int i=1; i<=size1; i++) {
                   out.addSlice("result"+i,this.doSingleOpearation(createNewImage(stack1.getProcessor(i), stack2.getProcessor(i)),stack2.getProcessor(i)));
                   IJ.showProgress(i,size1);
               }
           }
       }catch(IllegalArgumentException e) {
           IJ.error("\""+img1.getTitle()+"\": "+e.getMessage());
           return null;
       }
       // title is set inside doSingleOpearation, so it is read only after at least one slice has
       // run.
       return new ImagePlus(IOUtils.windowName("Result Stack "+title), out);
   }
   
   
   private ImageProcessor doSingleOpearation(ImageProcessor ip_1, ImageProcessor ip_2){
       Arithmetic arithmetic = new Arithmetic(ip_1);
       switch(operation){
           case SUBTRACTION: 
               title = "Subtraction";
               if(rescale)
                   return arithmetic.rescaleSubtract(ip_2);
               return arithmetic.subtract(ip_2);
           case ABS_SUBTRACTION:
               title = "Absolute Subtraction";
               if(rescale)
                   return arithmetic.rescaleAbsSubtract(ip_2);
               return arithmetic.absSubtract(ip_2);
           case NORM_SUBTRACTION:
               title = "Normalized Subtraction";
               if(rescale)
                   return arithmetic.rescaleNormSubtract(ip_2);
               return arithmetic.normSubtract(ip_2);
           case STAT_SUBTRACTION:
               title = "Statistical Subtraction";
               if(rescale)
                   return arithmetic.rescaleStatSubtract(ip_2);
               return arithmetic.statNormSubtract(ip_2);
       }
       // An unknown operation returns ip_1 unchanged and leaves title as it was.
       return ip_1;
   }
   
   
   /**
    * doOperation
    * @param img1  the first image.
    * @param img2  the second image.
    * do operation.
    */
   private ImagePlus doOperation(ImagePlus img1, ImagePlus img2){
       ImagePlus img3 = null;
       ImageProcessor ip1 = img1.getProcessor();
       ImageProcessor ip2 = img2.getProcessor();
       Calibration cal1 = img1.getCalibration();
       
       // ip1 is cropped to the overlap. For example, 512x400 and 300x600 give 300x400. ip2 keeps
       // its size.
       ip1 = createNewImage(ip1, ip2);
       if(floatResult)   
           ip2 = ip2.convertToFloat();        
       try{
           ip1 = doSingleOpearation(ip1, ip2);
       }catch(IllegalArgumentException e){
           IJ.error("\""+img1.getTitle()+"\": "+e.getMessage());
           return null;
       }
       if(!(ip1 instanceof ByteProcessor))
           ip1.resetMinAndMax();
       img3 = new ImagePlus(IOUtils.windowName(title), ip1);
       // The result takes img1's calibration, not a copy of it.
       img3.setCalibration(cal1);
       return img3;
   }
   
   
   /**
    * Copies ip1 into a new processor sized to the overlap of both inputs.
    */
   private static ImageProcessor createNewImage(ImageProcessor ip1, ImageProcessor ip2){
       int width = Math.min(ip1.getWidth(),ip2.getWidth());
       int height = Math.min(ip1.getHeight(),ip2.getHeight());
       ImageProcessor ip3 = ip1.createProcessor(width, height);
       if(floatResult){
           ip1 = ip1.convertToFloat();
           ip3 = ip3.convertToFloat();
       }
       // When floatResult is set, both processors are float first, so insert copies float data
       // into a float target.
       ip3.insert(ip1, 0, 0);
       return ip3;
   }
}
