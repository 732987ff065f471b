package volume;

/**
 * Stand-in for the outside library "volume" (its Convolver class), which no package registry
 * serves. Separable 1-D convolution of a row-major float image; pixels past the border take the
 * value of the nearest edge pixel.
 */
public class Convolver {

	/** Convolves every row with kernel.k; returns a new array. */
	public static float[] convolvex(float[] pixels, int width, int height, Kernel1D kernel) {
		return convolve(pixels, width, height, kernel, 1, 0);
	}

	/** Convolves every column with kernel.k; returns a new array. */
	public static float[] convolvey(float[] pixels, int width, int height, Kernel1D kernel) {
		return convolve(pixels, width, height, kernel, 0, 1);
	}

	private static float[] convolve(float[] pixels, int width, int height, Kernel1D kernel, int dx, int dy) {
		float[] out = new float[pixels.length];
		int hw = kernel.halfwidth;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double sum = 0;
				for (int i = -hw; i <= hw; i++) {
					// the tap at offset i weighs the pixel at -i, as a convolution does
					int xs = Math.min(width - 1, Math.max(0, x - i * dx));
					int ys = Math.min(height - 1, Math.max(0, y - i * dy));
					sum += kernel.k[i + hw] * pixels[ys * width + xs];
				}
				out[y * width + x] = (float) sum;
			}
		}
		return out;
	}
}
