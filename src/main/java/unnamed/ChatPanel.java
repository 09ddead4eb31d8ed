package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The emoticon panel (screen 7). Written for real in the chat issue.
 */
public class ChatPanel {
	public static Vector firstWords = new Vector(), secondWords = new Vector();
	public String pendingText = null;

	public ChatPanel(ChatCanvas canvas) {
	}

	public static void clearCache() {
	}

	public Vector encodeText(String text) {
		return null;
	}

	public String getUsernameText() {
		return "";
	}

	public boolean moveUp() {
		return false;
	}

	public boolean moveDown() {
		return false;
	}

	public boolean moveLeft() {
		return false;
	}

	public boolean moveRight() {
		return false;
	}

	public boolean nextPage() {
		return false;
	}

	public boolean previousPage() {
		return false;
	}

	public void paint(Graphics g) {
	}
}
