package esac.archive.pla.common.fits2imageconverter.image;

import esac.archive.pla.common.fits2imageconverter.fitsparser.FitsRead;
import esac.archive.pla.common.fits2imageconverter.fitsparser.Histogram;
import esac.archive.pla.common.fits2imageconverter.fitsparser.RangeValues;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * <h3>ImageData</h3>
 * 
 * <p>The picture of one FITS image: each pixel in the colour of its value after the display
 * range and the stretch. Picture pixel (x, y) shows FITS pixel (x, y); blank pixels are
 * transparent.</p>
 */
public class ImageData {
	
	private final BufferedImage image;
	
	/**
	 * Draws the picture of a FITS image.
	 * 
	 * @param fits The FITS image
	 * @param colorTableId The code of the colour map
	 * @param range The display range and the stretch
	 * @param width The image width
	 * @param height The image height
	 */
	public ImageData(FitsRead fits, int colorTableId, RangeValues range, int width, int height) {
		int[] colors = ColorTable.getColors(colorTableId);
		Histogram hist = fits.getHistogram();
		double low = range.getLowerValue(hist);
		double high = range.getUpperValue(hist);
		int algorithm = range.getStretchAlgorithm();
		double[] data = fits.getData();
		
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// data must hold width * height values with width as the row length. Rows are not
				// flipped here.
				double value = data[y * width + x];
				// Blank pixels keep the fully transparent 0 of a new ARGB image.
				if (!Double.isNaN(value)) {
					double level = stretch(value, low, high, algorithm, hist);
					// A level from 0 to 1 picks index 0 to 255. For example, 0.4 gives
					// round(102.0) = 102.
					image.setRGB(x, y, colors[(int) Math.round(level * (colors.length - 1))]);
				}
			}
		}
	}
	
	/**
	 * Maps a value to 0..1 (low end to high end of the colour map).
	 */
	private static double stretch(double value, double low, double high, int algorithm,
	                              Histogram hist) {
		// A flat image has no spread to show, so it takes the low-end colour.
		if (!(high > low)) {
			// This also catches NaN bounds from an all-blank image, since any comparison with NaN
			// is false.
			return 0;
		}
		// Values outside the range are clipped to its ends, so t stays within 0..1.
		value = Math.max(low, Math.min(high, value));
		double t = (value - low) / (high - low);
		switch (algorithm) {
		case RangeValues.STRETCH_LOG:
			return log(t);
		case RangeValues.STRETCH_LOG_LOG:
			// The curve is applied twice. For example, t = 0.25 gives ≈ 0.80 after the first pass
			// and ≈ 0.97 after the second.
			return log(log(t));
		case RangeValues.STRETCH_EQUALIZATION:
			// Share of the pixels within low..high that are at or below the value.
			int below = hist.getCountAtOrBelow(low);
			// For example, values 0, 1, 4, ..., 100 and value 25 give (6 - 1) / (11 - 1) = 0.5.
			return (double) (hist.getCountAtOrBelow(value) - below) / (hist.getCountAtOrBelow(high) - below);
		case RangeValues.STRETCH_SQUARED:
			return t * t;
		case RangeValues.STRETCH_SQRT:
			return Math.sqrt(t);
		default:
			return t;
		}
	}
	
	/**
	 * A logarithm from 0 at 0 to 1 at 1 that lifts faint values.
	 */
	private static double log(double t) {
		// 999 makes t = 1 give log10(1000) / 3 = 1. t = 0.25 gives log10(250.75) / 3 ≈ 0.80.
		return Math.log10(1 + 999 * t) / 3;
	}
	
	/**
	 * @return The picture
	 */
	public Image getImage() {
		return image;
	}
	
	/**
	 * @return The picture width
	 */
	public int getWidth() {
		return image.getWidth();
	}
	
	/**
	 * @return The picture height
	 */
	public int getHeight() {
		return image.getHeight();
	}
	
	/**
	 * @return Where the picture is drawn along x: 0
	 */
	public int getX() {
		return 0;
	}
	
	/**
	 * @return Where the picture is drawn along y: 0
	 */
	public int getY() {
		return 0;
	}
}
