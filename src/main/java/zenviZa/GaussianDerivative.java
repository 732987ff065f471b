/*
 * Builds sampled 1-D Gaussian kernels and their first and second derivatives for separable
 * convolution, filling the k array and halfwidth inherited from Kernel1D. The constructor derives
 * sigma = sqrt(2*scale) and a support size from it, then dispatches on order to one builder. The
 * first three orders sample a normalized Gaussian with standard deviation sigma; the scale-space
 * orders use one whose variance is scale itself. Every builder sizes the kernel the same way and
 * stores tap x at index x+halfwidth.
 */
package zenviZa;

import volume.Kernel1D;

public class GaussianDerivative extends Kernel1D{
	protected double scale;
	protected double sigma;
	protected int order; 
	private double PI = Math.PI;
	
    private double FWHM;
	

	public static final int GAUSSIAN_KERNEL=0;
	public static final int FIRST_DER=1;
	public static final int SECOND_DER=2;
	public static final int GAUSSIAN_KERNEL_SCALE_SPACE=3;
	public static final int FIRST_DER_SCALE_SPACE=4;
	public static final int SECOND_DER_SCALE_SPACE=5;
	
    public GaussianDerivative( double scale, int order ) {
        this.scale = scale;
        sigma = Math.sqrt(2*scale);
        this.order = order;
    	// Support grows with sigma: each builder takes width (int)(FWHM*6)+1 and bumps it to odd.
    	// Example: scale 2 gives sigma 2, FWHM 5, width 31, halfwidth 15; scale 1 gives sigma
    	// about 1.414, 21+1 = 22, bumped to 23.
    	FWHM = sigma * 2.5;
        // Scale 0 gives sigma 0; in that case, as for an order outside 0..5, only a message is
        // printed and no kernel array is built here.
        if(sigma != 0){
		    switch(order) {
			case GAUSSIAN_KERNEL: kZero();
				break;
			case FIRST_DER: kFirst();
				break;
			case SECOND_DER: kSecond();
				break;
			case GAUSSIAN_KERNEL_SCALE_SPACE: kZeroN();
				break;
			case FIRST_DER_SCALE_SPACE: kFirstN();
				break;
			case SECOND_DER_SCALE_SPACE: kSecondN();
				break;
			default: System.out.println("GaussianDerivative: order too large.");    	
			}
        }else{
        	System.out.println("GaussianDerivative: standar deviation 0.");
        	
        }
    }
    
    
    /** Computes Gaussian kernel G(x) */
    private void kZero() {
        int width = (int)(FWHM * 6) + 1;
        if ( (width & 0x1) == 0 ) width ++; 
        halfwidth = width/2;
        k = new double[halfwidth*2+1];

	for ( int x = -halfwidth; x <= halfwidth; x++ ) {
	    k[x+halfwidth] = gaussian( x, sigma );
	}	
    }
    
    /** Computes 1-order derivative kernel G'(x) */
    private void kFirst() {
        int width = (int)(FWHM * 6) + 1;
        if ( (width & 0x1) == 0 ) width ++;
        halfwidth = width/2;
        k = new double[halfwidth*2+1];
        
        double sigmaSquare = sigma*sigma;
        
        for ( int x=-halfwidth; x <= halfwidth; x++ ) {
        	// Sampled G'(x) = -(x/sigma^2)G(x), antisymmetric about the centre, so the tap at
        	// index halfwidth is zero.
        	k[x+halfwidth] = - ( x / sigmaSquare ) * gaussian( x, sigma );
        }
    }
    
    /** Computes 2-order derivative kernel G''(x) */
    private void kSecond() {
        int width = (int)(FWHM * 6) + 1;
        if ( (width & 0x1) == 0 ) width ++;
        halfwidth = width/2;
        k = new double[halfwidth*2+1];
        
        double sigmaSquare = sigma*sigma;
        double sigmaQuad = sigma*sigma*sigma*sigma;
        
        for ( int x=-halfwidth; x <= halfwidth; x++ ) {
        	// Sampled G''(x) = ((x^2 - sigma^2)/sigma^4)G(x), negative for |x| < sigma and
        	// positive beyond.
        	k[x+halfwidth] = ((x*x - sigmaSquare) / sigmaQuad) * gaussian( x, sigma );
        }
    }
    
    private double gaussian( int x, double s ) 
    {
    	double sigmaSquare = s * s;
    	double factor = Math.exp( -( x * x ) / ( 2 * sigmaSquare ) );  	
    	
    	// Normalized density 1/(sqrt(2pi)s)*exp(-x^2/(2s^2)); at x = 0 with s = 2 this is about
    	// 0.199.
    	return ( 1 / ( Math.sqrt( 2 * PI ) * s ) ) * factor;
    }
    
    /** Computes scale-space Gaussian kernel G(x) */
    private void kZeroN() {
        int width = (int)(FWHM * 6) + 1;
        if ( (width & 0x1) == 0 ) width ++; 
        halfwidth = width/2;
        k = new double[halfwidth*2+1];

	for ( int x = -halfwidth; x <= halfwidth; x++ ) {
	    k[x+halfwidth] = gaussianN( x, scale );
	}	
    }
    
    /** Computes scale-space 1-order derivative kernel G'(x) */
    private void kFirstN() {
        int width = (int)(FWHM * 6) + 1;
        if ( (width & 0x1) == 0 ) width ++;
        halfwidth = width/2;
        k = new double[halfwidth*2+1];
        
        for ( int x=-halfwidth; x <= halfwidth; x++ ) {
        	// kZeroN, this method and kSecondN all pass scale as the variance t.
        	k[x+halfwidth] = - ( x / scale ) * gaussianN( x, scale );
        }
    }
    
    /** Computes scale-space 2-order derivative kernel G''(x) */
    private void kSecondN() {
        int width = (int)(FWHM * 6) + 1;
        if ( (width & 0x1) == 0 ) width ++;
        halfwidth = width/2;
        k = new double[halfwidth*2+1];
        
        double scaleSquare = scale*scale;
        
        for ( int x=-halfwidth; x <= halfwidth; x++ ) {
        	// Second derivative with variance t = scale: ((x^2 - t)/t^2) times the scale-space
        	// Gaussian.
        	k[x+halfwidth] = ((x*x - scale) / scaleSquare) * gaussianN( x, scale );
        }
    }
    
    private double gaussianN( int x, double t ) 
    {
    	double factor = Math.exp( -( x * x ) / ( 2 * t ) );  	
    	
    	// t is the variance here, so this matches gaussian with s = sqrt(t).
    	return ( 1 / ( Math.sqrt( 2 * PI * t ) ) ) * factor;
    }

}
