package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One open chat: a one-to-one chat (type 1), a group chat (2) or a room (3). Its messages are
 * kept with their sender, wrapped to the screen and drawn with the newest at the bottom;
 * scrolling moves back through them a line at a time.
 */
public class ActiveContact {
	private ChatCanvas canvas;
	private int type, cid, imType;
	private String name, username, accountName, roomName;
	/** Each line is a Vector of text parts and emoticon indexes (Integer), with its colour first. */
	private Vector lines = new Vector();
	private int scroll = 0;
	public boolean unread = false;

	public ActiveContact(ChatCanvas canvas, int type, String name, String username, int cid, int imType,
			String accountName, String roomName) {
		this.canvas = canvas;
		this.type = type;
		this.name = name;
		this.username = username;
		this.cid = cid;
		this.imType = imType;
		this.accountName = accountName;
		this.roomName = roomName;
	}

	public int getType() {
		return type;
	}

	public int getCid() {
		return cid;
	}

	public String getUsername() {
		return username;
	}

	public int getImType() {
		return imType;
	}

	public String getRoomName() {
		return roomName;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds a message: direction 0 is the user's own, 1 someone else's. encoded is what
	 * ChatPanel.encodeText made of the text (null draws the text as it is).
	 */
	public synchronized void addMessage(int direction, String sender, String text, Vector encoded, short contentType) {
		// The sender prefix is the first part, so it wraps together with the message.
		Vector parts = new Vector();
		parts.addElement(sender + ": ");
		if (encoded == null)
			parts.addElement(text == null ? "" : text);
		else
			for (int i = 0; i < encoded.size(); i++)
				parts.addElement(encoded.elementAt(i));
		// While the view is scrolled back, scroll grows by the lines just added, so the same lines
		// stay on screen. Example: scroll 3 and a message of 2 lines gives scroll 5.
		int before = lines.size();
		wrap(parts, direction == 0 ? 0x335599 : 0x000000);
		if (scroll > 0)
			scroll += lines.size() - before;
		// Unread unless this chat's tab is the one shown; with the contact list shown (index -1)
		// getTarget gives null, so the message counts as unread.
		unread = canvas.contactList.getTarget(canvas.contactList.getSelectedIndex()) != this;
		canvas.repaint();
	}

	/** Splits the parts into lines that fit the width, breaking text at spaces where it can. */
	private void wrap(Vector parts, int color) {
		// Text starts at x 5, so this leaves a margin on both sides.
		int width = ChatCanvas.screenWidth - 12;
		Vector line = new Vector();
		line.addElement(new Integer(color));
		int used = 0;
		for (int i = 0; i < parts.size(); i++) {
			Object part = parts.elementAt(i);
			if (part instanceof Integer) {
				// An emoticon starts a new line only if the line already holds something beyond
				// its colour. An emoticon wider than the whole width then sits alone instead of
				// moving on forever.
				if (used + ChatCanvas.emoticonSize > width && line.size() > 1) {
					lines.addElement(line);
					line = new Vector();
					line.addElement(new Integer(color));
					used = 0;
				}
				line.addElement(part);
				used += ChatCanvas.emoticonSize;
				continue;
			}
			String text = (String) part;
			while (text.length() > 0) {
				int fit = text.length();
				// Shrinks to the longest prefix that fits the space left on the line; this may
				// reach 0.
				while (fit > 0 && ChatCanvas.smallFont.stringWidth(text.substring(0, fit)) > width - used)
					fit--;
				if (fit < text.length()) {
					// Breaks after the last space at or before fit, and the space stays at the end
					// of the line. With no space and nothing on the line yet, one character is
					// taken so the loop always advances.
					int space = text.lastIndexOf(' ', fit);
					if (space > 0)
						fit = space + 1;
					else if (fit == 0 && used == 0)
						fit = 1;
				}
				// fit 0 with text already on the line adds nothing here; the line is closed below
				// and the text is tried again on an empty line.
				if (fit > 0) {
					line.addElement(text.substring(0, fit));
					used += ChatCanvas.smallFont.stringWidth(text.substring(0, fit));
					text = text.substring(fit);
				}
				// Text left over means the line is full; the next line gets the same colour first.
				if (text.length() > 0) {
					lines.addElement(line);
					line = new Vector();
					line.addElement(new Integer(color));
					used = 0;
				}
			}
		}
		// The last line is always kept, so each message adds at least one line.
		lines.addElement(line);
	}

	private int visibleLines() {
		// Lines are as tall as the larger of text and emoticon, and at least one line is shown.
		return Math.max(1, (ChatCanvas.contentHeight - 6) / Math.max(ChatCanvas.lineHeight, ChatCanvas.emoticonSize));
	}

	public synchronized boolean scrollUp() {
		// Stops when the oldest line is already at the top.
		if (lines.size() - scroll <= visibleLines())
			return false;
		scroll++;
		return true;
	}

	public synchronized boolean scrollDown() {
		if (scroll == 0)
			return false;
		scroll--;
		return true;
	}

	public synchronized void paint(Graphics g) {
		g.setFont(ChatCanvas.smallFont);
		int lineHeight = Math.max(ChatCanvas.lineHeight, ChatCanvas.emoticonSize);
		int last = lines.size() - scroll;
		int first = Math.max(0, last - visibleLines());
		int y = ChatCanvas.contentTop + 3;
		for (int i = first; i < last; i++) {
			Vector line = (Vector) lines.elementAt(i);
			g.setColor(((Integer) line.elementAt(0)).intValue());
			int x = 5;
			for (int j = 1; j < line.size(); j++) {
				Object part = line.elementAt(j);
				if (part instanceof Integer) {
					x += canvas.chatPanel.drawEmoticon(g, ((Integer) part).intValue(), x, y);
					// Restores the line's colour after the emoticon.
					g.setColor(((Integer) line.elementAt(0)).intValue());
				} else {
					g.drawString((String) part, x, y, Graphics.LEFT | Graphics.TOP);
					x += g.getFont().stringWidth((String) part);
				}
			}
			y += lineHeight;
		}
		// The top arrow shows when older lines are hidden above; the bottom arrow shows while
		// scrolled back.
		if (first > 0)
			ChatCanvas.drawArrowTopLeft(g, ChatCanvas.screenWidth - 8, ChatCanvas.contentTop + 5);
		if (scroll > 0)
			ChatCanvas.drawArrowBottomLeft(g, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 4);
	}
}
