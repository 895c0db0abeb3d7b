package esac.archive.pla.common.fits2imageconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import esac.archive.pla.common.fits2imageconverter.Fits2ImageConverter.StretchRange;
import esac.archive.pla.common.fits2imageconverter.Fits2ImageConverter.StretchType;
import esac.archive.pla.common.fits2imageconverter.fitsparser.FitsRead;
import esac.archive.pla.common.fits2imageconverter.image.ColorTable;
import esac.archive.pla.common.fits2imageconverter.image.ColorTable.ColorMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.NullDataHDU;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the converter's jobs on small FITS files written into a temporary folder.
 */
public class Fits2ImageConverterTest {
	
	/** Folder for the test's FITS files and pictures. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Pixels are read back by matching them to this map. The tests that pass a null map rely on
	 * the converter drawing with it too.
	 */
	private final int[] colors = ColorTable.getColors(ColorMap.RAINBOW.getCode());
	
	/**
	 * Writes a FITS file with one HDU per item: an HDU, or the data array of an image or table.
	 */
	private String writeFits(String name, Object... hdus) throws Exception {
		File file = new File(folder.getRoot(), name);
		Fits fits = new Fits();
		for (Object hdu : hdus) {
			// A BasicHDU is added as given. Any other object is wrapped with Fits.makeHDU.
			fits.addHDU(hdu instanceof BasicHDU ? (BasicHDU<?>) hdu : Fits.makeHDU(hdu));
		}
		fits.write(file);
		fits.close();
		return file.getPath();
	}
	
	private String output(String name) {
		return new File(folder.getRoot(), name).getPath();
	}
	
	/** The colour-map index of a picture pixel, -1 for a colour not in the map. */
	private int level(BufferedImage picture, int x, int y) {
		int rgb = picture.getRGB(x, y);
		for (int i = 0; i < colors.length; i++) {
			// This needs an exact ARGB match. Lossy jpg colours would give -1, which is why jpg
			// pixels are not checked.
			if (colors[i] == rgb) {
				return i;
			}
		}
		return -1;
	}
	
	/** The levels of the given pixels of a one-row image converted at zoom 1. */
	private int[] levels(Fits2ImageConverter converter, String input, int... xs) throws Exception {
		// HDU 0 at zoom 1 keeps one picture pixel per FITS pixel, so x is the FITS column.
		converter.doConvertSingleImage(input, output("levels.png"), 0, 1f);
		BufferedImage picture = ImageIO.read(new File(output("levels.png")));
		int[] levels = new int[xs.length];
		for (int i = 0; i < xs.length; i++) {
			levels[i] = level(picture, xs[i], 0);
		}
		return levels;
	}
	
	/** One image as png, gif and jpg, zoomed, with row 0 at the bottom. */
	@Test
	public void convertsSingleImageFlippedZoomedInEachType() throws Exception {
		float[][] image = {{0, 1}, {2, Float.NaN}, {4, 5}};
		// The default converter takes the first HDU, this 1x1 image, so first.png is 1 pixel wide.
		String input = writeFits("single.fits", new float[][] {{9}}, image);
		Fits2ImageConverter converter = new Fits2ImageConverter(ColorMap.RAINBOW, StretchType.LINEAR,
				StretchRange.MAXMIN);
		for (String type : new String[] {"png", "gif", "jpg"}) {
			// HDU 1 at zoom 2 turns the 2x3 image into 4x6. The sub folder is not made here, so
			// the converter must create it.
			converter.doConvertSingleImage(input, output("sub/single." + type), 1, 2f);
			BufferedImage picture = ImageIO.read(new File(output("sub/single." + type)));
			assertEquals(4, picture.getWidth());
			assertEquals(6, picture.getHeight());
			if (!type.equals("jpg")) {
				// FITS row 0 is the bottom row; value 2 of 0..5 is level 0.4 * 255.
				assertEquals(0, level(picture, 1, 5));
				assertEquals(102, level(picture, 0, 2));
				assertEquals(255, level(picture, 3, 0));
				// The blank pixel is transparent.
				assertEquals(0, picture.getRGB(3, 3) >>> 24);
			}
		}
		
		new Fits2ImageConverter().doConvertSingleImage(input, output("first.png"));
		assertEquals(1, ImageIO.read(new File(output("first.png"))).getWidth());
	}
	
