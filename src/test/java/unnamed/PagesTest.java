/*
 * Checks the page viewer by reaching pages through uploads, menus, a login announcement, peers'
 * pushes and profile links. setUp signs in a new user for each test. page() is the shared wait. It
 * polls until screen 48 shows, uploadState is 3 and the viewer has laid out its items. It then
 * returns those items' text slots so tests can look for expected lines. Peers act as second users
 * sending records to the phone, and each test closes its peer at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import server.ChatServer;

public class PagesTest {
	private String me;

	@Before
	public void setUp() throws Exception {
		me = Phone.newUser("nina");
	}

	/**
	 * A new TYPE_INT_RGB image is all zero pixels; only its size matters here, as PNG bytes to
	 * upload or send.
	 */
	static byte[] picture(int width, int height) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * Reads the private photoSender field by reflection; it is null until a viewer exists, which
	 * page() checks.
	 */
	static PhotoSender viewer() throws Exception {
		return (PhotoSender) Phone.field("photoSender");
	}

	/** Waits until the page and its pictures are in, and returns the page's lines. */
	static Vector page() throws Exception {
		// A one-element array lets the anonymous Check hand back the items it read.
		final Vector[] laidOut = { null };
		Phone.waitFor("the page", new Phone.Check() {
			public boolean done() throws Exception {
				laidOut[0] = viewer() == null ? null : (Vector) ChatTest.field(viewer(), "items");
				return ChatCanvas.screenState == 48 && ChatCanvas.uploadState == 3 && laidOut[0] != null;
			}
		});
		Vector items = laidOut[0];
		Vector texts = new Vector();
		// Each item is an Object[]; j takes 1 then 3, the two text slots, and a null slot is
		// skipped, so an item with text only at index 1 yields one line.
		for (int i = 0; i < items.size(); i++)
			for (int j = 1; j < 4; j += 2)
				if (((Object[]) items.elementAt(i))[j] != null)
					texts.addElement(((Object[]) items.elementAt(i))[j]);
		return texts;
	}

	/** Job 26: ProfileKu's form, its pictures, a community link to a profile, paging keys, Tutup Jendela. */
	@Test
	public void pagesFormsLinksAndPictures() throws Exception {
		Phone.connection().uploadPhoto((short) 1, picture(40, 30), (short) 1);
		page();
		Phone.connection().uploadPhoto((short) 1, picture(30, 40), (short) 1);
		// page() is called inside the Check, so each poll waits for a whole page; the loop ends
		// once the second picture makes five lines.
		Phone.waitFor("the second picture", new Phone.Check() {
			public boolean done() throws Exception {
				return page().size() == 5;
			}
		});
		assertEquals(2, ChatCanvas.uploadTotal);
		assertEquals(3, ChatCanvas.uploadProgress);
		assertEquals("Pemuatan Komplit", PhotoSender.statusText);
		Phone.choose("Tutup Jendela");
		assertEquals(10, ChatCanvas.screenState);

		Phone.choose("ProfileKu");
		assertTrue(page().contains("Username: " + me));
		// FIRE opens a text box; the typed status is sent with Lanjut, and sendInProgress is true
		// right after.
		Phone.key(Canvas.FIRE);
		Phone.type("lagi santai", "Lanjut");
		assertTrue(ChatCanvas.sendInProgress);
		Phone.command("Pilih");
		page();
		Phone.number(Canvas.KEY_NUM9);
		Phone.number(Canvas.KEY_NUM3);
		Phone.command("Tutup");
		Peer ana = new Peer("ana");
		Phone.choose("Komunitas mig33");
		assertTrue(page().contains(ana.name));
		// Element 1 of the selection is the link; DOWN moves on until the link, with the
		// "page:profile?u=" prefix cut off, equals the peer's name.
		while (!ana.name.equals(viewer().getSelection()[1].substring("page:profile?u=".length())))
			Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		assertTrue(page().contains("Username: " + ana.name));
		Phone.command("Tutup");
		// Signing in again shows that the status typed above is still on the profile page.
		Phone.logout();
		Phone.login(me, "rahasia");
		Phone.choose("ProfileKu");
		assertTrue(page().contains("lagi santai"));
		Phone.command("Tutup");
		ana.close();
	}

	/** Job 26: an announcement page at login, a page alert when mail comes, the server's menu item. */
	@Test
	public void announcementAlertAndServerItems() throws Exception {
		Phone.logout();
		// ChatServer.announcement is static, so the finally block resets it even when the check
		// fails and later logins are not affected.
		ChatServer.announcement = "page:community";
		Phone.submitLogin(me, "rahasia", false);
		try {
			assertTrue(((String) page().elementAt(0)).startsWith("Online: "));
		} finally {
			ChatServer.announcement = null;
		}
		Phone.command("Tutup");
		assertEquals(10, ChatCanvas.screenState);
		Peer ana = new Peer("ana");
		// Field 57 addresses the record to this user; the page line joins the sender's name and
		// field 2.
		ana.request(new ProfileRecord((short) 500).add(1, 9).add(57, me).add(2, "surat untukmu").add(3, 1));
		assertTrue(page().contains(ana.name + ": surat untukmu"));
		Phone.command("Tutup");
		// row selects the group row, so Info Group opens a page titled with its name.
		Phone.row("Teman");
		Phone.choose("Info Group");
		page();
		assertEquals("Teman", ChatTest.field(viewer(), "title"));
		ana.close();
	}

	/** Job 29: a received photo opens menu 37; Ok shows it, No drops the next one. */
	@Test
	public void fileReceived() throws Exception {
		Peer ana = new Peer("ana");
		// The picture rides in field 4; the same record is sent twice, once for Ok and once for
		// No.
		ProfileRecord photo = new ProfileRecord((short) 500).add(1, 1).add(57, me).add(2, "foto").add(3, 2);
		photo.addField(new ProfileField((short) 4, picture(20, 20)));
		ana.request(photo);
		Phone.waitForMenu(37);
		assertEquals(ana.name + " mengirim foto.", Phone.message());
		Phone.command("Ok");
		assertTrue(page().contains("Dari " + ana.name));
		Phone.command("Tutup");
		ana.request(photo);
		Phone.waitForMenu(37);
		Phone.command("No");
		assertEquals(0, Phone.canvas.getMenuState());
		// After No, no menu stays open and no message waits to be shown.
		assertNull(Phone.canvas.peekPendingMessage());
		ana.close();
	}

	/** Jobs 10 and 18, their pages: Tampilkan User on a request, a chat partner's profile closed back to the chat. */
	@Test
	public void profilesFromRequestAndChat() throws Exception {
		Peer ana = new Peer("ana");
		// The request opens the form on screen 8, where Phone.select reads popupForm rather than
		// currentForm.
		ana.request(new ProfileRecord((short) 400).add(57, me).add(51, -1));
		Phone.waitFor("the request form", new Phone.Check() {
			public boolean done() {
				return ChatCanvas.screenState == 8;
			}
		});
		Phone.press("Tampilkan User");
		assertTrue(page().contains("Username: " + ana.name));
		Phone.command("Tutup");
		Phone.press("Tolak");
		Phone.settle();
		ana.request(ChatTest.message(me, "lihat profilku"));
		// The chat message opens a tab at target 0; RIGHT moves to it, and closing the profile
		// returns to the chat, screen 6.
		Phone.waitFor("the tab", new Phone.Check() {
			public boolean done() {
				return Phone.canvas.contactList.getTarget(0) != null;
			}
		});
		Phone.key(Canvas.RIGHT);
		Phone.choose("Tampilkan Profile User");
		assertTrue(page().contains("Username: " + ana.name));
		Phone.choose("Tutup Jendela");
		assertEquals(6, ChatCanvas.screenState);
		ana.close();
	}
}
