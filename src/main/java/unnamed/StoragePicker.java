package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Picks a picture from the phone's storage (screen 47). Written for real in the photos issue.
 */
public class StoragePicker {
	public int mode, state;
	public byte[] imageData;
	public String statusText;

	public StoragePicker(ChatCanvas canvas) {
	}

	public void start() {
	}

	public void openSelected() {
	}

	public void moveUp() {
	}

	public void moveDown() {
	}

	public boolean moveLeft() {
		return false;
	}

	public boolean moveRight() {
		return false;
	}

	public void paint(Graphics g) {
	}
}
