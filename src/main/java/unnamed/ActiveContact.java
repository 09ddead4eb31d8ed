package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One open chat. Written for real in the chat issue.
 */
public class ActiveContact {
	public int getType() {
		return 1;
	}

	public int getCid() {
		return -1;
	}

	public String getUsername() {
		return null;
	}

	public int getImType() {
		return 1;
	}

	public String getRoomName() {
		return null;
	}

	public String getAccountName() {
		return null;
	}

	public void addMessage(int direction, String sender, String text, Vector encoded, short contentType) {
	}

	public boolean scrollUp() {
		return false;
	}

	public boolean scrollDown() {
		return false;
	}

	public void paint(Graphics g) {
	}
}
