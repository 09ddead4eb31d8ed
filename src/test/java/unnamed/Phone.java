package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM under MicroEmulator's headless device and
 * drives the running ChatCanvas through its keys and soft-key commands, the way the emulator
 * hands them on.
 */
public class Phone {
	public static ChatCanvas canvas;
	private static Display display;

	public static synchronized ChatCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "com.projectgoth.Roshan.Main" });
			for (int i = 0; i < 200 && canvas == null; i++) {
				Thread.sleep(50);
				if (MIDletBridge.getCurrentMIDlet() != null) {
					display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
					if (display.getCurrent() instanceof ChatCanvas)
						canvas = (ChatCanvas) display.getCurrent();
				}
			}
			waitFor("the splash to end", new Check() {
				public boolean done() {
					return !ChatCanvas.showSplash && ChatCanvas.screenState != 0;
				}
			});
		}
		paint();
		return canvas;
	}

	public interface Check {
		boolean done() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		for (int i = 0; i < 200; i++) {
			paint();
			if (check.done())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Draws the screen as the emulator would; ChatCanvas builds its forms while painting. */
	public static void paint() {
		synchronized (canvas) {
			canvas.paint(Image.createImage(ChatCanvas.screenWidth, ChatCanvas.screenHeight).getGraphics());
		}
	}

	/** Presses a game key: Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
	public static void key(int gameAction) {
		canvas.keyPressed(canvas.getKeyCode(gameAction));
		paint();
	}

	public static void keys(int gameAction, int times) {
		for (int i = 0; i < times; i++)
			key(gameAction);
	}

	/** Presses a number key, Canvas.KEY_NUM0 to KEY_NUM9. */
	public static void number(int keyCode) {
		canvas.keyPressed(keyCode);
		paint();
	}

	/** Presses the soft key with this label on whatever is showing: the canvas or a text box. */
	public static void command(String label) throws Exception {
		Displayable current = display.getCurrent();
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(current, new Object[0]);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				canvas.commandAction(c, current);
				paint();
				return;
			}
		}
		throw new AssertionError("no soft key " + label + " on " + current);
	}

	/** Types into the text box that is showing and presses its Lanjut or Kirim key. */
	public static void type(String text, String key) throws Exception {
		waitFor("a text box", new Check() {
			public boolean done() {
				return display.getCurrent() instanceof TextBox;
			}
		});
		TextBox box = (TextBox) display.getCurrent();
		box.setString(text);
		command(key);
		for (int i = 0; i < 20 && display.getCurrent() == box; i++)
			Thread.sleep(50);
	}

	/** Selects the form row with this label (a field hint or a button) by moving down. */
	public static void select(String label) {
		MenuForm form = ChatCanvas.screenState == 8 ? canvas.popupForm : canvas.currentForm;
		for (int i = 0; i < 60 && !label.equals(form.getLabel(form.getSelectedIndex())); i++)
			key(i < 30 ? Canvas.DOWN : Canvas.UP);
		if (!label.equals(form.getLabel(form.getSelectedIndex())))
			throw new AssertionError("no row " + label);
	}

	/** Fills a form field through its Edit key and text box. */
	public static void fill(String label, String text) throws Exception {
		select(label);
		command("Edit");
		type(text, "Lanjut");
	}

	/** The message of the open menu, its lines joined by spaces. */
	public static String message() {
		Menu menu = canvas.getMenuState() == 21 ? canvas.errorMenu : canvas.getMenuState() == 20 ? canvas.announcementMenu
				: canvas.getMenuState() == 23 ? canvas.inviteMenu : canvas.getMenuState() == 22 ? canvas.confirmMenu
						: canvas.actionMenu;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < menu.lines.size(); i++)
			sb.append(i > 0 ? " " : "").append(menu.lines.elementAt(i));
		return sb.toString();
	}

	public static Displayable current() {
		return display.getCurrent();
	}
}
