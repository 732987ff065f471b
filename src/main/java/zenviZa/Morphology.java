/*
 * Reduces each 8-connected group of nonzero pixels to its centroid. Both methods scan in row-major
 * order. On an unvisited nonzero pixel, they flood its whole component with an explicit stack,
 * summing row and column indices to take rounded means. The instance method marks each centroid
 * with 255 in a new 8-bit image; the static one returns centroids as (column, row) points.
 */
package zenviZa;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.Stack;
import java.util.Vector;

public class Morphology {
	
	private ImageProcessor image;
	
	private int width;
	private int height;
	
	public Morphology(ImageProcessor image){
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
	}
	
	public ImageProcessor centerOfMass(){
		// The cast requires an 8-bit image; zeroing happens in this copy, leaving the source
		// image's pixels unchanged.
		byte[] pixels = (byte[])image.getPixelsCopy();
		byte[] out = new byte[pixels.length];

		Stack<Point> acc = new Stack<Point>();
		
		for(int i = 0; i < out.length; i++){
			if (pixels[i] != 0){
				int ren = i / width;
				int col = i % width;
				int ren_acc = 0;
				int col_acc = 0;
				int size = 0;
				
				acc.add(new Point(col, ren));
				// Clearing a pixel when it is pushed stops neighbours from pushing it again, so
				// each pixel adds to size once.
				pixels[i] = 0;
				
				while(!acc.isEmpty()){
					Point p = acc.pop();
					
					ren_acc += p.y;
					col_acc += p.x;
					size++;
					
					
					for ( int y = p.y - 1; y <p.y + 2; y++ ){
						for ( int x = p.x - 1; x < p.x + 2; x++ ){
							if (0 <= x && x < width && 0 <= y && y< height){
								int	current_pixel = width * y + x;	
								
								if ( pixels[current_pixel] != 0 ){
									acc.add( new Point(x, y) );
									pixels[current_pixel] = 0;									
								}
							}
						}
					}
				}
				
				// ycm is the mean row and xcm the mean column, so width*ycm+xcm
				// is the row-major index. Example: pixels at columns 2 and 4 of row 1 give row 1,
				// column 3.
				int ycm = (int)Math.round(ren_acc / (double)size);
				int xcm = (int)Math.round(col_acc / (double)size);
				
				int currentCenterOfMass = width * ycm + xcm;
				// The centroid of a curved component can fall on a background pixel, and
				// components sharing a rounded centroid mark the same pixel.
				out[currentCenterOfMass] = (byte)255;
			}
		}
		
		return new ByteProcessor(width, height, out, image.getColorModel());
	}
	
	public static Vector<Point> centerOfMass(byte[][] data){
		Vector<Point> out = new Vector<Point>();
		Stack<Point> acc = new Stack<Point>();
		
		
		for(int i = 0; i < data.length; i++){
			for(int j = 0; j < data[i].length; j++){
				// if is part of a component
				if (data[i][j] != 0){
					int ren_acc = 0;
					int col_acc = 0;
					int size = 0;
					
					acc.add(new Point(j, i));
					// Zeroes the caller's array in place, so every entry is 0 afterwards; bounds
					// use data[0].length, so rows are taken as equal in length.
					data[i][j] = 0;
					
					while(!acc.isEmpty()){
						Point p = acc.pop();
						
						ren_acc += p.y;
						col_acc += p.x;
						size++;
						
						for ( int y = p.y - 1; y <p.y + 2; y++ ){
							for ( int x = p.x - 1; x < p.x + 2; x++ ){
								if (0 <= x && x < data[0].length && 0 <= y && y < data.length){
									if (data[y][x] != 0){
										acc.add(new Point(x, y));
										data[y][x] = 0;
									}
								}
							}
						}
					}
					
					int ren = (int)Math.round(ren_acc / (double)size);
					int col = (int)Math.round(col_acc / (double)size);
					
					out.add( new Point(col, ren) );
				}
			}
		}
		
		return out;
	}
}
