package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The emoticon panel (screen 7) and the emoticons in messages. The server sends the emoticons'
 * texts (emoticonTexts) and the names of their pictures (emoticonNames) at login; a picture is asked
 * for by name through ChatCanvas.requestEmoticonImage, one at a time, and kept until "Bersihkan
 * Cache". An emoticon without a picture is drawn as its text.
 */
public class ChatPanel {
	/**
	 * Parallel lists: index i of emoticonTexts goes with index i of emoticonNames.
	 */
	public static Vector emoticonTexts = new Vector(), emoticonNames = new Vector();
	private static Hashtable images = new Hashtable();
	/**
	 * Names whose data could not be decoded. They are not asked for again until clearCache.
	 */
	private static Vector missing = new Vector();
	public String pendingEmoticon = null;
	private ChatCanvas canvas;
	private int selected = 0;

	public ChatPanel(ChatCanvas canvas) {
		this.canvas = canvas;
	}

	public static void clearCache() {
		images.clear();
		missing.removeAllElements();
	}

	/** Keeps a picture the server sent (null when it had none) and lets the next one be asked for. */
	public void storeImage(String name, byte[] data) {
		try {
			// Null or undecodable data throws here, so the name is marked missing instead of kept.
			images.put(name, Image.createImage(data, 0, data.length));
		} catch (Exception e) {
			missing.addElement(name);
		}
		canvas.clearEmoticonRequest();
		canvas.repaint();
	}

	/**
	 * Splits a message into text and emoticons (Integer indexes into emoticonTexts), taking the
	 * longest emoticon text at each place. With emoticons off the message stays text.
	 */
	public Vector encodeText(String text) {
		Vector parts = new Vector();
		StringBuffer plain = new StringBuffer();
		for (int i = 0; i < text.length();) {
			int best = -1;
			// With emoticons off, best stays -1 and every character goes to plain text.
			for (int j = 0; ChatCanvas.emoticonsEnabled == 1 && j < emoticonTexts.size(); j++) {
				String word = (String) emoticonTexts.elementAt(j);
				// Empty texts are skipped. Otherwise one would match at every place and i would
				// never advance. On equal length the lower index wins.
				if (word.length() > 0 && text.startsWith(word, i)
						&& (best == -1 || word.length() > ((String) emoticonTexts.elementAt(best)).length()))
					best = j;
			}
			if (best == -1) {
				plain.append(text.charAt(i++));
				continue;
			}
			// Flushes the text before the emoticon so parts keep the message's order.
			if (plain.length() > 0)
				parts.addElement(plain.toString());
			plain.setLength(0);
			parts.addElement(new Integer(best));
			i += ((String) emoticonTexts.elementAt(best)).length();
		}
		if (plain.length() > 0)
			parts.addElement(plain.toString());
		return parts;
	}

	/** Draws emoticon index at x, y and returns the width it took. */
	public int drawEmoticon(Graphics g, int index, int x, int y) {
		// An index past emoticonNames has no picture; one past emoticonTexts is drawn as "?".
		String name = index < emoticonNames.size() ? (String) emoticonNames.elementAt(index) : null;
		Image image = name == null ? null : (Image) images.get(name);
		if (image != null) {
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
			return image.getWidth();
		}
		// Only one picture is asked for at a time: the first undrawn one a paint meets while
		// nothing is pending.
		if (name != null && pendingEmoticon == null && !missing.contains(name))
			canvas.requestEmoticonImage(name);
		String text = index < emoticonTexts.size() ? (String) emoticonTexts.elementAt(index) : "?";
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
		return g.getFont().stringWidth(text);
	}

	public String getSelectedEmoticon() {
		return selected < emoticonTexts.size() ? (String) emoticonTexts.elementAt(selected) : "";
	}

	private static final int CELL = 24;

	private int columns() {
		// Example: width 176 gives 168 / 24 = 7 columns; there is always at least 1.
		return Math.max(1, (ChatCanvas.screenWidth - 8) / CELL);
	}

	private int perPage() {
		return columns() * Math.max(1, (ChatCanvas.contentHeight - 8) / CELL);
	}

	/**
	 * Returns whether the selection changed; out-of-range targets leave it as it is.
	 */
	private boolean select(int index) {
		if (index < 0 || index >= emoticonTexts.size() || index == selected)
			return false;
		selected = index;
		return true;
	}

	public boolean moveUp() {
		// Moving up from the top row, or down past the last emoticon, does nothing. Left and right
		// run on across rows.
		return select(selected - columns());
	}

	public boolean moveDown() {
		return select(selected + columns());
	}

	public boolean moveLeft() {
		return select(selected - 1);
	}

	public boolean moveRight() {
		return select(selected + 1);
	}

	public boolean nextPage() {
		// Jumps to the first cell of the next page. Example: 35 per page and selected 40 give 70,
		// which is refused if it is past the last emoticon. previousPage from page 1 gives a
		// negative index and is refused too.
		return select((selected / perPage() + 1) * perPage());
	}

	public boolean previousPage() {
		return select((selected / perPage() - 1) * perPage());
	}

	public void paint(Graphics g) {
		g.setFont(ChatCanvas.smallFont);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
		int first = selected / perPage() * perPage();
		// Rounds up; with no emoticons the title still reads 1/1.
		int pages = (emoticonTexts.size() + perPage() - 1) / perPage();
		ColorUtil.drawTitle(g, "Emoticon " + (first / perPage() + 1) + "/" + Math.max(1, pages), ChatCanvas.contentTop, false);
		for (int i = first; i < emoticonTexts.size() && i < first + perPage(); i++) {
			int x = 4 + (i - first) % columns() * CELL, y = ChatCanvas.contentTop + 4 + (i - first) / columns() * CELL;
			if (i == selected) {
				g.setColor(142, 179, 231);
				g.fillRect(x, y, CELL - 2, CELL - 2);
			}
			g.setColor(0, 0, 0);
			drawEmoticon(g, i, x + 3, y + 3);
		}
	}
}
