package operations;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.FloatStatistics;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import utils.Matrix;

/**
 * <p>
 * Title: Arithmetic
 * </p>
 * 
 * <p>
 * Description: Treats ImageProcessor pixels as numbers, and performs arithmetic
 * operations on those pixels. For example: subtract, normalized subtract, etc.
 * </p>
 * 
 */
public class Arithmetic {

	/** this is the first image */
	private ImageProcessor image;

	/** the image bitdepth; set by getBitDepth() */
	private int bitDepth;

	/** bit depth code: an 8-bit grayscale image */
	private static final int BYTE = 80;
	/** bit depth code: a 16-bit grayscale image */
	private static final int SHORT = 160;
	/** bit depth code: color image (8b alpha, 8b per RGB channel) */
	private static final int COLOR = 240;
	/** bit depth code: floating point number */
	private static final int FLOAT = 320;

	/**
	 * Creates a new Arithmetic object. The object exists only as a handle to
	 * the Arithmetic.* image-processing methods
	 * 
	 * @param image
	 *            the ImageProcessor to be processed
	 */
	public Arithmetic(ImageProcessor image) {
		this.image = image;
		// Computed once; every method switches on this code. For a processor type outside the four
		// known ones it is -1: the subtract methods then match no case and return null, and the
		// rescale methods return the float result unconverted.
		bitDepth = getBitDepth(image);
	}

	/**
	 * Returns image1 - image2. Not necessary for the image dimensions to be
	 * the same as the initial image. Only as many pixels as the smaller image
	 * holds are processed.
	 * 
	 * NB: Overflow/underflow is "truncated"
	 * 
	 * @param im2
	 *            the image to subtract from image
	 * @return the result of image - im2
	 */
	public synchronized ImageProcessor subtract(ImageProcessor im2) {
		ImageProcessor out_image;
		// Converts im2 to the type of image so that both pixel arrays can be cast to the same
		// element type below.
		im2 = matchBitDepth(im2);

		// Pixels are paired by array index, not by (x, y), so with different widths index i refers
		// to different positions in the two images.
		int width = Math.min(image.getWidth(), im2.getWidth());
		int height = Math.min(image.getHeight(), im2.getHeight());

		int dst = 0;
		out_image = null;
		int size = 0;
		switch (bitDepth) {
		case BYTE:
			byte[] pixelsB1 = (byte[]) image.getPixels();
			byte[] pixelsB2 = (byte[]) im2.getPixels();
			size = ((pixelsB1.length < pixelsB2.length) ? pixelsB1.length
					: pixelsB2.length);
			byte[] outB = new byte[size];
			for (int i = 0; i < size; i++) {
				// Masking turns a signed Java byte into 0..255: byte -56 reads as 200. Negative
				// results are set to 0, so 50 - 200 stores 0, and the result never exceeds 255.
				dst = (pixelsB1[i] & 0xFF) - (pixelsB2[i] & 0xFF);
				if (dst < 0)
					dst = 0;
				outB[i] = (byte) dst;
			}
			out_image = new ByteProcessor(width, height, outB, image
					.getColorModel());
			break;

		case SHORT:
			short[] pixelsS1 = (short[]) image.getPixels();
			short[] pixelsS2 = (short[]) im2.getPixels();
			size = ((pixelsS1.length < pixelsS2.length) ? pixelsS1.length
					: pixelsS2.length);
			short[] outS = new short[size];
			for (int i = 0; i < size; i++) {
				// Masking reads each short as unsigned 0..65535: short -1 reads as 65535.
				dst = (pixelsS1[i] & 0xFFFF)
						- (pixelsS2[i] & 0xFFFF);
				if (dst < 0)
					dst = 0;
				if (dst > 0xFFFF)
					dst = 0xFFFF;
				outS[i] = (short) dst;
			}
			out_image = new ShortProcessor(width, height,
					outS, image.getColorModel());
			break;

		case COLOR:
			int[] pixelsI1 = (int[]) image.getPixels();
			int[] pixelsI2 = (int[]) im2.getPixels();
			size = ((pixelsI1.length < pixelsI2.length) ? pixelsI1.length
					: pixelsI2.length);
			int[] outI = new int[size];

			for (int i = 0; i < size; i++) {
				int color1 = pixelsI1[i];
				// Each packed int holds red in bits 16-23, green in 8-15 and blue in 0-7;
				// 0xFF804020 gives r=128, g=64, b=32. The input alpha is ignored.
				int r1 = (color1 & 0xFF0000) >> 16;
				int g1 = (color1 & 0xFF00) >> 8;
				int b1 = color1 & 0xFF;
				int color2 = pixelsI2[i];
				int r2 = (color2 & 0xFF0000) >> 16;
				int g2 = (color2 & 0xFF00) >> 8;
				int b2 = color2 & 0xFF;
				r1 -= r2;
				g1 -= g2;
				b1 -= b2;
				// Clamping at 0 keeps every channel in 0..255, so the shifted sums below never
				// borrow from a neighbouring channel.
				if (r1 < 0)
					r1 = 0;
				if (g1 < 0)
					g1 = 0;
				if (b1 < 0)
					b1 = 0;
				// opaque alpha plus the three channels
				outI[i] = 0xFF000000 + (r1 << 16) + (g1 << 8) + b1;
			}
			out_image = new ColorProcessor(width, height,
					outI);
			break;

		case FLOAT:

			float[] pixelsF1 = (float[]) image.getPixels();
			float[] pixelsF2 = (float[]) im2.getPixels();
			size = ((pixelsF1.length < pixelsF2.length) ? pixelsF1.length
					: pixelsF2.length);
			float[] outF = new float[size];
			for (int i = 0; i < size; i++) {
				// Float results are not clamped and may be negative.
				outF[i] = pixelsF1[i] - pixelsF2[i];
			}
			out_image = new FloatProcessor(width,
					height, outF, image.getColorModel());
			break;
		}

		return out_image;
	}

