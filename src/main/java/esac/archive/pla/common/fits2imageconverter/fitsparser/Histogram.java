package esac.archive.pla.common.fits2imageconverter.fitsparser;

import java.util.Arrays;

/**
 * <h3>Histogram</h3>
 * 
 * <p>The distribution of the non-blank values of one image, from which the display range
 * and the equalization stretch are worked out.</p>
 */
public class Histogram {
	
	/**
	 * The non-blank values of the image, in ascending order
	 */
	private final double[] sortedValues;
	
	/**
	 * Builds the histogram of an image.
	 * 
	 * @param values The physical values of the image, NaN for a blank pixel
	 */
	public Histogram(double[] values) {
		// NaN is dropped, so blank pixels never count in any bound or count.
		sortedValues = Arrays.stream(values).filter(v -> !Double.isNaN(v)).sorted().toArray();
	}
	
	/**
	 * @return The smallest non-blank value
	 */
	public double getDNMin() {
		return getPercentValue(0);
	}
	
	/**
	 * @return The largest non-blank value
	 */
	public double getDNMax() {
		return getPercentValue(100);
	}
	
	/**
	 * Returns the value below which the given percentage of the non-blank pixels lie.
	 * 
	 * @param percentage From 0 (the smallest value) to 100 (the largest)
	 * @return The value, or NaN when every pixel is blank
	 */
	public double getPercentValue(double percentage) {
		// An image with no values has no range; NaN keeps every pixel blank instead of failing.
		if (sortedValues.length == 0) {
			return Double.NaN;
		}
		// The index is rounded to the nearest. For example, with 101 values, 1% gives index
		// round(1.0) = 1 and 99% gives 99.
		return sortedValues[(int) Math.round(percentage / 100 * (sortedValues.length - 1))];
	}
	
	/**
	 * Returns how many non-blank pixels have a value at or below the given value.
	 * 
	 * @param value The data value
	 * @return The number of pixels
	 */
	public int getCountAtOrBelow(double value) {
		// Binary search for the first value above the given one; duplicates all count.
		int low = 0;
		int high = sortedValues.length;
		while (low < high) {
			// The unsigned shift keeps the midpoint right even if low + high overflows.
			int middle = (low + high) >>> 1;
			if (sortedValues[middle] <= value) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		// low ends at the first value above the given one. For example, {1, 2, 2, 3} with value 2
		// gives 3.
		return low;
	}
}
