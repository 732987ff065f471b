/*
 * Computes, per pixel, the 2x2 Hessian of a Gaussian-smoothed greyscale image, its eigenvalues and
 * unit eigenvectors, and a gradient magnitude. setHessian fills Ixx, Ixy and Iyy by separable
 * convolutions with GaussianDerivative kernels. The eigenvalue methods read those arrays and cache
 * their results in fields that the eigenvector methods reuse. clearData drops all of these arrays,
 * so setHessian has to run again before any eigenvalue or eigenvector call.
 */
package zenviZa;

import ij.process.ImageProcessor;

import volume.Convolver;
import volume.Kernel1D;

public class Hessian {
	
	private ImageProcessor image;
	
	private int width;
	private int height;
	private float scale;
	
	private float[] smallEigenvalue ;
	private float[] largeEigenvalue;
	private float[][] largeEigenvector ; 
	private float[][] smallEigenvector ; 
	private float[] Ixx ;
	private float[] Iyy; 
	private float[] Ixy ;
	
	public Hessian( ImageProcessor _image, float _scale ){
		setHessian(_image, _scale);
	}
	
	public void setHessian( ImageProcessor _image, float _scale ){
	
		image = _image.convertToFloat();
		scale = _scale;
		
		width = image.getWidth();
		height = image.getHeight();
		
		float[] pixels = (float[]) image.getPixels();
		
		//second derivatives
		Ixx = new float[pixels.length];
		Ixy = new float[pixels.length];
		Iyy = new float[pixels.length];
		
		Kernel1D k0 = new GaussianDerivative( scale, GaussianDerivative.GAUSSIAN_KERNEL_SCALE_SPACE );
    	Kernel1D k1 = new GaussianDerivative( scale, GaussianDerivative.FIRST_DER_SCALE_SPACE );
    	Kernel1D k2 = new GaussianDerivative( scale, GaussianDerivative.SECOND_DER_SCALE_SPACE );
        Kernel1D g  = new GaussianDerivative( scale, GaussianDerivative.GAUSSIAN_KERNEL );
        
        // Pre-smooths along both axes with the ordinary Gaussian (variance 2*scale); all three
        // second derivatives start from this smoothed array.
        pixels = Convolver.convolvex( pixels, width, height, g );
        
        pixels = Convolver.convolvey( pixels, width, height, g );
		 
        // Each second derivative is separable: Ixx takes k2 in x and the plain scale-space
        // Gaussian k0 in y, Iyy the reverse, and Ixy takes k1 along both axes.
        Ixx = Convolver.convolvex( pixels, width, height, k2 );
        
        Ixx = Convolver.convolvey( Ixx, width, height, k0 );
                
        Ixy = Convolver.convolvex( pixels, width, height, k1 );
              
        Ixy = Convolver.convolvey( Ixy, width, height, k1 );
                  
        Iyy = Convolver.convolvex( pixels, width, height, k0 );
        
        Iyy = Convolver.convolvey( Iyy, width, height, k2 );
	}
	
	public float[] smallEigenvalue(){
		
		double alpha = 0, trace = 0;
		int i;
		
		smallEigenvalue = new float[width * height];

		for ( i = 0; i < smallEigenvalue.length; i++){
			trace = Ixx[i] + Iyy[i]; 
			// Eigenvalues of [[Ixx,Ixy],[Ixy,Iyy]] are (trace ± alpha)/2. Example: Ixx = Iyy = 2,
			// Ixy = 1 gives trace 4 and alpha 2, so small 1 and large 3.
			alpha = Math.sqrt(Math.pow(Ixx[i] - Iyy[i], 2) + 4 * ( Ixy[i] * Ixy[i] )); 
			
			smallEigenvalue[i] = (float)((trace - alpha) * 0.5);
		}
		return smallEigenvalue;
	}
	
	public float[] largeEigenvalue(){
		
		double alpha = 0, trace = 0;
		int i;
		
		largeEigenvalue = new float[width * height];
		
		for ( i = 0; i < largeEigenvalue.length; i++){
			trace = Ixx[i] + Iyy[i]; 
			alpha = Math.sqrt(Math.pow(Ixx[i] - Iyy[i], 2) + 4 * ( Ixy[i] * Ixy[i] )); 
			
			largeEigenvalue[i] = (float)((trace + alpha) * 0.5);
		}
		return largeEigenvalue;
	}
	
	public float[][] largeEigenvector(){
		
		// Uses the eigenvalues cached by largeEigenvalue(); if none are cached, it computes them
		// and recurses once. After a new setHessian, the old cache stays in use until it is
		// recomputed or cleared.
		if (largeEigenvalue != null){
			int i;
			float e1 = 0;
			float vx = 0;
			float vy = 0;
			float norm = 0;
			
			largeEigenvector = new float[Ixx.length][2];
			
			for ( i = 0; i < largeEigenvalue.length; i++){
				e1 = largeEigenvalue[i];
				
				vx = -Ixy[i];
				// (-Ixy, Ixx - e1) solves (Ixx - e1)vx + Ixy*vy = 0; in the example above, e1 = 3
				// gives (-1, -1), normalized to about (-0.707, -0.707).
				vy = Ixx[i] - e1;
				norm = (float)Math.sqrt( vx * vx + vy * vy  );
				
				largeEigenvector[i][0] = vx / norm;
				largeEigenvector[i][1] = vy / norm;				
			}
			
			return largeEigenvector;
		}else{
			largeEigenvalue();
			return largeEigenvector();
		}
	}
	
	public float[][] smallEigenvector(){
		
		if ( smallEigenvalue != null ){
			int i;
			float e2 = 0;
			float vx = 0;
			float vy = 0;
			float norm = 0;
			
			smallEigenvector = new float[Ixx.length][2];
			for ( i = 0; i < smallEigenvalue.length; i++){
				e2 = smallEigenvalue[i];
				
				vx = -Ixy[i];
				// For that same pixel, e2 = 1 gives (-1, 1), about (-0.707, 0.707), orthogonal to
				// the large eigenvector.
				vy = Ixx[i] - e2;
				norm = (float)Math.sqrt( vx * vx + vy * vy );
				
				smallEigenvector[i][0] = vx / norm;
				smallEigenvector[i][1] = vy / norm;						
			}
			
			return smallEigenvector;
		}else{
			smallEigenvalue();
			return smallEigenvector();
		}
	}
	
	public float[] gradient(){
		float[] pixels = (float[]) image.getPixels();
		float[] Ix = new float[pixels.length];
		float[] Iy = new float[pixels.length];
		float[] out = new float[pixels.length];
		
    	// Unlike setHessian, there is no pre-smoothing: Ix applies the derivative kernel along x
    	// only and Iy along y only, before their Euclidean magnitude is taken.
    	Kernel1D k1 = new GaussianDerivative( scale, GaussianDerivative.FIRST_DER_SCALE_SPACE );
                
        Ix = Convolver.convolvex( pixels, width, height, k1 );
              
        Iy = Convolver.convolvey( pixels, width, height, k1 );
        
        for ( int i = 0; i < Iy.length; i++ ){
        	out[i] = (float) Math.sqrt(Ix[i]*Ix[i] + Iy[i]*Iy[i]);
        }
        
        // liberate memory
        Ix = null;
        Iy = null;
        
        return out;
	}
	
	public void clearData(){
		smallEigenvalue = null;
		
		largeEigenvalue = null;
		
		largeEigenvector = null;

		smallEigenvector = null;
		
		Ixx = null;
		
		Iyy = null;

		Ixy = null;
	}

}