	/**
	 * Returns abs(image1 - image2). Not necessary for the image dimensions to
	 * be the same as the initial image. Only as many pixels as the smaller
	 * image holds are processed.
	 * 
	 * NB: Overflow/underflow is "truncated"
	 * 
	 * @param im2
	 *            the image to subtract from image
	 * @return the result of abs(image - im2)
	 */
	public synchronized ImageProcessor absSubtract(ImageProcessor im2) {
		ImageProcessor out_image;
		im2 = matchBitDepth(im2);

		int width = Math.min(image.getWidth(), im2.getWidth());
		int height = Math.min(image.getHeight(), im2.getHeight());

		int dst = 0;
		out_image = null;
		int size = 0;
		switch (bitDepth) {
		case BYTE:
			byte[] pixelsB1 = (byte[]) image.getPixels();
			byte[] pixelsB2 = (byte[]) im2.getPixels();
			size = ((pixelsB1.length < pixelsB2.length) ? pixelsB1.length
					: pixelsB2.length);
			byte[] outB = new byte[size];
			for (int i = 0; i < size; i++) {
				dst = (pixelsB1[i] & 0xFF) - (pixelsB2[i] & 0xFF);
				// The magnitude of a difference of two 0..255 values is at most 255, so it fits
				// the byte: 30 and 200 give 170.
				if (dst < 0)
					dst = -dst;
				outB[i] = (byte) dst;
			}
			out_image = new ByteProcessor(width, height, outB, image
					.getColorModel());
			break;

		case SHORT:
			short[] pixelsS1 = (short[]) image.getPixels();
			short[] pixelsS2 = (short[]) im2.getPixels();
			size = ((pixelsS1.length < pixelsS2.length) ? pixelsS1.length
					: pixelsS2.length);
			short[] outS = new short[size];
			for (int i = 0; i < size; i++) {
				dst = (pixelsS1[i] & 0xFFFF)
						- (pixelsS2[i] & 0xFFFF);
				if (dst < 0)
					dst = -dst;
				if (dst > 0xFFFF)
					dst = 0xFFFF;
				outS[i] = (short) dst;
			}
			out_image = new ShortProcessor(width, height,
					outS, image.getColorModel());
			break;

		case COLOR:
			int[] pixelsI1 = (int[]) image.getPixels();
			int[] pixelsI2 = (int[]) im2.getPixels();
			size = ((pixelsI1.length < pixelsI2.length) ? pixelsI1.length
					: pixelsI2.length);
			int[] outI = new int[size];
			for (int i = 0; i < size; i++) {
				int color1 = pixelsI1[i];
				int r1 = (color1 & 0xFF0000) >> 16;
				int g1 = (color1 & 0xFF00) >> 8;
				int b1 = color1 & 0xFF;
				int color2 = pixelsI2[i];
				int r2 = (color2 & 0xFF0000) >> 16;
				int g2 = (color2 & 0xFF00) >> 8;
				int b2 = color2 & 0xFF;
				// In this case the difference is taken as im2 minus image before its magnitude is
				// used.
				r2 -= r1;
				g2 -= g1;
				b2 -= b1;
				if (r2 < 0)
					r2 = -r2;
				if (g2 < 0)
					g2 = -g2;
				if (b2 < 0)
					b2 = -b2;
				// opaque alpha plus the three channels
				outI[i] = 0xFF000000 + (r2 << 16) + (g2 << 8) + b2;
			}
			out_image = new ColorProcessor(width, height,
					outI);
			break;

		case FLOAT:
			float[] pixelsF1 = (float[]) image.getPixels();
			float[] pixelsF2 = (float[]) im2.getPixels();
			size = ((pixelsF1.length < pixelsF2.length) ? pixelsF1.length
					: pixelsF2.length);
			float[] outF = new float[size];
			float fdst = 0;
			for (int i = 0; i < size; i++) {
				fdst = pixelsF1[i] - pixelsF2[i];
				// Absolute value without clamping; the float output keeps the full magnitude.
				outF[i] = fdst < 0 ? -fdst : fdst;
			}
			out_image = new FloatProcessor(width,
					height, outF, image.getColorModel());
			break;
		}

		return out_image;
	}

