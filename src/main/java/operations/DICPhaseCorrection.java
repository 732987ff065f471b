package operations;

import ij.process.FHT;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Recovers the optical phase from a differential-interference-contrast (DIC) image. The image is
 * normalised between the min and max images, turned into the phase difference along the shear
 * (dx, dy) by the model source = min + (max - min) sin^2((phase difference + bias) / 2), and
 * integrated along the shear with a Wiener filter in the Fourier domain, then smoothed with a
 * Gaussian of standard deviation sigma pixels.
 */
public class DICPhaseCorrection {

	private ImageProcessor source;
	private ImageProcessor min;
	private ImageProcessor max;
	private double bias;
	private double dx;
	private double dy;
	private double sigma;
	private double snr;

	public DICPhaseCorrection(ImageProcessor source, ImageProcessor min, ImageProcessor max, double bias,
			double dx, double dy, double sigma, double snr) {
		this.source = source;
		this.min = min;
		this.max = max;
		this.bias = bias;
		this.dx = dx;
		this.dy = dy;
		this.sigma = sigma;
		this.snr = snr;
	}

	/**
	 * Sets the next image to correct; min, max and the parameters stay.
	 */
	public void setSourceData(ImageProcessor source) {
		this.source = source;
	}

	/**
	 * @return the phase, a FloatProcessor of the source's size
	 * @throws IllegalArgumentException
	 *             if the source, min and max images differ in size
	 */
	public ImageProcessor process() throws Exception {
		int width = source.getWidth();
		int height = source.getHeight();
		if (min.getWidth() != width || min.getHeight() != height || max.getWidth() != width
				|| max.getHeight() != height)
			throw new IllegalArgumentException("The source, min and max images must have the same size");
		float[] pixels = (float[]) source.convertToFloat().getPixels();
		float[] low = (float[]) min.convertToFloat().getPixels();
		float[] high = (float[]) max.convertToFloat().getPixels();

		int size = 2;
		while (size < Math.max(width, height))
			size *= 2;
		// The phase difference, in the top left corner of a power-of-two square padded with its mean.
		float[] difference = new float[size * size];
		double mean = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				double range = high[i] - low[i];
				double n = range > 0 ? (pixels[i] - low[i]) / range : 0;
				n = Math.max(0, Math.min(1, n));
				difference[y * size + x] = (float) (Math.acos(1 - 2 * n) - bias);
				mean += difference[y * size + x];
			}
		}
		mean /= width * height;
		for (int y = 0; y < size; y++)
			for (int x = (y < height ? width : 0); x < size; x++)
				difference[y * size + x] = (float) mean;

		FHT fht = new FHT(new FloatProcessor(size, size, difference));
		fht.transform();
		float[] hartley = (float[]) fht.getPixels();
		float[] phase = new float[size * size];
		for (int ky = 0; ky < size; ky++) {
			int fy = ky <= size / 2 ? ky : ky - size;
			for (int kx = 0; kx < size; kx++) {
				int fx = kx <= size / 2 ? kx : kx - size;
				double sin = Math.sin(Math.PI * (fx * dx + fy * dy) / size);
				double gauss = Math.exp(-2 * Math.PI * Math.PI * sigma * sigma * (fx * fx + fy * fy) / (size * size));
				// The Wiener inverse of H = 2i sin is conj(H) / (|H|^2 + 1/snr) = -i g. In the Hartley
				// domain multiplying by -i g takes g times the value at -k.
				double g = 2 * sin / (4 * sin * sin + 1 / snr) * gauss;
				phase[ky * size + kx] = (float) (g * hartley[((size - ky) % size) * size + (size - kx) % size]);
			}
		}
		fht.setPixels(phase);
		fht.inverseTransform();

		float[] result = (float[]) fht.getPixels();
		float[] out = new float[width * height];
		for (int y = 0; y < height; y++)
			System.arraycopy(result, y * size, out, y * width, width);
		return new FloatProcessor(width, height, out);
	}
}
