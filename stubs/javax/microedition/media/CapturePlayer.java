/*
 * Camera stand-in: a capture player whose VideoControl shows a viewfinder item and takes
 * snapshots, JPEG pictures of a drawn scene (a sky, the sun, the time) at the size asked for.
 * It takes the sizes 160x120, 320x240, 640x480, 120x160 and 240x320, and refuses others.
 * It is not a real phone's camera.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

public class CapturePlayer implements Player, VideoControl {
	static final String[] SIZES = { "160x120", "320x240", "640x480", "120x160", "240x320" };
	private int state = UNREALIZED;
	private int width = 160, height = 120;
	private Viewfinder viewfinder;

	/** The viewfinder: the scene, redrawn while the player runs. */
	class Viewfinder extends CustomItem {
		Viewfinder() {
			super(null);
		}

		protected int getMinContentWidth() {
			return width;
		}

		protected int getMinContentHeight() {
			return height;
		}

		protected int getPrefContentWidth(int h) {
			return width;
		}

		protected int getPrefContentHeight(int w) {
			return height;
		}

		protected void paint(Graphics g, int w, int h) {
			g.setColor(0x5599dd);
			g.fillRect(0, 0, w, h);
			g.setColor(0x339933);
			g.fillRect(0, h * 2 / 3, w, h / 3);
			g.setColor(0xffdd00);
			int sun = (int) (System.currentTimeMillis() / 200 % w);
			g.fillArc(sun, h / 6, h / 4, h / 4, 0, 360);
			g.setColor(0xffffff);
			g.drawString(time(), 2, 2, Graphics.LEFT | Graphics.TOP);
			if (state == STARTED)
				repaint();
		}

		void refresh() {
			repaint();
		}
	}

	static String time() {
		return new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date());
	}

	/**
	 * Unlike a JSR-135 Player, no state change here checks the current state: none throws
	 * IllegalStateException after close, and start does not realize or prefetch first.
	 */
	public void realize() {
		state = REALIZED;
	}

	public void prefetch() {
		state = PREFETCHED;
	}

	public void start() {
		state = STARTED;
		if (viewfinder != null)
			viewfinder.refresh();
	}

	public void stop() {
		state = PREFETCHED;
	}

	public void deallocate() {
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "image/jpeg";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are ignored, so no PlayerListener event is ever delivered, unlike a JSR-135
	 * player.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return type.endsWith("VideoControl") ? this : null;
	}

	/**
	 * The mode and argument are ignored: USE_DIRECT_VIDEO also gets a viewfinder item here, where
	 * JSR-135 returns null for that mode.
	 */
	public Object initDisplayMode(int mode, Object arg) {
		viewfinder = new Viewfinder();
		return viewfinder;
	}

	public void setDisplaySize(int w, int h) {
		width = w;
		height = h;
	}

	public void setVisible(boolean visible) {
	}

	/**
	 * Takes a picture: "encoding=jpeg&width=W&height=H", or the viewfinder's size without a
	 * size.
	 */
	public byte[] getSnapshot(String type) throws MediaException {
		if (state == CLOSED || state == UNREALIZED)
			throw new MediaException("Kamera tidak siap");
		int w = 160, h = 120;
		String query = type == null ? "" : type;
		if (query.indexOf("width=") >= 0) {
			w = Integer.parseInt(query.replaceAll(".*width=([0-9]+).*", "$1"));
			h = Integer.parseInt(query.replaceAll(".*height=([0-9]+).*", "$1"));
			if (!java.util.Arrays.asList(SIZES).contains(w + "x" + h))
				throw new MediaException("Ukuran " + w + "x" + h + " tidak didukung");
		}
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new java.awt.Color(0x5599dd));
		g.fillRect(0, 0, w, h);
		g.setColor(new java.awt.Color(0x339933));
		g.fillRect(0, h * 2 / 3, w, h / 3);
		g.setColor(new java.awt.Color(0xffdd00));
		g.fillOval(w / 2, h / 6, h / 4, h / 4);
		g.setColor(java.awt.Color.WHITE);
		g.drawString(time(), 4, 14);
		g.dispose();
		try {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(image, "jpeg", jpeg);
			return jpeg.toByteArray();
		} catch (java.io.IOException e) {
			throw new MediaException(e.getMessage());
		}
	}
}
