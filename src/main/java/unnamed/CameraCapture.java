/*
 * Shows the camera's viewfinder and takes one JPEG picture. The constructor opens and starts the
 * player, then start() runs run() on a new thread. run() fills imageData and image on success or
 * error on failure, and its closing repaint lets paint() draw whichever was set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera (screen 45): the viewfinder on ChatCanvas.cameraForm, then the picture taken at the
 * size saved in setting 8 (0 the camera's default). State 1 is taking the picture, 2 taken.
 */
public class CameraCapture implements Runnable {
	private static final String[] SIZES = { "", "&width=120&height=160", "&width=240&height=320",
			"&width=288&height=352", "&width=480&height=640", "&width=160&height=120", "&width=320&height=240",
			"&width=352&height=288", "&width=640&height=480" };
	public int state = 0;
	public byte[] imageData;
	private Image image;
	private String error;
	private ChatCanvas canvas;
	private Player player;
	private VideoControl videoControl;

	/** Opens the camera; throws where the phone has none. */
	public CameraCapture(ChatCanvas canvas) throws Exception {
		this.canvas = canvas;
		if (!DeviceCapabilities.cameraSupported())
			throw new Exception("");
		player = Manager.createPlayer("capture://video");
		player.realize();
		videoControl = (VideoControl) player.getControl("VideoControl");
		// The viewfinder is an lcdui Item appended to cameraForm, so that form must exist before
		// this constructor runs.
		canvas.cameraForm.append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
		player.start();
	}

	/** Takes the picture off the event thread. */
	public void start() {
		new Thread(this).start();
	}

	public void run() {
		try {
			int size = ChatCanvas.readSetting(8);
			// A saved value outside 0 to 8, such as -1, falls back to index 0, which adds no size
			// and leaves the camera's default.
			imageData = videoControl.getSnapshot("encoding=jpeg" + SIZES[size < 0 || size >= SIZES.length ? 0 : size]);
			image = Image.createImage(imageData, 0, imageData.length);
			state = 2;
		} catch (Exception e) {
			// On failure, state keeps its old value and imageData is cleared, so only error
			// remains for paint to show.
			error = "Kesalahan: " + e.getMessage();
			imageData = null;
		}
		canvas.repaint();
	}

	public void close() {
		player.close();
	}

	public void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
		g.setColor(0, 0, 0);
		// image is set only after a successful snapshot, so until then the error or the waiting
		// text is drawn.
		if (image == null)
			g.drawString(error != null ? error : "Memproses...", 4, ChatCanvas.contentTop + 4, Graphics.LEFT | Graphics.TOP);
		else
			g.drawImage(image, ChatCanvas.screenWidth / 2, ChatCanvas.contentTop + ChatCanvas.contentHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		ColorUtil.drawTitle(g, "Kamera", ChatCanvas.contentTop, false);
	}
}
