package operations;

import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Corrections that combine an image with reference images.
 */
public class SpecialOperations {

	/**
	 * Flat-field correction: (image - background) / (reference - background) times the mean of
	 * (reference - background). Where reference - background is 0 the result is 0.
	 * 
	 * @return a FloatProcessor of image's size
	 */
	public static ImageProcessor FlatFieldCorrection(ImageProcessor image, ImageProcessor background,
			ImageProcessor reference) {
		int width = image.getWidth();
		int height = image.getHeight();
		float[] flat = new float[width * height];
		double mean = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				flat[y * width + x] = reference.getPixelValue(x, y) - background.getPixelValue(x, y);
				mean += flat[y * width + x];
			}
		}
		mean /= flat.length;
		float[] out = new float[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				if (flat[i] != 0)
					out[i] = (float) ((image.getPixelValue(x, y) - background.getPixelValue(x, y)) / flat[i] * mean);
			}
		}
		return new FloatProcessor(width, height, out);
	}
}
