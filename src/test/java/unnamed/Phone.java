package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.ChatServer;

import com.projectgoth.Roshan.Main;

/**
 * Test helper: starts the MIDlet once per test JVM under MicroEmulator's headless device and
 * drives the running ChatCanvas through its keys and soft-key commands, the way the emulator
 * hands them on.
 */
public class Phone {
	public static ChatCanvas canvas;
	public static int firstScreen;
	private static Display display;
	/** What the server stand-in printed (its SMS and calls). */
	public static ByteArrayOutputStream console;

	public static synchronized ChatCanvas start() throws Exception {
		// The MIDlet and server start only once per JVM; later calls only repaint.
		if (canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
					"com.projectgoth.Roshan.Main" });
			// Polls up to 200 × 50 ms = 10 s for the MIDlet to show its ChatCanvas.
			for (int i = 0; i < 200 && canvas == null; i++) {
				Thread.sleep(50);
				if (MIDletBridge.getCurrentMIDlet() != null) {
					display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
					if (display.getCurrent() instanceof ChatCanvas)
						canvas = (ChatCanvas) display.getCurrent();
				}
			}
			// Waits up to 10 s more for the splash to end and a screen to be set.
			for (int i = 0; i < 200 && (ChatCanvas.showSplash || ChatCanvas.screenState == 0); i++)
				Thread.sleep(50);
			firstScreen = ChatCanvas.screenState;
			// The console is in place before the server starts, so none of its prints are lost.
			console = new ByteArrayOutputStream();
			ChatServer.console = new PrintStream(console, true);
			int tcp = freePort(), http = freePort();
			ChatServer.start(tcp, http);
			// Stored as strings after the server is bound; Peer and the phone read these.
			ServerConfig.port = "" + tcp;
			ServerConfig.httpPort = "" + http;
		}
		paint();
		return canvas;
	}

	/**
	 * A port the system had free a moment ago; the socket is closed before the server uses it.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Shows a screen with no menu open, as the previous test may have left any. */
	public static void show(final int screen) throws Exception {
		// Runs on the event thread so it does not race the canvas's own key handling.
		input(new Runnable() {
			public void run() {
				canvas.setMenuState(0);
				ChatCanvas.screenState = screen;
				canvas.currentForm = null;
			}
		});
	}

	/** The last line the server printed that contains the text. */
	public static String printed(String text) {
		// Searches from the end, so it returns the latest match; null when there is none.
		String[] lines = console.toString().split("\n");
		for (int i = lines.length - 1; i >= 0; i--)
			if (lines[i].indexOf(text) >= 0)
				return lines[i];
		return null;
	}

	/** Registers a user through the register form and activates it with the printed code. */
	public static void register(String name, String password, String mobile) throws Exception {
		show(30);
		fill("Username", name);
		fill("Password", password);
		fill("Nomor HP", mobile);
		select("Submit");
		command("Lanjut");
		waitFor("the registration", new Check() {
			public boolean done() {
				return canvas.getMenuState() != 23;
			}
		});
		// Menu 20 needs another Lanjut before the registration is done.
		if (canvas.getMenuState() == 20)
			command("Lanjut");
	}

	/** Logs in through the login form and waits until the login has been answered. */
	public static void login(String name, String password) throws Exception {
		login(name, password, false);
	}

	/** Logs in, with "Tampilkan kontak offline" checked or not. */
	public static void login(String name, String password, boolean showOffline) throws Exception {
		submitLogin(name, password, showOffline);
		// Still on the login screen, 15, means the login was refused.
		if (ChatCanvas.screenState == 15)
			throw new AssertionError("login refused: " + (canvas.getMenuState() > 0 ? message() : "no menu, at "
					+ canvas.currentForm.getLabel(canvas.currentForm.getSelectedIndex()) + " on " + display.getCurrent()));
	}

	public static void submitLogin(String name, String password, boolean showOffline) throws Exception {
		show(15);
		fill("Username", name);
		fill("Password", password);
		int row = 0;
		while (!"Tampilkan kontak offline".equals(canvas.currentForm.getValue(row)))
			row++;
		// The checkbox is toggled only when it differs from what was asked.
		if (canvas.currentForm.isChecked(row) != showOffline) {
			select(canvas.currentForm.getLabel(row));
			command("Edit");
		}
		select("Login");
		command("Lanjut");
		settle();
	}

	/** Logs the signed-in user out through the server, as Keluar does. */
	public static void logout() throws Exception {
		// Pending requests, the alert and settings 3, 4, 5 and 7 are cleared even when no one is
		// logged in, so every test starts from the same state.
		canvas.pendingRequests.removeAllElements();
		ChatCanvas.pendingAlert = null;
		for (int setting : new int[] { 3, 4, 5, 7 })
			ChatCanvas.writeSetting(setting, 0);
		if (!((ServerConnection) field("serverConnection")).loggedIn) {
			show(15);
			return;
		}
		// The menu is closed and screen 10 set before request 300 is sent; the logout is done once
		// screen 15 shows.
		canvas.setMenuState(0);
		ChatCanvas.screenState = 10;
		canvas.showProgress("Logout", 0, "Logging Out...");
		((ServerConnection) field("serverConnection")).sendRequest((short) 300);
		waitFor("the logout", new Check() {
			public boolean done() {
				return ChatCanvas.screenState == 15;
			}
		});
	}

	/** Starts the phone if it isn't, and signs in a new user over TCP; returns its name. */
	public static String newUser(String prefix) throws Exception {
		start();
		logout();
		Main.connectionType = Main.tcpConnection;
		String name = account(prefix);
		login(name, "rahasia");
		return name;
	}

	/** Presses a form's button: selects it, then Lanjut. */
	public static void press(String button) throws Exception {
		select(button);
		command("Lanjut");
	}

	/** A new activated user of the server, not signed in; its password is "rahasia". */
	public static String account(String prefix) throws Exception {
		// Peer registers, activates and signs in the user; closing it leaves an account that is
		// not signed in.
		Peer peer = new Peer(prefix);
		peer.close();
		return peer.name;
	}

	public static ServerConnection connection() throws Exception {
		return (ServerConnection) field("serverConnection");
	}

	/** Picks an item of the open menu, opening the screen's menu first when none is open. */
	public static void choose(String label) throws Exception {
		settle();
		// Presses Menu up to 5 times until some menu is open.
		for (int i = 0; i < 5 && canvas.getMenuState() == 0; i++)
			command("Menu");
		Menu menu = null;
		for (int i = 0; i < 80; i++) {
			menu = menu();
			if (label.equals(menu.getLabel(menu.getSelectedIndex()))) {
				// Menus 8 and 34 take Finish and Unblock in place of Pilih.
				command(canvas.getMenuState() == 8 ? "Finish" : canvas.getMenuState() == 34 ? "Unblock" : "Pilih");
				return;
			}
			key(Canvas.DOWN);
		}
		throw new AssertionError("no menu item " + label + " in menu " + canvas.getMenuState());
	}

	/** Selects the contact list row with this name. */
	public static Contact row(final String name) throws Exception {
		waitFor("row " + name, new Check() {
			public boolean done() {
				for (int i = 0; i < canvas.contactStore.getCount(); i++)
					if (name.equals(label(canvas.contactStore.getContact(i))))
						return true;
				return false;
			}
		});
		for (int i = 0; i < 80; i++) {
			Contact c = canvas.contactStore.getContact(canvas.contactStore.getSelectedPosition());
			if (name.equals(label(c)))
				return c;
			// 40 presses down, then 40 up, to reach rows above the start.
			key(i < 40 ? Canvas.DOWN : Canvas.UP);
		}
		throw new AssertionError("no row " + name);
	}

	static String label(Contact c) {
		// Group rows, type 0, are named by their group.
		return c.type == 0 ? c.groupName : c.displayName;
	}

	public static Menu menu() throws Exception {
		Method method = ChatCanvas.class.getDeclaredMethod("getCurrentMenu", new Class[0]);
		method.setAccessible(true);
		return (Menu) method.invoke(canvas, new Object[0]);
	}

	public static Object field(String name) throws Exception {
		java.lang.reflect.Field field = ChatCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	public static void waitForMenu(final int menu) throws Exception {
		waitFor("menu " + menu, new Check() {
			public boolean done() {
				return canvas.getMenuState() == menu;
			}
		});
	}

	/** Waits while a request's progress menu is open, as a user waits for the answer. */
	public static void settle() throws Exception {
		waitFor("the answer", new Check() {
			public boolean done() {
				return canvas.getMenuState() != 23;
			}
		});
	}

	/** Waits until every request sent has been answered. */
	public static void idle() throws Exception {
		waitFor("the answers", new Check() {
			public boolean done() {
				return canvas.busyCount <= 0;
			}
		});
		// Gives answers that arrived after busyCount dropped time to reach the screen.
		Thread.sleep(200);
		paint();
	}

	public interface Check {
		boolean done() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		// 200 tries of 50 ms, which is 10 s. Paints before each check because forms are built
		// while painting.
		for (int i = 0; i < 200; i++) {
			paint();
			if (check.done())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + " on screen " + ChatCanvas.screenState + ", menu "
				+ canvas.getMenuState() + (canvas.getMenuState() > 0 ? " " + message() : ""));
	}

	/** Draws the screen as the emulator would; ChatCanvas builds its forms while painting. */
	public static void paint() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/** Presses a game key: Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
	public static void key(int gameAction) throws Exception {
		number(canvas.getKeyCode(gameAction));
	}

	/** Runs an input on the emulator's event thread, as the phone's keys are, and waits for it. */
	static void input(final Runnable action) throws Exception {
		// Arrays let the event-thread code hand its result back; a failure there is rethrown here.
		final boolean[] done = { false };
		final Throwable[] failure = { null };
		display.callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			// Loops on the flag, and wait(100) rechecks it regularly.
			while (!done[0])
				done.wait(100);
		}
		if (failure[0] != null)
			throw new RuntimeException(failure[0]);
		paint();
	}

	public static void keys(int gameAction, int times) throws Exception {
		for (int i = 0; i < times; i++)
			key(gameAction);
	}

	/** Presses a number key, Canvas.KEY_NUM0 to KEY_NUM9. */
	public static void number(final int keyCode) throws Exception {
		// No key is pressed while the progress menu 23 is open.
		settle();
		input(new Runnable() {
			public void run() {
				canvas.keyPressed(keyCode);
			}
		});
	}

	/** Presses the soft key with this label on whatever is showing: the canvas or a text box. */
	public static void command(final String label) throws Exception {
		settle();
		// The command list is read by reflection.
		final Method getCommands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		getCommands.setAccessible(true);
		final boolean[] found = { false };
		// Retries for up to 40 × 50 ms with repaints, since soft keys may appear only after a
		// paint.
		for (int tries = 0; tries < 40 && !found[0]; tries++) {
			if (tries > 0) {
				Thread.sleep(50);
				paint();
			}
			input(new Runnable() {
				public void run() {
					Displayable current = display.getCurrent();
					Vector commands;
					try {
						commands = (Vector) getCommands.invoke(current, new Object[0]);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					for (int i = 0; i < commands.size() && !found[0]; i++) {
						Command c = (Command) commands.elementAt(i);
						if (c.getLabel().equals(label)) {
							found[0] = true;
							// The canvas's commandAction receives every command, together with the
							// displayable it came from.
							canvas.commandAction(c, current);
						}
					}
				}
			});
		}
		if (!found[0])
			throw new AssertionError("no soft key " + label + " on " + display.getCurrent() + " screen "
					+ ChatCanvas.screenState + " menu " + canvas.getMenuState());
	}

	/** The text box that is showing, once it shows. */
	public static TextBox textBox() throws Exception {
		waitFor("a text box", new Check() {
			public boolean done() {
				return display.getCurrent() instanceof TextBox;
			}
		});
		return (TextBox) display.getCurrent();
	}

	/** The value of the current form's field with this label. */
	public static String value(String label) {
		for (int i = 0; i < canvas.currentForm.getItemCount(); i++)
			if (canvas.currentForm.getItemType(i) <= 1 && label.equals(canvas.currentForm.getLabel(i)))
				return canvas.currentForm.getValue(i);
		throw new AssertionError("no field " + label);
	}

	/** Types into the text box that is showing and presses its Lanjut or Kirim key. */
	public static void type(String text, String key) throws Exception {
		TextBox box = textBox();
		box.setString(text);
		command(key);
		// Waits up to 5 s for the text box to go away.
		for (int i = 0; i < 100 && display.getCurrent() == box; i++)
			Thread.sleep(50);
	}

	/** Selects the form row with this label (a field hint or a button) by moving down. */
	public static void select(String label) throws Exception {
		MenuForm form = null;
		for (int i = 0; i < 60; i++) {
			// On screen 8 the rows are in the popup form.
			form = ChatCanvas.screenState == 8 ? canvas.popupForm : canvas.currentForm;
			if (label.equals(form.getLabel(form.getSelectedIndex())))
				return;
			// 30 presses down, then 30 up, to reach rows above the start.
			key(i < 30 ? Canvas.DOWN : Canvas.UP);
		}
		if (!label.equals(form.getLabel(form.getSelectedIndex())))
			throw new AssertionError("no row " + label + " on screen " + ChatCanvas.screenState + " form " + form.formType
					+ " at " + form.getLabel(form.getSelectedIndex()) + " shown " + display.getCurrent());
	}

	/** Fills a form field through its Edit key and text box. */
	public static void fill(String label, String text) throws Exception {
		select(label);
		command("Edit");
		type(text, "Lanjut");
	}

	/** The message of the open menu, its lines joined by spaces. */
	public static String message() {
		Menu menu;
		try {
			menu = menu();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		StringBuffer sb = new StringBuffer();
		// Example: lines "a" and "b" give "a b".
		for (int i = 0; i < menu.lines.size(); i++)
			sb.append(i > 0 ? " " : "").append(menu.lines.elementAt(i));
		return sb.toString();
	}

	public static Displayable current() {
		return display.getCurrent();
	}
}
