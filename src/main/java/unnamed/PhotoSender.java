package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The page viewer (screens 44, 46 and 48). A page comes from the server (request 998) as UTF-8
 * lines, each a kind and its parts separated by '|':
 * H|title, T|text, L|label|url (a link), I|url (a picture, loaded after the page),
 * F|name|label|value (a text field), S|label|url (sends the fields to url),
 * P|label|url (sends the picture at url into the open chat), U|label|code (uploads a picture;
 * the code is the page type), B|label|url (opens the phone's browser).
 * Selection codes from getSelection(): 0 a link, 1 a form, 2 a picture for the chat, 4 the
 * browser, anything else an upload.
 */
public class PhotoSender {
	/**
	 * Shared with ChatCanvas. photoBytes holds the page text from write() until paint() lays it
	 * out, and release() drops it.
	 */
	public static String uploadUrl, statusText;
	public static byte[] photoBytes;

	private ChatCanvas canvas;
	private ServerConnection connection;
	private String title = "";
	/** Each item is {kind, text, url or code, value, Image, its lines}. */
	private Vector items = null;
	private Vector images = new Vector();
	/**
	 * selected stays -1 until a selectable item arrives. scrollY counts pixels from the top of the
	 * page.
	 */
	private int selected = -1, scrollY = 0;

	public PhotoSender(ChatCanvas canvas, ServerConnection connection) {
		this.canvas = canvas;
		this.connection = connection;
	}

	/**
	 * Clears the last page's bytes and counters before a new request.
	 */
	public void startUpload() {
		photoBytes = null;
		ChatCanvas.uploadTotal = 0;
		ChatCanvas.uploadProgress = 0;
		ChatCanvas.sendInProgress = false;
	}

	/** Takes the page from the server, and after it, one picture at a time. */
	public synchronized void write(byte[] buffer, int offset, int length) {
		// Until paint() has run, items is null and what arrives is the page text. After that, each
		// write is the next picture.
		if (items == null) {
			photoBytes = new byte[length];
			System.arraycopy(buffer, offset, photoBytes, 0, length);
			ChatCanvas.uploadState = 1;
		} else {
			// uploadProgress counts from 1, so picture n belongs to element n - 1.
			Object[] item = (Object[]) images.elementAt(ChatCanvas.uploadProgress - 1);
			try {
				item[4] = Image.createImage(buffer, offset, length);
			} catch (Exception ignore) {
			}
			// A picture that fails to decode stays null and is drawn as [...]. Loading moves on
			// regardless.
			ChatCanvas.uploadProgress++;
			loadNextImage();
		}
		canvas.repaint();
	}

	private void loadNextImage() {
		// Stops after the last picture; a page without pictures requests nothing.
		if (ChatCanvas.uploadProgress <= images.size())
			connection.sendRequest((short) 998, (String) ((Object[]) images.elementAt(ChatCanvas.uploadProgress - 1))[2]);
	}

	/** Lays out the page that arrived and starts loading its pictures. */
	public synchronized void paint(Graphics g) {
		// Rebuilt on every call from the text in photoBytes.
		items = new Vector();
		String page;
		try {
			page = new String(photoBytes, "UTF-8");
		} catch (Exception e) {
			page = new String(photoBytes);
		}
		// The last line needs no newline: start then passes the end and the loop stops.
		for (int start = 0; start < page.length();) {
			int end = page.indexOf('\n', start);
			end = end == -1 ? page.length() : end;
			String[] parts = split(page.substring(start, end));
			start = end + 1;
			if (parts[0].equals("H")) {
				title = parts[1];
			} else if (parts[0].length() == 1) {
				Object[] item = new Object[] { parts[0], parts[1], parts[2], parts[3], null, lines(parts[0], parts[1]) };
				// F|name|label|value: the label is shown, and the name goes to item[2] for form().
				if (parts[0].equals("F")) {
					item[1] = parts[2];
					item[2] = parts[1];
				} else if (parts[0].equals("I")) {
					// I|url: the address moves to item[2], where loadNextImage reads it.
					item[2] = parts[1];
					images.addElement(item);
				}
				items.addElement(item);
				// Only the first selectable item gets the selection, and only while none is set.
				if (selected == -1 && selectable(items.size() - 1))
					selected = items.size() - 1;
			}
		}
		ChatCanvas.uploadTotal = images.size();
		ChatCanvas.uploadProgress = 1;
		statusText = "Pemuatan Komplit";
		loadNextImage();
	}

	/**
	 * Keeps at most four parts, and the fourth keeps any further '|'. "F|n|Name|a|b" gives {"F",
	 * "n", "Name", "a|b"}; "L|x" gives {"L", "x", null, null}.
	 */
	private static String[] split(String line) {
		String[] parts = { "", "", null, null };
		for (int i = 0, start = 0; i < 4 && start <= line.length(); i++) {
			int end = i == 3 ? -1 : line.indexOf('|', start);
			end = end == -1 ? line.length() : end;
			parts[i] = line.substring(start, end);
			start = end + 1;
		}
		return parts;
	}

	private String kind(int index) {
		return (String) ((Object[]) items.elementAt(index))[0];
	}

	private boolean selectable(int index) {
		return "LFSPUB".indexOf(kind(index)) >= 0;
	}

	/** Frees the page's text once it is laid out and its pictures are in. */
	public void release() {
		photoBytes = null;
	}

	private int lineHeight() {
		// At least 12 px of text plus 2 px spacing; a 10 px font gives 14.
		return Math.max(ChatCanvas.lineHeight, 12) + 2;
	}

	/** The lines of an item's text: a text item wrapped, any other cut to one line. */
	private static Vector lines(String kind, String text) {
		// Leaves a 6 px margin on each side.
		int width = ChatCanvas.screenWidth - 12;
		if (kind.equals("T"))
			return Menu.wrap(text, width);
		Vector lines = new Vector();
		lines.addElement(ChatCanvas.truncateText(text, width, ChatCanvas.measureGraphics));
		return lines;
	}

	private int height(int index) {
		Object[] item = (Object[]) items.elementAt(index);
		if (kind(index).equals("I"))
			return item[4] != null ? ((Image) item[4]).getHeight() + 4 : lineHeight();
		if (kind(index).equals("F"))
			return lineHeight() * 2 + 2;
		return ((Vector) item[5]).size() * lineHeight();
	}

	/**
	 * The sum of the heights above, recomputed on each call.
	 */
	private int top(int index) {
		int y = 0;
		for (int i = 0; i < index; i++)
			y += height(i);
		return y;
	}

	private int viewHeight() {
		// The content area less the status line and 4 px.
		return ChatCanvas.contentHeight - lineHeight() - 4;
	}

	/** Draws the page and its status line; true when the selection can be followed. */
	public synchronized boolean drawPage(Graphics g) {
		g.setFont(ChatCanvas.smallFont);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
		int y = ChatCanvas.contentTop + 2 - scrollY;
		for (int i = 0; items != null && i < items.size(); i++) {
			Object[] item = (Object[]) items.elementAt(i);
			int h = height(i);
			// Only items that overlap the screen below contentTop are drawn, but y still advances
			// past the rest.
			if (y + h > ChatCanvas.contentTop && y < ChatCanvas.screenHeight) {
				if (i == selected) {
					g.setColor(142, 179, 231);
					g.fillRect(2, y, ChatCanvas.screenWidth - 4, h);
				}
				String kind = kind(i);
				// Text and fields are black; anything else is blue.
				g.setColor(kind.equals("T") || kind.equals("F") ? 0x000000 : 0x0033cc);
				if (kind.equals("I") && item[4] != null) {
					g.drawImage((Image) item[4], 6, y + 2, Graphics.LEFT | Graphics.TOP);
				} else if (kind.equals("I")) {
					g.drawString("[...]", 6, y, Graphics.LEFT | Graphics.TOP);
				} else if (kind.equals("F")) {
					g.drawString((String) item[1], 6, y, Graphics.LEFT | Graphics.TOP);
					ColorUtil.drawBorder(g, 6, ChatCanvas.screenWidth - 8, y + lineHeight(), y + lineHeight() * 2);
					g.setColor(0, 0, 0);
					g.drawString(ChatCanvas.truncateText(item[3] == null ? "" : (String) item[3], ChatCanvas.screenWidth - 20, g),
							9, y + lineHeight() + 1, Graphics.LEFT | Graphics.TOP);
				} else {
					Vector lines = (Vector) item[5];
					for (int j = 0; j < lines.size(); j++)
						g.drawString((String) lines.elementAt(j), kind.equals("T") ? 6 : 10, y + j * lineHeight(),
								Graphics.LEFT | Graphics.TOP);
				}
			}
			y += h;
		}
		ColorUtil.drawTitle(g, title, ChatCanvas.contentTop, ChatCanvas.blinkEnabled && canvas.cursorVisible);
		g.setColor(230, 230, 230);
		g.fillRect(0, ChatCanvas.screenHeight - lineHeight(), ChatCanvas.screenWidth, lineHeight());
		g.setColor(0, 0, 0);
		g.drawString(statusText == null ? "" : statusText, 4, ChatCanvas.screenHeight - lineHeight() + 1,
				Graphics.LEFT | Graphics.TOP);
		return selected >= 0;
	}

	/** Moves to the next selectable item when it is near, otherwise scrolls a few lines. */
	private boolean step(int direction) {
		if (items == null)
			return false;
		// Skips items that cannot be selected, such as text and pictures.
		int next = selected + direction;
		while (next >= 0 && next < items.size() && !selectable(next))
			next += direction;
		// The next item is taken only if its top lies within three lines past the visible area;
		// otherwise the page scrolls three lines. With lineHeight 14, viewHeight 200 and scrollY
		// 0, an item at 230 is taken (230 < 242), and scrollY becomes 230 + its height - 200.
		if (next >= 0 && next < items.size()
				&& (direction > 0 ? top(next) < scrollY + viewHeight() + lineHeight() * 3 : top(next) >= scrollY - lineHeight() * 3)) {
			selected = next;
			if (top(next) < scrollY)
				scrollY = top(next);
			else if (top(next) + height(next) > scrollY + viewHeight())
				scrollY = top(next) + height(next) - viewHeight();
			return true;
		}
		return scrollBy(direction * lineHeight() * 3);
	}

	private boolean scrollBy(int amount) {
		// Clamped to 0..page height - view, so a page shorter than the view never scrolls. Returns
		// whether scrollY moved, so callers repaint only then.
		int max = Math.max(0, top(items.size()) - viewHeight());
		int old = scrollY;
		scrollY = Math.max(0, Math.min(max, scrollY + amount));
		return scrollY != old;
	}

	public void scrollUp() {
		step(-1);
	}

	public void scrollDown() {
		if (step(1))
			canvas.repaint();
	}

	public boolean moveLeft() {
		return step(-1);
	}

	public boolean moveRight() {
		return step(1);
	}

	public void pageUp() {
		if (items != null && scrollBy(-viewHeight()))
			canvas.repaint();
	}

	public void pageDown() {
		if (items != null && scrollBy(viewHeight()))
			canvas.repaint();
	}

	/**
	 * What the selected item does, {code, data, action}; a field instead opens the text box that
	 * edits it, and null is returned.
	 */
	public synchronized String[] getSelection() {
		if (items == null || selected < 0)
			return null;
		Object[] item = (Object[]) items.elementAt(selected);
		String kind = kind(selected);
		if (kind.equals("F")) {
			// The field is edited in the text box, and setCaption stores the result.
			canvas.showTextInput((String) item[1], item[3] == null ? "" : (String) item[3], 320, TextField.ANY, 47);
			return null;
		}
		if (kind.equals("U"))
			return new String[] { (String) item[2], uploadUrl, null };
		// Codes come from "LSP B": L 0, S 1, P 2, B 4. A form (S) also carries its encoded fields.
		return new String[] { "" + "LSP B".indexOf(kind), (String) item[2], kind.equals("S") ? form() : null };
	}

	/** The page's fields as name=value pairs joined by '&'. */
	private String form() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			Object[] item = (Object[]) items.elementAt(i);
			// Names come from item[2] and values are encoded. A field never typed in sends an
			// empty value, e.g. "a=1&b=".
			if (kind(i).equals("F"))
				sb.append(sb.length() > 0 ? "&" : "").append(item[2]).append('=')
						.append(DeviceCapabilities.encodeValue(item[3] == null ? "" : (String) item[3]));
		}
		return sb.toString();
	}

	/** Sends the page's form to the address of its first S item. */
	public synchronized void submit() {
		// Only the first S item counts; a page without one sends nothing.
		for (int i = 0; items != null && i < items.size(); i++) {
			if (kind(i).equals("S")) {
				canvas.startPhotoUpload((String) ((Object[]) items.elementAt(i))[2], form(), 48);
				return;
			}
		}
	}

	/** Sets the selected field's text, typed in the text box; Select then sends the form. */
	public synchronized void setCaption(String text) {
		((Object[]) items.elementAt(selected))[3] = text;
		// The selected item is taken to be the field that getSelection opened the text box for.
		ChatCanvas.sendInProgress = true;
	}
}
