/*
 * Browses the device file system on a worker thread and loads a chosen JPEG or PNG picture. Each
 * navigation call changes path, selected or state, then calls start, which spawns a new thread.
 * That thread's run either relists the current folder or reads the selected file. Paint draws
 * whatever entries, image and statusText the last run left, and run calls canvas.repaint whether
 * or not it succeeded.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Picks a picture from the phone's storage (screen 47) through FileConnection. State 0 is
 * browsing: up and down move, left goes to the folder above, right or Lanjut opens the folder
 * or picture selected. A picture opened shows, with its bytes in imageData.
 */
public class StoragePicker implements Runnable {
	public int mode, state = 0;
	public byte[] imageData;
	public String statusText = "Memproses...";
	private ChatCanvas canvas;
	private String path = null;
	private Vector entries = new Vector();
	/**
	 * top is the first row drawn; paint moves it so selected stays in view.
	 */
	private int selected = 0, top = 0;
	private Image image;

	public StoragePicker(ChatCanvas canvas) {
		this.canvas = canvas;
	}

	public void start() {
		new Thread(this).start();
	}

	/** Lists the folder (the phone's roots when path is null), or reads the picture selected. */
	public void run() {
		FileConnection file = null;
		try {
			if (state == 1) {
				file = (FileConnection) Connector.open("file:///" + path + entries.elementAt(selected), Connector.READ);
				// The whole file is read into one array of its reported size, and readFully throws
				// if fewer bytes arrive.
				byte[] data = new byte[(int) file.fileSize()];
				DataInputStream in = file.openDataInputStream();
				in.readFully(data);
				in.close();
				// Decoding comes before imageData is set, so a file that fails to decode leaves
				// the previous bytes in place and only statusText changes.
				image = Image.createImage(data, 0, data.length);
				imageData = data;
				statusText = (String) entries.elementAt(selected);
			} else {
				// The new list is filled separately and swapped in whole at the end, so paint
				// never sees a half-built listing.
				Vector list = new Vector();
				Enumeration names;
				if (path == null) {
					names = FileSystemRegistry.listRoots();
				} else {
					file = (FileConnection) Connector.open("file:///" + path, Connector.READ);
					names = file.list();
				}
				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					String lower = name.toLowerCase();
					// Folders match on the raw name, extensions case-insensitively: "IMG.JPG" is
					// kept, "notes.txt" dropped.
					if (name.endsWith("/") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png"))
						list.addElement(name);
				}
				entries = list;
				selected = top = 0;
				statusText = list.isEmpty() ? "Tidak ada gambar." : path == null ? "Storage" : path;
			}
		} catch (Exception e) {
			// Any failure ends here and leaves entries and selected as they were.
			statusText = "Kesalahan: " + e.getMessage();
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (Exception ignore) {
			}
		}
		canvas.repaint();
	}

	/** Opens the folder or picture selected. */
	public void openSelected() {
		if (entries.isEmpty())
			return;
		String name = (String) entries.elementAt(selected);
		if (name.endsWith("/")) {
			// Descending appends the folder name: from null, "E:/" gives "E:/", then "Photos/"
			// gives "E:/Photos/".
			path = (path == null ? "" : path) + name;
		} else {
			// state 1 makes the next run read the file instead of listing; clearing image keeps
			// paint from showing the old picture while it loads.
			state = 1;
			image = null;
		}
		statusText = "Memproses...";
		start();
	}

	public void moveUp() {
		if (state == 0 && selected > 0)
			selected--;
		canvas.repaint();
	}

	public void moveDown() {
		// With no entries the bound is -1, so selected stays 0.
		if (state == 0 && selected < entries.size() - 1)
			selected++;
		canvas.repaint();
	}

	/** The folder above. */
	public boolean moveLeft() {
		if (state != 0 || path == null)
			return false;
		// The search starts before the trailing slash: "E:/Photos/" finds index 2 and becomes
		// "E:/", while "E:/" finds none and becomes null, back to the roots.
		int slash = path.lastIndexOf('/', path.length() - 2);
		path = slash < 0 ? null : path.substring(0, slash + 1);
		start();
		return true;
	}

	public boolean moveRight() {
		if (state != 0 || entries.isEmpty() || !((String) entries.elementAt(selected)).endsWith("/"))
			return false;
		openSelected();
		return true;
	}

	public void paint(Graphics g) {
		g.setFont(ChatCanvas.smallFont);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
		int rowHeight = Math.max(ChatCanvas.lineHeight, 12) + 2;
		if (state != 0 && image != null) {
			g.drawImage(image, ChatCanvas.screenWidth / 2, ChatCanvas.contentTop + ChatCanvas.contentHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		} else if (state == 0) {
			// One row is reserved, never fewer than one shown: contentHeight 200 and rowHeight 16
			// give 184 / 16 = 11 rows.
			int visible = Math.max(1, (ChatCanvas.contentHeight - rowHeight) / rowHeight);
			// With 11 visible and top 0, selecting row 11 moves top to 1.
			if (selected < top)
				top = selected;
			else if (selected >= top + visible)
				top = selected - visible + 1;
			for (int i = top; i < entries.size() && i < top + visible; i++) {
				int y = ChatCanvas.contentTop + 2 + (i - top) * rowHeight;
				if (i == selected) {
					g.setColor(142, 179, 231);
					g.fillRect(2, y, ChatCanvas.screenWidth - 4, rowHeight);
				}
				g.setColor(0, 0, 0);
				g.drawString((String) entries.elementAt(i), 6, y + 1, Graphics.LEFT | Graphics.TOP);
			}
		}
		ColorUtil.drawTitle(g, "Storage", ChatCanvas.contentTop, false);
		g.setColor(230, 230, 230);
		g.fillRect(0, ChatCanvas.screenHeight - rowHeight, ChatCanvas.screenWidth, rowHeight);
		g.setColor(0, 0, 0);
		g.drawString(ChatCanvas.truncateText(statusText, ChatCanvas.screenWidth - 8, g), 4,
				ChatCanvas.screenHeight - rowHeight + 1, Graphics.LEFT | Graphics.TOP);
	}
}
