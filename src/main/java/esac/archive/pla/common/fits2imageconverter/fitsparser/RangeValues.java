package esac.archive.pla.common.fits2imageconverter.fitsparser;

/**
 * <h3>RangeValues</h3>
 * 
 * <p>The display range of an image, from a lower to an upper bound, and the stretch applied
 * to the values within it.</p>
 */
public class RangeValues {
	
	/**
	 * Bound type: the bound is the value below which this percentage of the pixels lie
	 */
	public static final int PERCENTAGE = 88;
	
	/**
	 * Bound type: the bound is a data value
	 */
	public static final int MAXMIN = 89;
	
	/**
	 * Stretch algorithms. Their codes are those of Fits2ImageConverter.StretchType.
	 */
	public static final int STRETCH_LINEAR = 44, STRETCH_LOG = 45, STRETCH_LOG_LOG = 46,
			STRETCH_EQUALIZATION = 47, STRETCH_SQUARED = 48, STRETCH_SQRT = 49;
	
	private int lowerType;
	private double lowerValue;
	private int upperType;
	private double upperValue;
	/**
	 * ImageData treats any code that is not one of the STRETCH_ codes as linear.
	 */
	private int stretchAlgorithm;
	
	/**
	 * Creates a display range.
	 * 
	 * @param lowerType Type of the lower bound: PERCENTAGE or MAXMIN
	 * @param lowerValue The lower bound
	 * @param upperType Type of the upper bound: PERCENTAGE or MAXMIN
	 * @param upperValue The upper bound
	 * @param stretchAlgorithm One of the STRETCH_ codes
	 */
	public RangeValues(int lowerType, double lowerValue, int upperType, double upperValue,
	                   int stretchAlgorithm) {
		this.lowerType = lowerType;
		this.lowerValue = lowerValue;
		this.upperType = upperType;
		this.upperValue = upperValue;
		this.stretchAlgorithm = stretchAlgorithm;
	}
	
	/**
	 * @param hist The histogram of the image
	 * @return The data value of the lower bound for that image
	 */
	public double getLowerValue(Histogram hist) {
		// The bound depends on the histogram, so one RangeValues gives different data bounds for
		// different images.
		return toDataValue(lowerType, lowerValue, hist);
	}
	
	/**
	 * @param hist The histogram of the image
	 * @return The data value of the upper bound for that image
	 */
	public double getUpperValue(Histogram hist) {
		return toDataValue(upperType, upperValue, hist);
	}
	
	/**
	 * @return The stretch algorithm, one of the STRETCH_ codes
	 */
	public int getStretchAlgorithm() {
		return stretchAlgorithm;
	}
	
	private static double toDataValue(int type, double value, Histogram hist) {
		// Any type other than PERCENTAGE, not only MAXMIN, is taken as a data value. A percentage
		// on an all-blank image gives NaN.
		return (type == PERCENTAGE ? hist.getPercentValue(value) : value);
	}
}
