/*
 * Exercises chatting from the logged-in list: one-to-one tabs, emoticons, the chat menu, SMS,
 * calls, invitations and mail. setUp makes a fresh user for each test, and Peer clients act as the
 * other users, with Phone.waitFor used wherever a change arrives asynchronously rather than from a
 * key press. The static helpers are shared: friend sets up an accepted contact, message builds a
 * chat record, send types through the Tulis command, lastLine reads a chat's newest line and field
 * reads a private field, which AccountTest also uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ChatTest {
	private String me;

	@Before
	public void setUp() throws Exception {
		me = Phone.newUser("rudi");
	}

	static Peer friend(String me, String prefix) throws Exception {
		Peer peer = new Peer(prefix);
		// The contact is added straight through the connection; the peer waits for the kind-14
		// record this produces before replying, then Phone.row selects the new row and Phone.idle
		// lets the phone settle.
		Phone.connection().addContact(null, null, peer.name, null, null, null, null, -1, false);
		peer.next(14, 0);
		peer.request(new ProfileRecord((short) 413).add(57, me).add(61, 1).add(60, 0).add(51, -1));
		Phone.row(peer.name);
		Phone.idle();
		return peer;
	}

	static ProfileRecord message(String to, String text) {
		return new ProfileRecord((short) 500).add(1, 1).add(57, to).add(2, text).add(3, 1);
	}

	static void send(String text) throws Exception {
		Phone.command("Tulis");
		Phone.type(text, "Kirim");
	}

	static String lastLine(final ActiveContact chat) throws Exception {
		// lines is a Vector of line Vectors; element 0 of the last line is skipped and the
		// remaining elements are joined in order into one string.
		Vector lines = (Vector) field(chat, "lines");
		Vector line = (Vector) lines.lastElement();
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i < line.size(); i++)
			sb.append(line.elementAt(i));
		return sb.toString();
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Job 16: open a chat from the list, send and receive, a second chat opens a tab, scroll, close. */
	@Test
	public void chatOneToOne() throws Exception {
		Peer ana = friend(me, "ana");
		// FIRE on the selected friend opens the chat screen, 6, whose tab is target 0.
		Phone.key(Canvas.FIRE);
		assertEquals(6, ChatCanvas.screenState);
		final ActiveContact chat = Phone.canvas.contactList.getTarget(0);
		send("halo ana");
		assertEquals("halo ana", ana.next(20, 0).getStringValue((short) 2));
		ana.request(message(me, "halo juga"));
		Phone.waitFor("the reply", new Phone.Check() {
			public boolean done() throws Exception {
				return lastLine(chat).equals(ana.name + ": halo juga");
			}
		});
		// A message from bob, who isn't a contact, opens a second tab without moving the selection
		// off ana's; his tab carries cid -1.
		Peer bob = new Peer("bob");
		bob.request(message(me, "ini bob"));
		Phone.waitFor("bob's tab", new Phone.Check() {
			public boolean done() {
				return Phone.canvas.contactList.getTarget(1) != null;
			}
		});
		assertEquals(0, Phone.canvas.contactList.getSelectedIndex());
		Phone.key(Canvas.RIGHT);
		assertEquals(bob.name, Phone.canvas.contactList.getTarget(1).getUsername());
		assertEquals(-1, Phone.canvas.contactList.getTarget(1).getCid());
		// Moving right past the last tab returns to the list, 10, and two lefts come back to ana's
		// tab.
		Phone.key(Canvas.RIGHT);
		assertEquals(10, ChatCanvas.screenState);
		Phone.key(Canvas.LEFT);
		Phone.key(Canvas.LEFT);
		// Twenty messages fill the chat; once the last has arrived the view sits at the bottom, so
		// only scrolling up moves it.
		for (int i = 0; i < 20; i++)
			ana.request(message(me, "pesan " + i));
		Phone.waitFor("the messages", new Phone.Check() {
			public boolean done() throws Exception {
				return lastLine(chat).endsWith("pesan 19");
			}
		});
		assertFalse(chat.scrollDown());
		assertTrue(chat.scrollUp());
		Phone.choose("Tutup Chat");
		// Closing ana's chat moves bob's tab to index 0.
		assertEquals(bob.name, Phone.canvas.contactList.getTarget(0).getUsername());
		ana.close();
		bob.close();
	}

	/** Job 17: the panel's pictures load from the server; Sisip puts the emoticon in the message. */
	@Test
	public void emoticons() throws Exception {
		final Peer ana = friend(me, "ana");
		Phone.key(Canvas.FIRE);
		Phone.command("Tulis");
		Phone.command("Sisip Emoticon");
		assertEquals(7, ChatCanvas.screenState);
		Phone.key(Canvas.RIGHT);
		Phone.waitFor("the pictures", new Phone.Check() {
			public boolean done() throws Exception {
				// The panel's private image table must reach six pictures before Sisip is pressed.
				return ((java.util.Hashtable) field(Phone.canvas.chatPanel, "images")).size() == 6;
			}
		});
		Phone.command("Sisip");
		// The text box already holds ":( " from Sisip, so appending "hai" sends ":( hai".
		Phone.type(Phone.textBox().getString() + "hai", "Kirim");
		assertEquals(":( hai", ana.next(20, 0).getStringValue((short) 2));
		Vector parts = Phone.canvas.chatPanel.encodeText("a :) b");
		// With emoticons on, ":)" becomes its own part, index 0; switched off, the whole text
		// stays one part.
		assertEquals(new Integer(0), parts.elementAt(1));
		ChatCanvas.emoticonsEnabled = 0;
		assertEquals(1, Phone.canvas.chatPanel.encodeText("a :) b").size());
		ChatCanvas.emoticonsEnabled = 1;
		ana.close();
	}

	/** Jobs 18 and 15: add a stranger who wrote from the chat menu, then block another. */
	@Test
	public void chatMenuAddsAndBlocks() throws Exception {
		final Peer bob = new Peer("bob");
		bob.request(message(me, "kenalan"));
		Phone.waitFor("bob's tab", new Phone.Check() {
			public boolean done() {
				return Phone.canvas.contactList.getTarget(0) != null;
			}
		});
		Phone.key(Canvas.RIGHT);
		Phone.choose("Tambah ke Daftar Kontak");
		assertEquals(4, ChatCanvas.screenState);
		Phone.press("Lanjut");
		Phone.settle();
		assertEquals(6, ChatCanvas.screenState);
		// Confirms the add reached bob before the block.
		bob.next(14, 0);

		Phone.choose("Block User");
		assertEquals("Kamu yakin untuk memblok " + bob.name + " ?", Phone.message());
		Phone.command("Lanjut");
		Phone.settle();
		assertEquals(0, Phone.canvas.getMenuState());
		ProfileRecord refused = new ProfileRecord((short) 500).add(1, 1).add(57, me).add(2, "halo?").add(3, 1);
		bob.request(refused);
		// A refused message gives nothing to wait for, so the test sleeps a fixed 300 ms and
		// checks the chat still ends with the earlier message.
		Thread.sleep(300);
		assertTrue(lastLine(Phone.canvas.contactList.getTarget(0)).endsWith("kenalan"));
		bob.close();
	}

	/** Jobs 19, 20 and 21: SMS, a call-back after its cost, an invitation; each the server prints. */
	@Test
	public void smsCallAndInvite() throws Exception {
		Phone.choose("Kirim SMS");
		Phone.type("apa kabar", "Lanjut");
		Phone.type("62855111", "Lanjut");
		Phone.waitForMenu(20);
		assertEquals("SMS terkirim ke 62855111.", Phone.message());
		Phone.command("Lanjut");
		assertNotNull(Phone.printed("SMS to 62855111: " + me + ": apa kabar"));

		Phone.choose("Buat Panggilan");
		assertEquals(17, ChatCanvas.screenState);
		Phone.fill("Nomor Tujuan", "1555123");
		Phone.press("Panggil Sekarang");
		Phone.waitForMenu(22);
		// The cost screen must be confirmed before the call goes ahead; the server then prints the
		// call-back line with the phone's own number.
		assertTrue(Phone.message().startsWith("Biaya panggilan ke 1555123: Rp 3000"));
		Phone.command("Lanjut");
		Phone.waitForMenu(20);
		Phone.command("Lanjut");
		assertNotNull(Phone.printed("CALL: ringing " + ChatCanvas.myNumber + " for " + me + ", then connecting 1555123"));

		Phone.choose("Ajak Temen");
		assertEquals(me, Phone.value("Nama kamu"));
		// The five-digit number is refused and the ten-digit one accepted.
		Phone.fill("Nomor HP", "62856");
		Phone.press("Ajak Teman");
		Phone.waitForMenu(21);
		assertEquals("Nomor HP tidak valid.", Phone.message());
		Phone.command("Kembali");
		Phone.fill("Nomor HP", "6285612345");
		Phone.press("Ajak Teman");
		Phone.waitForMenu(20);
		assertNotNull(Phone.printed("SMS to 6285612345: " + me + " mengajak kamu"));
	}

	/** Job 19, mail: an offline contact offers Kirim Surat, and the server keeps the mail. */
	@Test
	public void mailToOfflineContact() throws Exception {
		Peer ana = friend(me, "ana");
		// Closing ana and logging in again makes her show presence 99, and the menu then offers
		// Kirim Surat.
		ana.close();
		Phone.logout();
		Phone.login(me, "rahasia", true);
		Phone.row(ana.name);
		assertEquals(99, Phone.row(ana.name).presence);
		Phone.choose("Kirim Surat");
		Phone.type("sampai jumpa", "Lanjut");
		Phone.waitForMenu(20);
		assertEquals("Surat terkirim ke " + ana.name + ".", Phone.message());
		Phone.command("Lanjut");
		// After sending, the last row in the store has type 4.
		assertEquals(4, Phone.canvas.contactStore.getContact(Phone.canvas.contactStore.getCount() - 1).type);
	}
}
