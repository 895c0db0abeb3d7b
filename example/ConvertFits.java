import esac.archive.pla.common.fits2imageconverter.Fits2ImageConverter;

/**
 * Example: converts the first image of a FITS file into a picture (png, jpg or gif, by the
 * output's ending), or every image into a zip when the output ends in .zip.
 * 
 * <p>Usage: java -cp "target/classes:target/dependency/*" example/ConvertFits.java INPUT.fits OUTPUT</p>
 */
public class ConvertFits {
	
	/**
	 * @param args The input FITS file and the output path
	 */
	public static void main(String[] args) {
		try {
			Fits2ImageConverter converter = new Fits2ImageConverter();
			// Only an output ending in .zip, in any letter case, runs the all-images job. Any
			// other ending goes to the single-image job, which picks the format from it.
			if (args[1].toLowerCase().endsWith(".zip")) {
				converter.doConvertAllImages(args[0], args[1]);
			} else {
				converter.doConvertSingleImage(args[0], args[1]);
			}
			System.out.println("Wrote " + args[1]);
		} catch (Exception e) {
			// Any failure prints only its message, including a missing argument.
			System.out.println(e.getMessage());
		}
	}
}