	/**
	 * Returns the normalized difference; i.e. (image1 - image2)/image2. Not
	 * necessary for the image dimensions to be the same as the initial image.
	 * Only as many pixels as the smaller image holds are processed.
	 * 
	 * NB: Overflow/underflow is "truncated"*
	 * 
	 * @param im2
	 *            the image to subtract from image
	 * @return the result of (image - im2)/im2
	 */
	public synchronized ImageProcessor normSubtract(ImageProcessor im2) {
		ImageProcessor out_image;
		im2 = matchBitDepth(im2);

		int width = Math.min(image.getWidth(), im2.getWidth());
		int height = Math.min(image.getHeight(), im2.getHeight());

		float dst = 0;
		out_image = null;
		int size = 0;
		switch (bitDepth) {
		case BYTE:
			byte[] pixelsB1 = (byte[]) image.getPixels();
			byte[] pixelsB2 = (byte[]) im2.getPixels();
			size = ((pixelsB1.length < pixelsB2.length) ? pixelsB1.length
					: pixelsB2.length);
			byte[] outB = new byte[size];
			for (int i = 0; i < size; i++) {
				// Negative differences become 0 before dividing by the im2 pixel, and the cast
				// truncates toward zero: 200 and 50 give 150/50 = 3, while 150 and 100 give 0.5,
				// stored as 0. Where the im2 pixel is 0 the quotient is NaN (0/0) or Infinity,
				// which the narrowing cast turns into 0 or 255.
				dst = (float) ((pixelsB1[i] & 0xFF) - (pixelsB2[i] & 0xFF));
				if (dst < 0)
					dst = 0;
				dst /= (float) (pixelsB2[i] & 0xFF);

				outB[i] = (byte) dst;
			}
			out_image = new ByteProcessor(width, height, outB, image
					.getColorModel());
			break;

		case SHORT:
			short[] pixelsS1 = (short[]) image.getPixels();
			short[] pixelsS2 = (short[]) im2.getPixels();
			size = ((pixelsS1.length < pixelsS2.length) ? pixelsS1.length
					: pixelsS2.length);
			short[] outS = new short[size];
			for (int i = 0; i < size; i++) {
				dst = (float) ((pixelsS1[i] & 0xFFFF) - (pixelsS2[i] & 0xFFFF));
				if (dst < 0)
					dst = 0;
				if (dst > 0xFFFF)
					dst = 0xFFFF;
				// Same rule as the byte case; a zero im2 pixel yields NaN or Infinity, which the
				// cast turns into 0 or 65535.
				dst /= (float) (pixelsS2[i] & 0xFFFF);

				outS[i] = (short) dst;
			}
			out_image = new ShortProcessor(width, height,
					outS, image.getColorModel());
			break;

		case COLOR:
			int[] pixelsI1 = (int[]) image.getPixels();
			int[] pixelsI2 = (int[]) im2.getPixels();
			size = ((pixelsI1.length < pixelsI2.length) ? pixelsI1.length
					: pixelsI2.length);
			int outI[] = new int[size];
			for (int i = 0; i < size; i++) {

				int color1 = pixelsI1[i];
				int r1 = (color1 & 0xFF0000) >> 16;
				int g1 = (color1 & 0xFF00) >> 8;
				int b1 = color1 & 0xFF;

				int color2 = pixelsI2[i];
				int r2 = (color2 & 0xFF0000) >> 16;
				int g2 = (color2 & 0xFF00) >> 8;
				int b2 = color2 & 0xFF;

				float outr = (float) r1 - (float) r2;
				float outg = (float) g1 - (float) g2;
				float outb = (float) b1 - (float) b2;
				if (outr < 0)
					outr = 0;
				if (outg < 0)
					outg = 0;
				if (outb < 0)
					outb = 0;
				// Same rule as the byte case, channel by channel: image minus im2, clamped at 0 and
				// then divided by the im2 channel value.
				outr /= (float) r2;
				outg /= (float) g2;
				outb /= (float) b2;

				// opaque alpha plus the three channels; as in the byte case, a zero im2 channel
				// gives NaN or Infinity, which the cast and the 8-bit mask turn into 0 or 255
				outI[i] = 0xFF000000 + (((int) outr & 0xFF) << 16) + (((int) outg & 0xFF) << 8)
						+ ((int) outb & 0xFF);
			}
			out_image = new ColorProcessor(width, height,
					outI);
			break;

		case FLOAT:

			float[] pixelsF1 = (float[]) image.getPixels();
			float[] pixelsF2 = (float[]) im2.getPixels();
			size = ((pixelsF1.length < pixelsF2.length) ? pixelsF1.length
					: pixelsF2.length);
			float[] outF = new float[size];
			float fdst = 0;

			for (int i = 0; i < size; i++) {
				fdst = pixelsF1[i] - pixelsF2[i];
				// No clamping here: the ratio may be negative, and a zero im2 pixel gives plus or
				// minus Infinity, or NaN when both are 0.
				fdst /= pixelsF2[i];
				outF[i] = fdst;
			}
			out_image = new FloatProcessor(width,
					height, outF, image.getColorModel());
			break;
		}

		return out_image;
	}

