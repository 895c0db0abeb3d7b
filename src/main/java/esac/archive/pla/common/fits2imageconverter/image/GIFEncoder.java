package esac.archive.pla.common.fits2imageconverter.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * <h3>GIFEncoder</h3>
 * 
 * <p>Writes an image as a GIF, with the JDK's GIF writer, which keeps fully transparent
 * pixels transparent.</p>
 */
public class GIFEncoder {
	
	private final BufferedImage image;
	
	/**
	 * @param image The image to encode
	 */
	public GIFEncoder(BufferedImage image) {
		this.image = image;
	}
	
	/**
	 * Writes the image as a GIF. The stream is left open.
	 * 
	 * @param out The stream to write to
	 * @throws IOException If the image cannot be written
	 */
	public void write(OutputStream out) throws IOException {
		// The caller owns the stream and must close it. This method only writes the image to it.
		ImageIO.write(image, "gif", out);
	}
}
