package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatCanvas;
import unnamed.ServerConfig;

/**
 * The MIDlet. Its start creates the one ChatCanvas and makes it current. The connection is TCP
 * unless an HTTP choice was saved (setting 10, which reads -1, TCP, while none is saved).
 */
public class Main extends MIDlet {
	/**
	 * Shown nowhere in the code here; readable by other classes.
	 */
	public static final String version = "1.0";
	public static final int tcpConnection = -1, httpConnection = 2;
	public static int connectionType = tcpConnection;
	private ChatCanvas canvas = null;

	protected void startApp() {
		// The platform may call startApp again after pauseApp, so this keeps the one canvas and
		// the state it already has.
		if (canvas != null)
			return;
		String platform = System.getProperty("microedition.platform");
		// Never null afterwards, so code reading deviceModel needs no null check.
		ChatCanvas.deviceModel = platform != null ? platform : "";
		if (ChatCanvas.readSetting(10) == httpConnection)
			connectionType = httpConnection;
		// Runs before the canvas is built.
		ServerConfig.load();
		canvas = new ChatCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}
}
