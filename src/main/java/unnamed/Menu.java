package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The overlay menu: a title, an optional wrapped message (alerts, progress and confirmations)
 * and a list of items. An item has an icon (a ChatCanvas.getIconPixels index, -1 for none), a
 * label (null makes a separator), a state (2 is disabled), a text on the right, a value and a
 * URL. ChatCanvas.paint clips to the menu's box, centred in the content area, before paint().
 * Back returns to the back value given to the constructor, which getSelectedValue() returns.
 */
public class Menu {
	private ChatCanvas canvas;
	public int menuState;
	private String title;
	private int backValue;
	private Vector items = new Vector();
	public Vector lines = new Vector();
	/**
	 * selectedIndex stays -1 until an item with a label exists.
	 */
	private int selectedIndex = -1, scrollIndex = 0, visibleRows = 0;
	public int width, height;
	private int rowHeight, titleHeight;

	private static class Item {
		int icon, value;
		String label, right, url;
		byte state;
	}

	public Menu(ChatCanvas canvas, int menuState, String title, int backValue) {
		this.canvas = canvas;
		this.menuState = menuState;
		this.title = title;
		this.backValue = backValue;
		rowHeight = Math.max(ChatCanvas.lineHeight, 12) + 2;
		// The same height as the screen's title strip.
		titleHeight = ChatCanvas.contentTop;
		// 8 pixels narrower than the screen on each side.
		width = ChatCanvas.screenWidth - 16;
		layout();
	}

	public void addItem(int icon, String label, byte state, String right, int value) {
		items.addElement(new Item());
		updateItem(items.size() - 1, icon, label, state, right, value, null);
	}

	public void addRoomItem(int icon, String label, String url, byte state, int value) {
		items.addElement(new Item());
		updateItem(items.size() - 1, icon, label, state, null, value, url);
	}

	public void updateItem(int index, int icon, String label, byte state, String right, int value, String url) {
		Item item = (Item) items.elementAt(index);
		item.icon = icon;
		item.label = label;
		item.state = state;
		item.right = right;
		item.value = value;
		item.url = url;
		// The first labelled item becomes selected; separators never do.
		if (selectedIndex == -1 && label != null)
			selectedIndex = index;
		layout();
	}

	/**
	 * Sets the message shown above the items, wrapped to the menu's width.
	 */
	public void setMessage(String text) {
		// Message lines are drawn at x 4, so 4 pixels are left on each side.
		lines = wrap(text, width - 8);
		layout();
	}

