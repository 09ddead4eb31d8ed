package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The camera screen (45). Written for real in the photos issue.
 */
public class CameraCapture {
	public int state;
	public byte[] imageData;

	public CameraCapture(ChatCanvas canvas) throws Exception {
		throw new Exception("");
	}

	public void start() {
	}

	public void close() {
	}

	public void paint(Graphics g) {
	}
}
