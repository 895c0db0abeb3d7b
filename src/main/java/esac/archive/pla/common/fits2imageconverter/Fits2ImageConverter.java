package esac.archive.pla.common.fits2imageconverter;

import esac.archive.pla.common.fits2imageconverter.fitsparser.FitsRead;
import esac.archive.pla.common.fits2imageconverter.fitsparser.Histogram;
import esac.archive.pla.common.fits2imageconverter.fitsparser.ImageHeader;
import esac.archive.pla.common.fits2imageconverter.fitsparser.RangeValues;
import esac.archive.pla.common.fits2imageconverter.image.ColorTable;
import esac.archive.pla.common.fits2imageconverter.image.GIFEncoder;
import esac.archive.pla.common.fits2imageconverter.image.ImageData;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import nom.tam.fits.Fits;

/**
 * 
 * <h3>Fits2ImageConverter</h3>
 * 
 * <p>This class provides the functions to extract one or all images from a Fits
 * 
 * <h3>Description</h3>
 * 
 * <p>Controller class of the fits2image converter</p>
 */
public class Fits2ImageConverter {
	
	/**
	 * Type of stretch which can be applied to the image: linear (LINEAR),
	 *  logarithmic (LOG, LOG_LOG), equalization (EQUALIZATION), squared (SQUARED)
	 * and square root (SQRT)
	 */
	public enum StretchType {
		/**
		 * These codes are passed unchanged to RangeValues as the stretch algorithm, so they must
		 * keep these exact values.
		 */
		LINEAR(44), LOG(45), LOG_LOG(46), EQUALIZATION(47), SQUARED(48), SQRT(49);
		
		private int code;
		StretchType(int c) {
			code = c;
		}
		public int getCode() {
			return code;
		}
	};
	
	/**
	 * Type of range for image pixel values
	 */
	public enum StretchRange {
		/**
		 * These codes are passed to RangeValues as the type of both range bounds.
		 */
		PERCENTAGE(88), MAXMIN(89);
		
		private int code;
		StretchRange(int c) {
			code = c;
		}
		public int getCode() {
			return code;
		}
	};
	
	/**
	 * Default Image zoom level
	 */
	public static final Float DEF_ZOOM_LEVEL = 1f;
	
	/**
	 * Default Image Color Map
	 */
	public static final ColorTable.ColorMap DEF_COLOR = ColorTable.ColorMap.RAINBOW;
	
	/**
	 * Default Image stretch type
	 */
	public static final StretchType DEF_STRECH_TYPE = StretchType.LOG;
	
	/**
	 * Default Image stretch range type
	 */
	public static final StretchRange DEF_STRECH_RANGE = StretchRange.PERCENTAGE;

	/**
	 * Default Image output type
	 */
	public static final String DEF_IMG_TYPE = "png";
	
	/**
	 * Image color
	 */
	private  ColorTable.ColorMap colorMap;
	
	/**
	 * Image stretch type
	 */
	private StretchType stretch_type;
	
	/**
	 * Image stretch range
	 */
	private StretchRange stretch_range;
	
	public Fits2ImageConverter() {
		this(DEF_COLOR, DEF_STRECH_TYPE, DEF_STRECH_RANGE);
	}
	
	public Fits2ImageConverter(final ColorTable.ColorMap colorMap,
	                           final StretchType stretchType,
	                           final StretchRange stretchRange) {
		
		// A null argument falls back to the matching default, so the fields are never null.
		this.colorMap       = (colorMap == null ? DEF_COLOR : colorMap);
		this.stretch_type   = (stretchType == null ? DEF_STRECH_TYPE : stretchType);
		this.stretch_range  = (stretchRange == null ? DEF_STRECH_RANGE : stretchRange);
		
	}
	