	/**
	 * Returns the normalized statistical difference; i.e. abs(diff -
	 * Median(diff))/STDEV(diff), where diff = image - im2. Not necessary for
	 * the image dimensions to be the same as the initial image. Only as many
	 * pixels as the smaller image holds are processed.
	 * 
	 * NB: Overflow/underflow is "truncated"
	 * 
	 * @param im2
	 *            the image to subtract from image
	 * @return the result of abs(diff - Median(diff))/STDEV(diff)
	 */
	public synchronized ImageProcessor statNormSubtract(ImageProcessor im2) {
		ImageProcessor out_image;
		int width = Math.min(image.getWidth(), im2.getWidth());
		int height = Math.min(image.getHeight(), im2.getHeight());

		im2 = matchBitDepth(im2);
		// The difference is clamped at 0 by subtract() and keeps the current bit depth. Median and
		// standard deviation are taken on a float copy, so one median and one stdv serve every
		// depth and, for COLOR, all three channels alike.
		ImagePlus subPl = new ImagePlus("sub image", subtract(im2));

		out_image = null;
		ImageProcessor subImp = subPl.getProcessor().convertToFloat();

		FloatStatistics stats = new FloatStatistics(subImp, FloatStatistics.MEDIAN, null);
		double median = stats.median;
		double stdv = stats.stdDev;

		// Reassigned to the unconverted difference so that its pixel array has the same element
		// type as the casts below, which follow bitDepth.
		subImp = subPl.getProcessor();
		int size = 0;
		float dst = 0;
		switch (bitDepth) {
		case BYTE:
			byte[] pixelsB1 = (byte[]) image.getPixels();
			byte[] pixelsB2 = (byte[]) im2.getPixels();
			byte[] pixelsBSub = (byte[]) subImp.getPixels();
			size = ((pixelsB1.length < pixelsB2.length) ? pixelsB1.length
					: pixelsB2.length);
			byte[] outB = new byte[size];
			for (int i = 0; i < size; i++) {
				dst = (float) (pixelsBSub[i] & 0xFF) - (float) median;
				if (dst < 0)
					dst = -dst;
				// When all differences are equal, stdv is 0 and the quotient is Infinity or NaN
				// before the cast.
				dst /= (float) stdv;

				outB[i] = (byte) dst;
			}
			out_image = new ByteProcessor(width, height, outB, image
					.getColorModel());
			break;

		case SHORT:
			short[] pixelsS1 = (short[]) image.getPixels();
			short[] pixelsS2 = (short[]) im2.getPixels();
			short[] pixelsSSub = (short[]) subImp.getPixels();
			size = ((pixelsS1.length < pixelsS2.length) ? pixelsS1.length
					: pixelsS2.length);
			short[] outS = new short[size];
			for (int i = 0; i < size; i++) {
				dst = (float) (pixelsSSub[i] & 0xFFFF)
						- (float) median;
				if (dst < 0)
					dst = -dst;
				// The magnitude is capped at 65535 before division by stdv.
				if (dst > 0xFFFF)
					dst = 0xFFFF;
				dst /= (float) stdv;

				outS[i] = (short) dst;
			}
			out_image = new ShortProcessor(width, height,
					outS, image.getColorModel());
			break;

		case COLOR:
			int[] pixelsI1 = (int[]) image.getPixels();
			int[] pixelsI2 = (int[]) im2.getPixels();
			int[] pixelsISub = (int[]) subImp.getPixels();
			size = ((pixelsI1.length < pixelsI2.length) ? pixelsI1.length
					: pixelsI2.length);
			int outI[] = new int[size];
			for (int i = 0; i < size; i++) {

				int c = pixelsISub[i];
				int r = (c & 0xFF0000) >> 16;
				int g = (c & 0xFF00) >> 8;
				int b = (c & 0xFF);

				// One median and one stdv, taken from the gray float copy, are applied to each of
				// the three channels.
				float outr = (float) r - (float) median;

				float outg = (float) g - (float) median;

				float outb = (float) b - (float) median;

				if (outr < 0)
					outr = -outr;
				if (outg < 0)
					outg = -outg;
				if (outb < 0)
					outb = -outb;
				outr /= (float) stdv;

				outg /= (float) stdv;

				outb /= (float) stdv;

				// opaque alpha plus the three channels
				outI[i] = 0xFF000000 + ((int) outr << 16) + ((int) outg << 8)
						+ ((int) outb);
			}
			out_image = new ColorProcessor(width, height,
					outI);
			break;

		case FLOAT:

			float[] pixelsF1 = (float[]) image.getPixels();
			float[] pixelsF2 = (float[]) im2.getPixels();
			float[] pixelsSubF = (float[]) subImp.getPixels();
			size = ((pixelsF1.length < pixelsF2.length) ? pixelsF1.length
					: pixelsF2.length);
			float[] outF = new float[size];
			float fdst = 0;
			for (int i = 0; i < size; i++) {
				fdst = (pixelsSubF[i]) - (float) median;
				fdst = fdst < 0 ? -fdst : fdst;
				fdst /= (float) stdv;

				outF[i] = fdst;
			}
			out_image = new FloatProcessor(width,
					height, outF, image.getColorModel());
			break;
		}

		return out_image;
	}

