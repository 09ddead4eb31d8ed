/*
 * Drives room lists, room search and creation, room users and group chats through the phone as a
 * fresh user from setUp, with Peer objects as the other users. packet builds a record of a given
 * type with the room name in field 1, which the peers send as 705 to create or 703 to join a room;
 * openRooms reaches the room list menu, labels flattens the current menu for whole-label checks,
 * and tab returns the selected contact-list target whose type and names the tests assert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class RoomsTest {
	private String me;

	@Before
	public void setUp() throws Exception {
		me = Phone.newUser("tia");
	}

	static ProfileRecord packet(int type, String name) {
		return new ProfileRecord((short) type).add(1, name);
	}

	private void openRooms() throws Exception {
		Phone.row("Room Chat");
		Phone.choose("Buka Room Chat");
		Phone.waitForMenu(7);
	}

	private static String labels() throws Exception {
		// Labels are joined as ;a;b; so searching for ;name; matches a whole label, never one that
		// merely contains the name.
		StringBuffer sb = new StringBuffer(";");
		for (int i = 0; i < Phone.menu().size(); i++)
			sb.append(Phone.menu().getLabel(i)).append(';');
		return sb.toString();
	}

	private ActiveContact tab() {
		return Phone.canvas.contactList.getTarget(Phone.canvas.contactList.getSelectedIndex());
	}

	/** Job 22: the list with counts and pages, joining, a room chat, leaving; a joined room heads every page's ordering. */
	@Test
	public void roomListJoinChatAndLeave() throws Exception {
		final Peer owner = new Peer("owner");
		String prefix = Peer.unique("kopi");
		// Six rooms share a unique prefix and a seventh is added, so the list runs past one page
		// and Berikutnya has a page 2 to reach.
		for (int i = 0; i < 6; i++)
			owner.request(packet(705, prefix + "_" + i));
		owner.request(packet(705, Peer.unique("ramai")));
		openRooms();
		Phone.choose("More Rooms");
		Phone.waitForMenu(7);
		Phone.choose("Berikutnya");
		Phone.waitForMenu(7);
		assertEquals(2, ChatCanvas.roomPage);
		Phone.choose("Sebelumnya");
		Phone.waitForMenu(7);
		assertEquals(1, ChatCanvas.roomPage);
		Phone.show(34);
		Phone.fill("Nama Room", prefix + "_5");
		Phone.press("Cari");
		Phone.waitForMenu(7);
		Menu list = Phone.menu();
		assertEquals(prefix + "_5", list.getLabel(0));
		Phone.choose(prefix + "_5");
		Phone.settle();
		assertEquals(3, tab().getType());
		assertEquals(prefix + "_5", tab().getRoomName());
		ChatTest.send("halo semua");
		// The arrival line the join broadcasts comes before the user's own line, so the two next
		// calls are read in that order.
		assertEquals(me + " masuk ke room.", owner.next(20, 0).getStringValue((short) 2));
		assertEquals("halo semua", owner.next(20, 0).getStringValue((short) 2));
		// The owner posts a 501 line into the room, naming it in field 5 with chat type 3 in field
		// 6.
		owner.request(new ProfileRecord((short) 501).add(1, 1).add(5, prefix + "_5").add(2, "selamat datang").add(6, 3).add(3, 1));
		Phone.waitFor("the owner's line", new Phone.Check() {
			public boolean done() throws Exception {
				return ChatTest.lastLine(tab()).equals(owner.name + ": selamat datang");
			}
		});
		Phone.choose("Tinggalkan Room");
		Phone.settle();
		assertEquals(10, ChatCanvas.screenState);
		assertTrue(owner.next(20, 0).getStringValue((short) 2).endsWith(me + " keluar."));
		openRooms();
		// After leaving, the room must still show on page one and not on page two, as the server
		// moves each room named in a first-page request ahead of the sorted list.
		assertTrue(labels().indexOf(";" + prefix + "_5;") >= 0);
		Phone.choose("Berikutnya");
		Phone.waitForMenu(7);
		assertTrue(labels().indexOf(";" + prefix + "_5;") < 0);
		Phone.command("Kembali");
		assertEquals(10, Phone.canvas.getMenuState());
		owner.close();
	}

	/** Job 23: search finds nothing, help texts, create a room (an empty name, a taken one). */
	@Test
	public void searchHelpAndCreate() throws Exception {
		Phone.show(34);
		Phone.fill("Nama Room", "tidakadaroomini");
		Phone.press("Cari");
		Phone.waitForMenu(21);
		assertEquals("Tidak ada room dengan nama tidakadaroomini.", Phone.message());
		Phone.command("Kembali");
		Phone.press("Help?");
		Phone.settle();
		assertEquals(35, ChatCanvas.screenState);
		Phone.command("Tutup");
		assertEquals(34, ChatCanvas.screenState);
		Phone.show(11);
		Phone.press("Help?");
		Phone.settle();
		assertEquals(12, ChatCanvas.screenState);
		Phone.command("Tutup");
		Phone.press("Buat");
		// This message comes at once, with no settle, and differs from the server's length error,
		// so the empty name is refused on the phone.
		assertEquals("Nama room baru diperlukan.", Phone.message());
		Phone.command("Kembali");
		String name = Peer.unique("teh");
		Phone.fill("Nama room baru", name);
		Phone.press("Buat");
		Phone.settle();
		assertEquals(name, tab().getRoomName());
		Phone.show(11);
		Phone.fill("Nama room baru", name);
		Phone.press("Buat");
		Phone.waitForMenu(21);
		assertEquals("Room " + name + " sudah ada.", Phone.message());
	}

	/** Job 24: room users: insert a name, a private chat, kick; a kicked user closes the room's tab. */
	@Test
	public void roomUsers() throws Exception {
		String name = Peer.unique("teh");
		Phone.show(11);
		Phone.fill("Nama room baru", name);
		Phone.press("Buat");
		Phone.settle();
		Peer ana = new Peer("ana");
		ana.request(packet(703, name));
		Phone.command("Tulis");
		Phone.command("Sisip Username");
		Phone.waitForMenu(33);
		Phone.choose(ana.name);
		assertEquals(" " + ana.name, Phone.textBox().getString());
		Phone.command("Kembali");
		Phone.choose("Chat Privat");
		Phone.waitForMenu(31);
		Phone.choose(ana.name);
		assertEquals(1, tab().getType());
		assertEquals(ana.name, tab().getUsername());
		Phone.key(Canvas.LEFT);
		Phone.choose("Tendang User");
		Phone.waitForMenu(30);
		Phone.choose(ana.name);
		Phone.waitForMenu(20);
		assertEquals(ana.name + " ditendang dari " + name + ".", Phone.message());
		assertTrue(ana.next(20, 0).getStringValue((short) 2).startsWith("Kamu ditendang"));
		String hers = Peer.unique("susu");
		ana.request(packet(705, hers));
		// The phone joins ana's new room straight through its connection; ana, its owner, then
		// kicks this user with a 706 packet naming this user in field 57.
		Phone.connection().sendRequest((short) 703, hers);
		Phone.idle();
		ana.request(new ProfileRecord((short) 706).add(57, me).add(1, hers));
		Phone.choose("Tinggalkan Room");
		Phone.settle();
		// Leaving after the kick must leave no type 3 tab for that room, so find gives -1.
		assertEquals(-1, Phone.canvas.contactList.find(3, hers, 1));
		ana.close();
	}

	/** Job 25: a group chat from a one-to-one chat, its participants, leaving it; invited to one, its participants. */
	@Test
	public void groupChat() throws Exception {
		Peer ana = ChatTest.friend(me, "ana");
		Peer bob = ChatTest.friend(me, "bob");
		Phone.row(ana.name);
		Phone.key(Canvas.FIRE);
		Phone.choose("Ajak User");
		Phone.waitForMenu(32);
		// Inviting bob from the chat with ana opens a group chat: ana receives the invitation line
		// and bob the chat's name in field 5.
		Phone.choose(bob.name);
		Phone.settle();
		assertEquals(2, tab().getType());
		assertTrue(ana.next(20, 0).getStringValue((short) 2).startsWith(me + " mengajak " + bob.name));
		assertEquals(tab().getRoomName(), bob.next(20, 0).getStringValue((short) 5));
		Phone.choose("Tambah ke Daftar Kontak");
		Phone.waitForMenu(35);
		Phone.choose(bob.name);
		assertEquals(4, ChatCanvas.screenState);
		Phone.command("Kembali");
		Phone.choose("Tutup Chat");
		Phone.settle();
		assertEquals(1, tab().getType());
		assertTrue(ana.next(20, 0).getStringValue((short) 2).endsWith(me + " keluar."));
		bob.request(new ProfileRecord((short) 750).add(2, me));
		Phone.waitFor("bob's group chat", new Phone.Check() {
			public boolean done() throws Exception {
				// Bob's invitation opens a tab somewhere in the list, so each failed check presses
				// RIGHT to move on until a type 2 tab is selected.
				if (Phone.canvas.contactList.getSelectedIndex() >= 0 && tab().getType() == 2)
					return true;
				Phone.key(Canvas.RIGHT);
				return false;
			}
		});
		Phone.choose("Tambah ke Daftar Kontak");
		Phone.waitForMenu(35);
		ana.close();
		bob.close();
	}
}