	/**
	 * Extracts the image from the extension fitsExtension of the Fits file inputFitsPath
	 * and saves it to the file outputImagePath.
	 * 
	 * @param inputFitsPath The fits file to extract the image
	 * @param outputImagePath The path of the file where the extracted image is to be saved.
	 * @param fitsExtension The extension number of the fits file from where the image is to be extracted.
	 * @param zoom_level The zoom level of the resulting image
	 * 
	 * @throws Exception Errors describing the problem
	 */
	public void doConvertSingleImage(String inputFitsPath, String outputImagePath,
	                                 Integer fitsExtension, Float zoom_level) throws Exception {
		
		// A path with no parent directory is refused because saveImage calls getParentFile() on
		// it.
		if (outputImagePath == null || outputImagePath.trim().length() == 0 || 
				new File(outputImagePath).getParent() == null) {
			throw new IllegalArgumentException("Invalid output image path: " + outputImagePath);
		}
		
		List<List<FitsRead>> fitsList = getFitsImagesList(inputFitsPath);
		
		if (fitsExtension == null) {
			fitsExtension = 0;
		}
		
		// fitsExtension indexes the per-extension list, so 0 is the first extension. A negative
		// value is not rejected here.
		if (fitsExtension >= fitsList.size()) {
			throw new IllegalArgumentException("The requested extension " + fitsExtension +
					" does not exist. The original fits file only has " + fitsList.size());
		}
		
		// An extension that exists but yields no images (for example a table) is rejected rather
		// than producing an empty picture.
		if (fitsList.get(fitsExtension) == null || fitsList.get(fitsExtension).isEmpty()) {
			throw new IllegalArgumentException("The requested extension " + fitsExtension +
			                                   " is not an image");
		}
		
		// Only the first image of the requested extension is converted, even if the extension
		// holds several.
		ImageData imageData = createImageData(fitsList.get(fitsExtension).get(0));
		
		// A null zoom means 1, i.e. the original size.
		saveImage(outputImagePath, imageData, (zoom_level == null ? DEF_ZOOM_LEVEL : zoom_level));
	}
	
	/**
	 * Extracts the image from the Fits file with name inputFitsPath and saves it to the 
	 * file outputImagePath.
	 * 
	 * @param inputFitsPath The fits files to extract the images
	 * @param outputImagePath The path of the file where the extracted img files are to be saved.
	 * 
	 * @throws Exception Errors describing the problem
	 */
	public void doConvertSingleImage(String inputFitsPath, String outputImagePath) throws Exception {
		
		// This always converts extension 0 at zoom 1.
		doConvertSingleImage(inputFitsPath, outputImagePath, 0, DEF_ZOOM_LEVEL);
	}
	
	
	public void doConvertAllImages(String inputFitsPath, String outputImagePath,
	                               String imageType, Float zoom_level) throws Exception {		
		
		if (outputImagePath == null || outputImagePath.trim().length() == 0 || 
				new File(outputImagePath).getParent() == null) {
			throw new IllegalArgumentException("Invalid output image path: " + outputImagePath);
		}
		
		// If the path has no dot, lastIndexOf returns -1 and the whole path is compared with
		// "zip".
		String extensionFile = outputImagePath.substring(outputImagePath.lastIndexOf(".") + 1);
		if (!extensionFile.equalsIgnoreCase("zip")) {
			throw new IllegalArgumentException("Invalid output image path. It must be a zip file.");
		}
		
		List<List<FitsRead>> fitsList = getFitsImagesList(inputFitsPath);
	
		List<FitsRead> imageList = new ArrayList<>();
	
		// Images from every extension are flattened into one list, so the index in the file name
		// counts images, not FITS extensions.
		for (List<FitsRead> imagesPerExtension : fitsList) {
			if(imagesPerExtension != null && !imagesPerExtension.isEmpty()) {
				imageList.addAll(imagesPerExtension);
			}
		}
		
		String extensionSuffix = "EXT";
		
		// The marker is put where the zip's extension begins, and only it takes the index, so "EXT"
		// in a folder or file name is kept. A single image has no marker.
		int markerIndex = outputImagePath.lastIndexOf(".");
		
		// An image path pattern is built with the "EXT" marker, which is later replaced by a
		// running index. With out/a.zip, three images and png, the pattern is out/aEXT.png and the
		// files are out/a0.png, out/a1.png and out/a2.png. A single image gets no marker and is
		// written as out/a.png.
		String imagePathPattern = outputImagePath.substring(0, markerIndex)
		                         + (imageList.size() == 1 ? "" : extensionSuffix) + "." + imageType;
		
		int imageIndex = 0;
				
		List<File> images = new ArrayList<>();
		
		for (FitsRead imageFits : imageList) {
			
			ImageData imageData = createImageData(imageFits);
			
			String imagePath = imageList.size() == 1 ? imagePathPattern
					: imagePathPattern.substring(0, markerIndex) + imageIndex++
					+ imagePathPattern.substring(markerIndex + extensionSuffix.length());
			
			saveImage(imagePath, imageData, (zoom_level == null ? DEF_ZOOM_LEVEL : zoom_level));
			
			images.add(new File(imagePath));
		}

		
		// create zip
		zipFiles(images, new File(outputImagePath));
		
		
	}
	