	/**
	 * Returns image1 - image2, computed in floats and rescaled to the original
	 * bit depth.
	 * 
	 * All float operations. Not necessary for the image dimensions to be the
	 * same as the initial image. Only as many pixels as the smaller image holds
	 * are processed.
	 * 
	 * @param im2
	 *            the image to subtract from image
	 * @return the result of image - im2
	 */
	public synchronized ImageProcessor rescaleSubtract(ImageProcessor im2) {
		// A float version of the field image is used here; the field and bitDepth keep what was set at
		// construction, and the switch at the end relies on that original code to pick the output
		// type.
		ImageProcessor image = this.image.convertToFloat();
		im2 = im2.convertToFloat();
		float[] pixelsF1 = (float[]) image.getPixels();
		float[] pixelsF2 = (float[]) im2.getPixels();
		int size = ((pixelsF1.length < pixelsF2.length) ? pixelsF1.length
				: pixelsF2.length);
		float[] out = new float[size];
		for (int i = 0; i < size; i++) {
			// No clamping: negative differences are kept so that the conversion below can map the
			// full range.
			out[i] = pixelsF1[i] - pixelsF2[i];
		}

		int width = Math.min(image.getWidth(), im2.getWidth());
		int height = Math.min(image.getHeight(), im2.getHeight());
		ImageProcessor out_image = new FloatProcessor(width, height, out, image
				.getColorModel());

		switch (bitDepth) {
		case BYTE:
			// Rescaling maps the float minimum and maximum onto 0..255: differences spanning
			// -100..100 put -100 at 0, 100 at 255 and 0 near the middle.
			return out_image.convertToByte(true);
		case SHORT:
			return out_image.convertToShort(true);
		case COLOR:
			// The float result has one channel, so the RGB output is gray with equal red, green
			// and blue.
			return out_image.convertToRGB();
		case FLOAT:
			return out_image;
		}
		return out_image;
	}

