package esac.archive.pla.common.fits2imageconverter.image;

/**
 * <h3>ColorTable</h3>
 * 
 * <p>The colour maps an image can be drawn with, each of 256 colours from the low end of the
 * display range to the high end.</p>
 */
public class ColorTable {
	
	/**
	 * Colour maps: RAINBOW runs from blue through cyan, green and yellow to red
	 */
	public enum ColorMap {
		RAINBOW(0);
		
		private int code;
		ColorMap(int c) {
			code = c;
		}
		/**
		 * @return The code ImageData takes as colour table id
		 */
		public int getCode() {
			return code;
		}
	};
	
	/**
	 * Returns the 256 opaque ARGB colours of a colour map, low end first.
	 * 
	 * @param colorTableId The code of the colour map
	 * @return The colours
	 */
	public static int[] getColors(int colorTableId) {
		// Only the RAINBOW code is accepted. Any other code throws.
		if (colorTableId != ColorMap.RAINBOW.getCode()) {
			throw new IllegalArgumentException("Unknown color table: " + colorTableId);
		}
		int[] colors = new int[256];
		for (int i = 0; i < colors.length; i++) {
			// Four equal steps: blue to cyan, cyan to green, green to yellow, yellow to red.
			double step = i * 4.0 / 255;
			double red = clamp(step - 2);
			double green = clamp(step) - clamp(step - 3);
			double blue = 1 - clamp(step - 1);
			// Alpha 0xFF makes every map colour opaque, so only pixels never set stay transparent.
			colors[i] = 0xFF000000 | channel(red) << 16 | channel(green) << 8 | channel(blue);
		}
		return colors;
	}
	
	private static double clamp(double value) {
		return Math.max(0, Math.min(1, value));
	}
	
	private static int channel(double value) {
		return (int) Math.round(value * 255);
	}
}
