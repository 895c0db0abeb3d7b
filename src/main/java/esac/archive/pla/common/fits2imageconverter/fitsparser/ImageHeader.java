package esac.archive.pla.common.fits2imageconverter.fitsparser;

import nom.tam.fits.Header;

/**
 * <h3>ImageHeader</h3>
 * 
 * <p>The size of the images of one FITS HDU, as its header gives it.</p>
 */
public class ImageHeader {
	
	/**
	 * Image width: the length of the first axis (NAXIS1)
	 */
	public int naxis1;
	
	/**
	 * Image height: the length of the second axis (NAXIS2)
	 */
	public int naxis2;
	
	/**
	 * Reads the image size from the header of an image HDU.
	 * 
	 * @param header The header of the HDU
	 */
	public ImageHeader(Header header) {
		// Only the first two axes are read. The planes of a cube all share this size.
		naxis1 = header.getIntValue("NAXIS1");
		naxis2 = header.getIntValue("NAXIS2");
	}
}