	/**
	 * Returns abs(image1 - image2), computed in floats and rescaled to the
	 * original bit depth.
	 * 
	 * All float operations. Not necessary for the image dimensions to be the
	 * same as the initial image. Only as many pixels as the smaller image holds
	 * are processed.
	 * 
	 * @param im2
	 *            the image to subtract from image
	 * @return the result of abs(image - im2)
	 */
	public synchronized ImageProcessor rescaleAbsSubtract(ImageProcessor im2) {
		ImageProcessor image = this.image.convertToFloat();
		// im2 is converted on its own, regardless of bitDepth; a color input becomes a single
		// float channel.
		im2 = im2.convertToFloat();
		float[] pixelsF1 = (float[]) image.getPixels();
		float[] pixelsF2 = (float[]) im2.getPixels();
		int size = ((pixelsF1.length < pixelsF2.length) ? pixelsF1.length
				: pixelsF2.length);
		float[] out = new float[size];
		for (int i = 0; i < size; i++) {
			float dst = pixelsF1[i] - pixelsF2[i];
			out[i] = dst < 0 ? -dst : dst;
		}

		int width = Math.min(image.getWidth(), im2.getWidth());
		int height = Math.min(image.getHeight(), im2.getHeight());
		ImageProcessor out_image = new FloatProcessor(width, height, out, image
				.getColorModel());

		switch (bitDepth) {
		case BYTE:
			return out_image.convertToByte(true);
		case SHORT:
			return out_image.convertToShort(true);
		case COLOR:
			return out_image.convertToRGB();
		case FLOAT:
			return out_image;
		}
		return out_image;
	}

	/**
	 * Returns the normalized difference; i.e. (image1 - image2)/image2,
	 * computed in floats and rescaled to the original bit depth.
	 * 
	 * All float operations. Not necessary for the image dimensions to be the
	 * same as the initial image. Only as many pixels as the smaller image holds
	 * are processed.
	 * 
	 * @param im2
	 *            the image to subtract from image
	 * @return the result of (image - im2)/im2
	 */
	public synchronized ImageProcessor rescaleNormSubtract(ImageProcessor im2) {
		ImageProcessor image = this.image.convertToFloat();
		im2 = im2.convertToFloat();
		float[] pixelsF1 = (float[]) image.getPixels();
		float[] pixelsF2 = (float[]) im2.getPixels();
		int size = ((pixelsF1.length < pixelsF2.length) ? pixelsF1.length
				: pixelsF2.length);
		float[] out = new float[size];
		for (int i = 0; i < size; i++) {
			// A zero im2 pixel gives plus or minus Infinity, or NaN when both pixels are 0.
			out[i] = (pixelsF1[i] - pixelsF2[i]) / pixelsF2[i];
		}

		int width = Math.min(image.getWidth(), im2.getWidth());
		int height = Math.min(image.getHeight(), im2.getHeight());
		ImageProcessor out_image = new FloatProcessor(width, height, out, image
				.getColorModel());

		switch (bitDepth) {
		case BYTE:
			return out_image.convertToByte(true);
		case SHORT:
			return out_image.convertToShort(true);
		case COLOR:
			return out_image.convertToRGB();
		case FLOAT:
			return out_image;
		}
		return out_image;
	}

