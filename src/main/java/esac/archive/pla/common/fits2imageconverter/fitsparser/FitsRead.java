package esac.archive.pla.common.fits2imageconverter.fitsparser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.ImageHDU;
import nom.tam.util.ArrayFuncs;

/**
 * <h3>FitsRead</h3>
 * 
 * <p>One two-dimensional image (plane) of a FITS file, with its physical pixel values.</p>
 */
public class FitsRead {
	
	private final ImageHeader imageHeader;
	
	/**
	 * Physical values, row after row: pixel (x, y) is at y * naxis1 + x. NaN is a blank pixel.
	 */
	private final double[] data;
	
	private final Histogram histogram;
	
	private FitsRead(ImageHeader imageHeader, double[] data) {
		this.imageHeader = imageHeader;
		this.data = data;
		// The histogram sorts the values once, when the plane is made.
		this.histogram = new Histogram(data);
	}
	
	/**
	 * Reads every HDU of a FITS file and closes it.
	 * 
	 * @param fits The FITS file
	 * @return One list per HDU, in order: the planes of an image HDU with two or more axes, in
	 *         plane order, and an empty list for any other HDU
	 * @throws FitsException If the file is not valid FITS
	 * @throws IOException If the file cannot be read
	 */
	public static List<List<FitsRead>> createFitsReadList(Fits fits) throws FitsException, IOException {
		List<List<FitsRead>> list = new ArrayList<>();
		try {
			for (BasicHDU<?> hdu : fits.read()) {
				List<FitsRead> planes = new ArrayList<>();
				// Only image HDUs with two or more axes yield planes. Every other HDU still adds
				// an empty list, so list indexes match HDU numbers.
				if (hdu instanceof ImageHDU && hdu.getHeader().getIntValue("NAXIS") >= 2) {
					ImageHeader header = new ImageHeader(hdu.getHeader());
					// The library applies BZERO, BSCALE and BLANK (as NaN) when converting to double.
					double[] values = (double[]) ArrayFuncs.flatten(
							((ImageHDU) hdu).getData().convertTo(double.class).getData());
					// A cube is cut into slices of naxis1 * naxis2 values. For example, a 2x2
					// image with NAXIS3 = 2 flattens to 8 values and gives two planes of 4.
					int planeSize = header.naxis1 * header.naxis2;
					for (int start = 0; start < values.length; start += planeSize) {
						planes.add(new FitsRead(header, Arrays.copyOfRange(values, start, start + planeSize)));
					}
				}
				list.add(planes);
			}
		} finally {
			// Closing in finally releases the file even when reading fails halfway.
			fits.close();
		}
		return list;
	}
	
	/**
	 * @return The histogram of the non-blank values of the image
	 */
	public Histogram getHistogram() {
		return histogram;
	}
	
	/**
	 * @return The header with the size of the image
	 */
	public ImageHeader getImageHeader() {
		return imageHeader;
	}
	
	/**
	 * @return The physical values, row after row: pixel (x, y) is at y * naxis1 + x; NaN is blank
	 */
	public double[] getData() {
		return data;
	}
}
