package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the forms, menus and tabs.
 */
public class ColorUtil {
	/**
	 * Draws the title strip, a blue gradient of the given height with the title in white. When
	 * busy is true the busy indicator (a small square) is drawn at the right end.
	 */
	public static void drawTitle(Graphics g, String title, int height, boolean busy) {
		int width = ChatCanvas.screenWidth;
		for (int y = 0; y < height; y++) {
			// The top row gets the first colour and the bottom row (height - 1) the second
			// exactly.
			int[] c = GradientUtil.gradientColor(90, 130, 200, 40, 70, 140, y, 0, height - 1);
			g.setColor(c[0], c[1], c[2]);
			g.drawLine(0, y, width, y);
		}
		g.setColor(255, 255, 255);
		if (title != null)
			g.drawString(ChatCanvas.truncateText(title, width - 16, g), 3, (height - ChatCanvas.getFontLineHeight(g)) / 2,
					Graphics.LEFT | Graphics.TOP);
		if (busy)
			g.fillRect(width - 9, height / 2 - 3, 6, 6);
	}

	/**
	 * Draws a box outline; x2 and y2 are the right and bottom coordinates.
	 */
	public static void drawBorder(Graphics g, int x1, int x2, int y1, int y2) {
		g.setColor(51, 85, 153);
		// drawRect draws width + 1 pixels, so the outline covers x1 to x2 inclusive.
		g.drawRect(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Draws the focus frame around a box, one pixel outside its border.
	 */
	public static void drawFrame(Graphics g, int x1, int x2, int y1, int y2) {
		g.setColor(255, 153, 0);
		// Grows by 2 so that one pixel is added on each side.
		g.drawRect(x1 - 1, y1 - 1, x2 - x1 + 2, y2 - y1 + 2);
	}

	/**
	 * Draws one 12x12 icon of the sheet (ChatCanvas.getIconPixels) with its top left at x, y.
	 */
	public static void drawIcon(Graphics g, int icon, int x, int y) {
		// Each icon is built once and kept for the life of the class. getIconPixels must give 12 x
		// 12 = 144 ARGB values, and alpha is honoured.
		Image image = (Image) icons.get(new Integer(icon));
		if (image == null) {
			image = Image.createRGBImage(ChatCanvas.getIconPixels(icon), 12, 12, true);
			icons.put(new Integer(icon), image);
		}
		g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
	}

	private static java.util.Hashtable icons = new java.util.Hashtable();
}