	/** Every plane of every HDU into one zip, named as the converter says. */
	@Test
	public void convertsAllImagesIntoZip() throws Exception {
		String input = writeFits("all.fits", new NullDataHDU(), new short[][] {{1, 2}},
				new short[][][] {{{1}, {2}}, {{3}, {4}}, {{5}, {6}}});
		new Fits2ImageConverter().doConvertAllImages(input, output("all.zip"), "gif", 3f);
		
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(output("all.zip"))) {
			zip.stream().forEach(entry -> names.add(entry.getName()));
			assertEquals(3, ImageIO.read(zip.getInputStream(zip.getEntry("all3.gif"))).getWidth());
		}
		assertEquals(List.of("all0.gif", "all1.gif", "all2.gif", "all3.gif"), names);
		// The pictures go only into the zip, never next to it.
		assertFalse(new File(output("all0.gif")).exists());
		
		// A single image keeps the zip's name.
		input = writeFits("one.fits", (Object) new float[][] {{1, 2}});
		new Fits2ImageConverter().doConvertAllImages(input, output("one.zip"));
		try (ZipFile zip = new ZipFile(output("one.zip"))) {
			assertEquals("one.png", Collections.list(zip.entries()).get(0).getName());
		}
	}
	
	/** The six stretches. */
	@Test
	public void eachStretchMapsValuesAsDescribed() throws Exception {
		// Values 0, 1, 4, ..., 100: value 25 is a quarter of the range and half of the pixels.
		double[][] squares = new double[1][11];
		for (int i = 0; i < 11; i++) {
			squares[0][i] = i * i;
		}
		String input = writeFits("squares.fits", (Object) squares);
		StretchType[] types = {StretchType.LINEAR, StretchType.SQUARED, StretchType.SQRT,
				StretchType.LOG, StretchType.LOG_LOG, StretchType.EQUALIZATION};
		// At value 25: linear 0.25 → 64, squared 0.0625 → 16, sqrt and equalization 0.5 → 128, log
		// ≈ 0.80 → 204, log-log ≈ 0.97 → 247.
		int[] expected = {64, 16, 128, 204, 247, 128};
		for (int i = 0; i < types.length; i++) {
			Fits2ImageConverter converter = new Fits2ImageConverter(null, types[i], StretchRange.MAXMIN);
			assertArrayEquals(types[i].name(), new int[] {0, expected[i], 255},
					levels(converter, input, 0, 5, 10));
		}
	}
	
	/** The two ranges and the defaults. */
	@Test
	public void percentageRangeCutsOutliersAndMaxMinKeepsThem() throws Exception {
		// Values 0..99 and one outlier: the 1%..99% range is 1..99.
		float[][] ramp = new float[1][101];
		for (int i = 0; i < 100; i++) {
			ramp[0][i] = i;
		}
		ramp[0][100] = 10000;
		String input = writeFits("ramp.fits", (Object) ramp);
		
		// Value 50 in 1..99 is 49 / 98 = 0.5, giving 128. Value 0 and the outlier are clipped to
		// the ends.
		assertArrayEquals(new int[] {0, 0, 128, 255}, levels(new Fits2ImageConverter(null,
				StretchType.LINEAR, StretchRange.PERCENTAGE), input, 0, 1, 50, 100));
		// Over 0..10000, value 50 is 0.005 * 255 ≈ 1.
		assertArrayEquals(new int[] {0, 0, 1, 255}, levels(new Fits2ImageConverter(null,
				StretchType.LINEAR, StretchRange.MAXMIN), input, 0, 1, 50, 100));
		// Nulls take the defaults: the LOG stretch over the percentage range.
		assertArrayEquals(new int[] {0, 0, 229, 255}, levels(new Fits2ImageConverter(null, null, null),
				input, 0, 1, 50, 100));
	}
	
	/** An image with one value has no range to stretch. */
	@Test
	public void flatImageTakesLowEndColour() throws Exception {
		String input = writeFits("flat.fits", (Object) new int[][] {{7, 7}});
		assertArrayEquals(new int[] {0, 0}, levels(new Fits2ImageConverter(), input, 0, 1));
	}
	
	/** Cube planes, BSCALE, BZERO and blank pixels. */
	@Test
	public void readsPhysicalValuesOfEachPlane() throws Exception {
		// Raw -99 matches BLANK and reads as NaN. Every other value becomes 2 * raw + 10, so 1
		// becomes 12 and 8 becomes 26.
		BasicHDU<?> cube = Fits.makeHDU(new short[][][] {{{1, 2}, {3, -99}}, {{5, 6}, {7, 8}}});
		cube.addValue("BSCALE", 2.0, "");
		cube.addValue("BZERO", 10.0, "");
		cube.addValue("BLANK", -99, "");
		String input = writeFits("cube.fits", new NullDataHDU(), cube,
				new float[][] {{Float.NaN, 1}}, new Object[] {new int[] {1, 2}});
		
		List<List<FitsRead>> list = FitsRead.createFitsReadList(new Fits(input));
		assertEquals(4, list.size());
		assertEquals(0, list.get(0).size());
		assertEquals(2, list.get(1).size());
		assertEquals(0, list.get(3).size());
		assertArrayEquals(new double[] {12, 14, 16, Double.NaN}, list.get(1).get(0).getData(), 0);
		assertArrayEquals(new double[] {20, 22, 24, 26}, list.get(1).get(1).getData(), 0);
		// Blank pixels are left out of the histogram.
		assertEquals(16, list.get(1).get(0).getHistogram().getDNMax(), 0);
		assertEquals(1, list.get(2).get(0).getHistogram().getDNMin(), 0);
	}
	
	/** The mistakes the converter checks for. */
	@Test
	public void refusesWhatTheConverterChecks() throws Exception {
		String input = writeFits("table.fits", new float[][] {{1}}, new Object[] {new int[] {1}});
		String noImages = writeFits("noimages.fits", new NullDataHDU());
		Fits2ImageConverter converter = new Fits2ImageConverter();
		
		assertRefused("Invalid output image path: a.png", () -> converter.doConvertSingleImage(input, "a.png"));
		assertRefused("does not exist", () -> converter.doConvertSingleImage(output("none.fits"), output("a.png")));
		// HDUs count from 0 and this file has HDUs 0 and 1. So 2 is out of range, and 1 is the
		// table.
		assertRefused("The requested extension 2 does not exist",
				() -> converter.doConvertSingleImage(input, output("a.png"), 2, 1f));
		assertRefused("The requested extension 1 is not an image",
				() -> converter.doConvertSingleImage(input, output("a.png"), 1, 1f));
		assertRefused("does not contain images", () -> converter.doConvertSingleImage(noImages, output("a.png")));
		assertRefused("It must be a zip file", () -> converter.doConvertAllImages(input, output("a.png")));
		assertRefused("Unsupported type file: bmp", () -> converter.doConvertSingleImage(input, output("a.bmp")));
		// A refused type leaves no file behind.
		assertFalse(new File(output("a.bmp")).exists());
	}
	
	private static void assertRefused(String message, org.junit.function.ThrowingRunnable job) {
		// The message is matched as a substring, so the converter's messages may carry more text,
		// such as the path.
		String thrown = assertThrows(IllegalArgumentException.class, job).getMessage();
		assertTrue(thrown, thrown.contains(message));
	}
}
