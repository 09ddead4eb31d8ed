package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The page viewer (screens 44, 46 and 48). Written for real in the pages issue.
 */
public class PhotoSender {
	public static String uploadUrl, statusText;
	public static byte[] photoBytes;

	public PhotoSender(ChatCanvas canvas, ServerConnection connection) {
	}

	public void startUpload() {
	}

	public void write(byte[] buffer, int offset, int length) {
	}

	public void paint(Graphics g) {
	}

	public boolean drawPage(Graphics g) {
		return false;
	}

	public void release() {
	}

	public void scrollUp() {
	}

	public void scrollDown() {
	}

	public boolean moveLeft() {
		return false;
	}

	public boolean moveRight() {
		return false;
	}

	public void pageUp() {
	}

	public void pageDown() {
	}

	public String[] getSelection() {
		return null;
	}

	public void submit() {
	}

	public void setCaption(String text) {
	}
}