	/**
	 * Compresses a list of files (files) in a zip file (zipFile).
	 * <p> The files included in the list are removed.
	 * 
	 * @param files The list of files to be added to the zip
	 * @param zipFile The path to the output zip file.
	 * 
	 * @throws Exception Errors describing the problem
	 */
	private void zipFiles(List<File> files, File zipFile) throws Exception {

		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipFile)));
		BufferedInputStream in = null;
		
		final int bufferSize = 1024*1024;
		byte[] data = new byte[bufferSize];

		
		for (File fileItem : files) {
			
			in = new BufferedInputStream(new FileInputStream(fileItem), bufferSize);
			// Entries use only the file name, so the zip has a flat structure with no directory
			// paths.
			out.putNextEntry(new ZipEntry(fileItem.getName()));
			int count;

			// Files are copied in 1 MB chunks. read returns -1 only at end of file.
			while ((count = in.read(data, 0, bufferSize)) != -1) {
				out.write(data, 0, count);
			}
			out.closeEntry();
			in.close();
		}

		out.flush();
		out.close();
		
		// remove the single images converted
		for (File fileItem : files) {
			// The single images are deleted only after the zip stream is closed, so every entry
			// has been fully copied first.
			fileItem.delete();
		}
	}
	
	/**
	 * Extracts all the images from the Fits file inputFitsPath and saves them to the 
	 * zip file outputImagePath.
	 * 
	 * @param inputFitsPath The fits files to extract the images
	 * @param outputImagePath The path of the file where the extracted img files are to be saved.
	 * 
	 * @throws Exception Errors describing the problem
	 */
	public void doConvertAllImages(String inputFitsPath, String outputImagePath) throws Exception {
		
		// create the image file
		doConvertAllImages(inputFitsPath, outputImagePath, DEF_IMG_TYPE, 
				DEF_ZOOM_LEVEL);
	}
	
	/**
	 * Reads the file inputFitsPath and retrieves a list of its images.
	 * 
	 * @param inputFitsPath The path of the Fits file
	 * @return A list of Fits with its images
	 * 
	 * @throws Exception If the fits file cannot be read
	 * @throws IllegalArgumentException If the fits is empty or does not contain images
	 */
	private List<List<FitsRead>> getFitsImagesList(String inputFitsPath) throws Exception {
				
		if (inputFitsPath == null || ! new File(inputFitsPath).exists()) {
			throw new IllegalArgumentException("Input fits file, " + inputFitsPath
					+ ", does not exist");
		}
		
		// get all images from fits
		final List<List<FitsRead>> listFits = FitsRead.
				 createFitsReadList(new Fits(inputFitsPath));
		
		// An empty list and a list whose entries are all empty are reported with different
		// messages. Callers get the list only if at least one extension has an image.
		if (listFits == null || listFits.isEmpty()) {
			throw new IllegalArgumentException("Input file " + inputFitsPath + " is empty");
		}
		
		boolean containImgs = false;
		for (List<FitsRead> fitsPerExtension : listFits) {
			if(fitsPerExtension != null && !fitsPerExtension.isEmpty()) {
				containImgs = true;
				break;
			}
		}
		
		if (!containImgs) {
			throw new IllegalArgumentException("Input file " + inputFitsPath 
					+ " does not contain images");
		}
		
		return listFits;
	}
	
	/**
	 * Creates a new image object from the FitsRead
	 * 
	 * @param fits The fits object with the image
	 * @return The image object
	 */
	private ImageData createImageData(FitsRead fits) throws Exception {
		
		// get Image histogram
		Histogram hist = fits.getHistogram();
	
		RangeValues rangeValues;
		if (stretch_range.equals(StretchRange.PERCENTAGE)) {
			// Both bounds are percentiles, so the 1%..99% cut drops the extreme pixel values before
			// stretching.
			rangeValues = new RangeValues(RangeValues.PERCENTAGE, 1.0, RangeValues.PERCENTAGE, 99.0,
			stretch_type.getCode());
		} else {
			// The bounds are the histogram's raw data minimum and maximum, so no pixels are cut.
			rangeValues = new RangeValues(RangeValues.MAXMIN, hist.getDNMin(), RangeValues.MAXMIN, hist.getDNMax(), 
			stretch_type.getCode());
		}
		
		// Find image height an width
		ImageHeader hdr = fits.getImageHeader();
		
		int width = hdr.naxis1;
		int height = hdr.naxis2;
	
		return new ImageData(fits,colorMap.getCode(), rangeValues, width, height);
	}
	
	/**
	 * Saves an image to a file
	 * 
	 * @param outputFilePath The file to save the image
	 * @param imageData Image data of the image to save
	 * @param zoom_level The zoom level of the resulting image
	 * 
	 * @throws Exception Errors describing the problem
	 */
	private void saveImage(String outputFilePath, ImageData imageData,
	                       Float zoom_level) throws Exception {
		
		// Creating the output folder
		File outputFile = new File(outputFilePath);
		
		if (!outputFile.getParentFile().exists()) {
			outputFile.getParentFile().mkdirs();
		}
		
		final String extension = outputFile.getAbsolutePath().substring(
						outputFile.getAbsolutePath().lastIndexOf(".") + 1);
		
		// The zoomed size is truncated toward zero. For example, a width of 101 at zoom 1.5 gives
		// 151, and a very small zoom can give 0.
		final int width = (int) (imageData.getWidth()*zoom_level);
		final int height = (int) (imageData.getHeight()*zoom_level);
		
		// jpg output is drawn into an indexed byte image, while every other type uses ARGB so
		// transparency is kept.
		BufferedImage image = new BufferedImage(width, height, (extension.toLowerCase()
		        .equals("jpg") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_ARGB));
		
		Graphics2D g2 = image.createGraphics();
		// Nearest-neighbour interpolation keeps each data pixel as a solid block when zoomed,
		// instead of blending neighbouring values.
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.setClip(0, 0, width, height);
			
		setZoomTo(g2, imageData, zoom_level);
	
		g2.drawImage(imageData.getImage(), imageData.getX(), imageData.getY(), null);
		
		// The output file is created only once the image is drawn, so a zoom that leaves no pixel
		// creates none. It is created before the extension is checked, so an unsupported type
		// still leaves a file behind until saveImageToFile removes it.
		BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(outputFile), 4096);
		
		// The stream is closed even when encoding fails.
		try {
			saveImageToFile(image, stream, extension, outputFile);
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Applies the zoom level to the image image.
	 * 
	 * @param g2 The graphic
	 * @param image The image to be render to
	 * @param zoom_level The zoom level to render at: 100% 1, 200% 2, etc.
	 */
	private void setZoomTo(Graphics2D g2, ImageData image, Float zoom_level) {
		
		int minXscale = 0;
		
		// This must use the same height-times-zoom product as saveImage, or the flipped image
		// would be shifted against the clip rectangle.
		int maxYscale = (int) (Math.abs(image.getHeight())*zoom_level);
		
		double scaleX = 1.0f*zoom_level;
		// The negative Y scale flips the image vertically, so FITS row 0 is drawn at the bottom of
		// the output rather than the top.
		double scaleY = -1.0f*zoom_level;
		
		// The Y translation moves the flipped image back into the visible area. For example,
		// height 100 at zoom 2 gives maxYscale 200, so source y=0 lands at 200 and y=100 at 0.
		g2.setTransform(new AffineTransform(scaleX, 0, 0, scaleY, minXscale, maxYscale));
	}
	
	/**
	 * Saves the image to file
	 * 
	 * @param image The buffered image to be saved
	 * @param out The output file stream
	 * @param extension The type of image
	 * @param outputFile The image output file
	 * @throws Exception Errors describing the problem
	 */
	private void saveImageToFile(BufferedImage image, OutputStream out, 
			String extension, File outputFile) throws Exception {
		
		if (extension.toLowerCase().equals("png") || extension.toLowerCase().equals("jpg")) {
			// ImageIO is given the upper-case format name ("PNG" or "JPG").
			// ImageIO leaves the stream it is given open; closing it removes its cache. The file
			// stream stays open for saveImage to close.
			ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
			try {
				ImageIO.write(image, extension.toUpperCase(), imageOut);
			} finally {
				imageOut.close();
			}
		} else if (extension.toLowerCase().equals("gif")) {
			GIFEncoder encoder = new GIFEncoder(image);
	        encoder.write(out);
		} else {
			// This deletes the empty file created when the stream was opened, so an unsupported
			// type leaves no output.
			if (outputFile.exists()) {
				outputFile.delete();
			}
			throw new IllegalArgumentException("Unsupported type file: " + extension 
					+ "; possible types: gif, jpg, and png");
		}

	}
}