	/**
	 * Breaks text into lines that fit the width in the small font, at a space where one fits and
	 * at every newline.
	 */
	public static Vector wrap(String text, int width) {
		Vector lines = new Vector();
		Font font = ChatCanvas.measureGraphics.getFont();
		int start = 0;
		while (text != null && start < text.length()) {
			int end = start;
			int lastSpace = -1;
			// Grows the line one character at a time while it fits, stopping at a newline.
			while (end < text.length() && text.charAt(end) != '\n'
					&& font.stringWidth(text.substring(start, end + 1)) <= width) {
				if (text.charAt(end) == ' ')
					lastSpace = end;
				end++;
			}
			// Moves the break back to the last space only when the width, not the end of the text
			// or a newline, ended the line. A space at the line's start is not used.
			if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start)
				end = lastSpace;
			// A character wider than the whole width still gets a line of its own, so the loop
			// always advances. At a newline the line may be empty, which gives a blank line.
			if (end == start && end < text.length() && text.charAt(end) != '\n')
				end++;
			lines.addElement(text.substring(start, end));
			// Skips the space or newline the line broke at. Example: "ab cd" with room for 3
			// characters gives "ab" and "cd".
			start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
		}
		return lines;
	}

	private void layout() {
		int available = ChatCanvas.contentHeight - 8;
		int textHeight = lines.size() * ChatCanvas.lineHeight + (lines.size() > 0 ? 4 : 0);
		// At least one row is always shown. Items beyond visibleRows scroll, and the height is
		// capped at the content area.
		visibleRows = Math.max(1, (available - titleHeight - textHeight - 4) / rowHeight);
		height = Math.min(available, titleHeight + textHeight + Math.min(items.size(), visibleRows) * rowHeight + 4);
	}

	public String getLabel(int index) {
		return ((Item) items.elementAt(index)).label;
	}

	public int getValue(int index) {
		return ((Item) items.elementAt(index)).value;
	}

	public String getUrl(int index) {
		return ((Item) items.elementAt(index)).url;
	}

	public boolean isDisabled(int index) {
		// Indexes out of range and separators count as disabled.
		return index < 0 || index >= items.size() || ((Item) items.elementAt(index)).state == 2
				|| ((Item) items.elementAt(index)).label == null;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int getSelectedValue() {
		return backValue;
	}

	public int size() {
		return items.size();
	}

	public void moveUp() {
		move(-1);
	}

	public void moveDown() {
		move(1);
		canvas.repaint();
	}

	/**
	 * Moves the selection to the next item with a label in the given direction, wrapping around
	 * the ends, and scrolls it into view.
	 */
	private void move(int direction) {
		if (selectedIndex < 0)
			return;
		int index = selectedIndex;
		for (int i = 0; i < items.size(); i++) {
			// Adding items.size() lets -1 wrap to the last item. The loop runs at most once round
			// the list, so with one labelled item the selection stays put.
			index = (index + direction + items.size()) % items.size();
			if (getLabel(index) != null)
				break;
		}
		selectedIndex = index;
		if (selectedIndex < scrollIndex)
			scrollIndex = selectedIndex;
		else if (selectedIndex >= scrollIndex + visibleRows)
			scrollIndex = selectedIndex - visibleRows + 1;
	}

	/**
	 * Selects the first item again and scrolls to the top.
	 */
	public void refresh() {
		selectedIndex = -1;
		scrollIndex = 0;
		// Leaves -1 if no item has a label, and move() then does nothing.
		for (int i = 0; i < items.size() && selectedIndex == -1; i++) {
			if (getLabel(i) != null)
				selectedIndex = i;
		}
		layout();
	}

	public void paint(Graphics g) {
		int x = (ChatCanvas.screenWidth - width) / 2;
		int y = (ChatCanvas.contentHeight - height) / 2 + ChatCanvas.contentTop;
		g.setFont(ChatCanvas.smallFont);
		g.setColor(255, 255, 255);
		g.fillRect(x, y, width, height);
		// Draws in menu coordinates from here on; the translate at the end must undo it.
		g.translate(x, y);
		ColorUtil.drawTitle(g, title, titleHeight, false);
		int top = titleHeight + 2;
		g.setColor(0, 0, 0);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 4, top, Graphics.LEFT | Graphics.TOP);
			top += ChatCanvas.lineHeight;
		}
		if (lines.size() > 0)
			top += 4;
		for (int i = scrollIndex; i < items.size() && i < scrollIndex + visibleRows; i++) {
			Item item = (Item) items.elementAt(i);
			if (item.label == null) {
				g.setColor(160, 160, 160);
				g.drawLine(4, top + rowHeight / 2, width - 5, top + rowHeight / 2);
			} else {
				if (i == selectedIndex) {
					g.setColor(142, 179, 231);
					g.fillRect(1, top, width - 2, rowHeight);
				}
				int textX = 4;
				if (item.icon >= 0) {
					ColorUtil.drawIcon(g, item.icon, textX, top + (rowHeight - 12) / 2);
					textX += 15;
				}
				// Space kept for the right-hand text so the label is cut short of it.
				int rightWidth = item.right == null ? 0 : g.getFont().stringWidth(item.right) + 4;
				if (item.state == 2)
					g.setColor(150, 150, 150);
				else
					g.setColor(0, 0, 0);
				g.drawString(ChatCanvas.truncateText(item.label, width - textX - rightWidth - 10, g), textX, top + 1,
						Graphics.LEFT | Graphics.TOP);
				if (item.right != null)
					g.drawString(item.right, width - 8, top + 1, Graphics.RIGHT | Graphics.TOP);
			}
			top += rowHeight;
		}
		if (scrollIndex > 0)
			ChatCanvas.drawArrowTopLeft(g, width - 6, titleHeight + 2);
		if (scrollIndex + visibleRows < items.size())
			ChatCanvas.drawArrowBottomLeft(g, width - 6, height - 2);
		g.setColor(51, 85, 153);
		g.drawRect(0, 0, width - 1, height - 1);
		g.translate(-x, -y);
	}
}