	/**
	 * Returns the normalized statistical difference; i.e. abs(diff -
	 * Median(diff))/STDEV(diff), where diff = image - im2, computed in floats
	 * and rescaled to the original bit depth.
	 * 
	 * All float operations. Not necessary for the image dimensions to be the
	 * same as the initial image. Only as many pixels as the smaller image holds
	 * are processed.
	 * 
	 * @param im2
	 *            the image to subtract from image
	 * @return the result of abs(diff - Median(diff))/STDEV(diff)
	 */
	public synchronized ImageProcessor rescaleStatSubtract(ImageProcessor im2) {
		ImageProcessor image = this.image.convertToFloat();
		im2 = im2.convertToFloat();
		float[] pixelsF1 = (float[]) image.getPixels();
		float[] pixelsF2 = (float[]) im2.getPixels();

		int size = ((pixelsF1.length < pixelsF2.length) ? pixelsF1.length
				: pixelsF2.length);
		double[] subtract = new double[size];
		float[] out = new float[size];
		for (int i = 0; i < size; i++) {
			subtract[i] = pixelsF1[i] - pixelsF2[i];
		}
		// Median and standard deviation come from the full difference array. When every difference
		// is equal, stdv is 0 and the division below gives Infinity or NaN.
		Matrix mat = new Matrix(subtract, image.getWidth());
		double median = mat.median();
		double stdv = mat.standardDeviation();
		for (int i = 0; i < size; i++) {
			float dst = (float) (subtract[i] - median);
			dst = dst < 0 ? -dst : dst;
			dst /= (float) stdv;
			out[i] = dst;
		}

		int width = Math.min(image.getWidth(), im2.getWidth());
		int height = Math.min(image.getHeight(), im2.getHeight());
		ImageProcessor out_image = new FloatProcessor(width, height, out, image
				.getColorModel());

		switch (bitDepth) {
		case BYTE:
			return out_image.convertToByte(true);
		case SHORT:
			return out_image.convertToShort(true);
		case COLOR:
			return out_image.convertToRGB();
		case FLOAT:
			return out_image;
		}
		return out_image;
	}

	/**
	 * Determines the bit depth code of a given ImageProcessor
	 * 
	 * @param image
	 *            the ImageProcessor to analyse
	 * @return BYTE, SHORT, COLOR or FLOAT, or -1 for any other processor type
	 */
	private static int getBitDepth(ImageProcessor image) {
		if (image instanceof ByteProcessor)
			return BYTE; // 8-bit gray image
		else if (image instanceof ShortProcessor)
			return SHORT; // short image
		else if (image instanceof ColorProcessor)
			return COLOR; // 24-bit RGB image
		else if (image instanceof FloatProcessor)
			return FLOAT; // float pixel depth
		else
			return -1;
	}

	/**
	 * makes the bit depth of the input equal to the local 'bitDepth' field
	 * 
	 * @param im
	 *            the ImageProcessor to match the depth of
	 * @return the resultant ImageProcessor
	 */
	private ImageProcessor matchBitDepth(ImageProcessor im) {
		// Conversion without scaling keeps pixel values as they are within the target type's range
		// instead of stretching them to fill it.
		switch (bitDepth) {
		case BYTE:
			return im.convertToByte(false);
		case SHORT:
			return im.convertToShort(false);
		case COLOR:
			return im.convertToRGB();
		case FLOAT:
			return im.convertToFloat();
		}
		// Reached only for bitDepth -1; im is returned unconverted.
		return im;
	}

}
