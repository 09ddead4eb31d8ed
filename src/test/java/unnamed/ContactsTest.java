/*
 * Covers the contact list: moving, collapsing and expanding groups, adding contacts, answering
 * requests, editing, moving and deleting contacts, managing groups, presence and blocking. Each
 * test starts from a fresh user on the list screen, 10, and checks rows through the shared
 * ContactStore, so counts below are of rows as the store holds them. Peers play the other users;
 * records they receive are read with next, and changes that reach the phone asynchronously are
 * awaited with waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ContactsTest {
	private String me;
	private ContactStore store;

	@Before
	public void setUp() throws Exception {
		me = Phone.newUser("lia");
		assertEquals(10, ChatCanvas.screenState);
		store = Phone.canvas.contactStore;
	}

	/** A peer that added this phone's user, accepted so the phone sees its presence. */
	private Peer friend(String prefix) throws Exception {
		// Same steps as ChatTest.friend except the reply carries 0 in field 61 instead of 1.
		Peer peer = new Peer(prefix);
		Phone.connection().addContact(null, null, peer.name, null, null, null, null, -1, false);
		peer.next(14, 0);
		peer.request(new ProfileRecord((short) 413).add(57, me).add(61, 0).add(60, 0).add(51, -1));
		Phone.row(peer.name);
		Phone.idle();
		return peer;
	}

	private void waitUntil(String what, Phone.Check check) throws Exception {
		Phone.waitFor(what, check);
	}

	/** Job 8: groups, presence, the rooms row; keys 3, 9, 1 and 7; offline contacts hidden. */
	@Test
	public void listMovesExpandsAndCollapses() throws Exception {
		final Peer ana = friend("ana");
		final Peer bob = friend("bob");
		// ana replied, so she shows presence 1; once bob's peer closes, his row is hidden and the
		// count drops to 4.
		assertEquals(1, Phone.row(ana.name).presence);
		bob.close();
		waitUntil("bob to go offline and be hidden", new Phone.Check() {
			public boolean done() {
				return store.getCount() == 4;
			}
		});
		assertEquals("Teman", store.getContact(0).groupName);
		assertEquals(3, store.getContact(2).type);
		// The group row still counts two members though bob's row is hidden.
		assertEquals(2, store.getContact(0).memberCount);
		Phone.connection().createGroup("Kerja");
		Phone.row("Kerja");
		Phone.row("Teman");
		// With Teman selected key 9 lands on Kerja, and keys 1 then 3 collapse the first group
		// while the count stays 4.
		Phone.number(Canvas.KEY_NUM9);
		assertEquals("Kerja", store.getContact(store.getSelectedPosition()).groupName);
		Phone.number(Canvas.KEY_NUM1);
		Phone.number(Canvas.KEY_NUM3);
		assertTrue(store.getContact(0).collapsed);
		assertEquals(4, store.getCount());
		Phone.number(Canvas.KEY_NUM3);
		Phone.row(ana.name);
		// From ana's row, key 7 selects her group's row, Teman.
		Phone.number(Canvas.KEY_NUM7);
		assertEquals("Teman", store.getContact(store.getSelectedPosition()).groupName);
		assertEquals(4, store.getCount());
		// Expand shows one more row, 5, and Collapse returns to 4.
		Phone.choose("Expand");
		assertEquals(5, store.getCount());
		Phone.choose("Collapse");
		assertEquals(4, store.getCount());
		Phone.key(Canvas.RIGHT);
		// RIGHT from the list leaves no chat tab selected, index -1, since no chat is open.
		assertEquals(-1, Phone.canvas.contactList.getSelectedIndex());
		ana.close();
	}

	/** Job 9: by username (a mistake, then with two groups the picker), by phone number, by MSN id. */
	@Test
	public void addContacts() throws Exception {
		Peer ana = new Peer("ana");
		Phone.choose("Tambah Kontak");
		Phone.press("mig33");
		assertEquals(4, ChatCanvas.screenState);
		Phone.fill("Username mig33", "tidakada");
		Phone.press("Lanjut");
		// An unknown username shows the error screen, 21, naming it in the message.
		Phone.waitForMenu(21);
		assertEquals("User tidakada tidak ditemukan.", Phone.message());
		Phone.command("Kembali");
		Phone.connection().createGroup("Kerja");
		Phone.row("Kerja");
		Phone.show(4);
		Phone.fill("Username mig33", ana.name);
		Phone.press("Lanjut");
		// With a second group the add opens a group picker, menu 8, and ana then receives the add
		// with this user's name in field 57.
		assertEquals(8, Phone.canvas.getMenuState());
		Phone.choose("Kerja");
		assertEquals(me, ana.next(14, 0).getStringValue((short) 57));
		Phone.logout();
		Phone.login(me, "rahasia", true);
		Contact added = Phone.row(ana.name);
		// After logging in again ana's row is hidden, and the row above it is the Kerja group.
		assertTrue(added.isHidden());
		assertEquals(store.getContact(store.getSelectedPosition() - 1).groupName, "Kerja");

		// Screen 3 offers contact kinds; a phone contact takes a number, a display name and a
		// group.
		Phone.show(3);
		Phone.press("Nomor HP");
		Phone.type("62899123", "Lanjut");
		Phone.type("Ibu", "Lanjut");
		Phone.choose("Teman");
		assertEquals("62899123", Phone.row("Ibu").mobileNumber);

		Phone.show(3);
		Phone.press("MSN");
		Phone.type("ana@mail.example", "Lanjut");
		assertEquals("ana@mail.example", Phone.row("ana@mail.example").msnId);
		ana.close();
	}

	/** Job 10: a request opens form 8; Ijinkan adds the user back and shares the number; Tolak drops another request. */
	@Test
	public void contactRequests() throws Exception {
		Peer ana = new Peer("ana");
		final Peer bob = new Peer("bob");
		ana.request(new ProfileRecord((short) 400).add(57, me).add(51, -1));
		bob.request(new ProfileRecord((short) 400).add(57, me).add(51, -1));
		Phone.waitFor("the request form", new Phone.Check() {
			public boolean done() {
				return ChatCanvas.screenState == 8;
			}
		});
		assertTrue(Phone.canvas.popupForm.getLabel(0).startsWith(ana.name));
		int share = 0;
		// The Share Mobile row is found by its value rather than a fixed index, then edited before
		// Ijinkan.
		while (!"Share Mobile".equals(Phone.canvas.popupForm.getValue(share)))
			share++;
		Phone.select(Phone.canvas.popupForm.getLabel(share));
		Phone.command("Edit");
		Phone.press("Ijinkan");
		// Allowing with sharing on sends ana a message about the shared number; her later kind-11
		// records are drained until field 63 is 0.
		assertTrue(ana.next(10, 0).getStringValue((short) 2).startsWith(me + " berbagi nomor HP"));
		while (ana.next(11, 0).getIntValue((short) 63) != 0)
			;
		// bob's request only shows after ana's is handled; Tolak drops it and the pending queue
		// empties back at the list.
		Phone.waitFor("the second request", new Phone.Check() {
			public boolean done() {
				return ChatCanvas.screenState == 8 && Phone.canvas.popupForm.getLabel(0).startsWith(bob.name);
			}
		});
		Phone.press("Tolak");
		Phone.waitFor("the list", new Phone.Check() {
			public boolean done() {
				return ChatCanvas.screenState == 10 && Phone.canvas.pendingRequests.isEmpty();
			}
		});
		assertEquals(1, Phone.row(ana.name).presence);
		assertEquals(4, store.getCount());
		ana.close();
		bob.close();
	}

	/** Jobs 11 and 12: details shown and updated (an empty name refused), moved, then deleted. */
	@Test
	public void detailsMoveAndDelete() throws Exception {
		Peer ana = friend("ana");
		Phone.choose("Tampilkan Details");
		assertEquals(9, ChatCanvas.screenState);
		// Value 4 of the details form holds ana's username.
		assertEquals(ana.name, Phone.canvas.currentForm.getValue(4));
		Phone.fill("Tampilan Nama", "");
		Phone.press("Perbaharui");
		assertEquals("Tampilan Nama diperlukan.", Phone.message());
		Phone.command("Kembali");
		Phone.fill("Tampilan Nama", "Ana Kecil");
		Phone.fill("MSN Username", "ana@msn.example");
		Phone.press("Perbaharui");
		// Both display name and MSN id are saved, so the row is found by its new name.
		assertEquals("ana@msn.example", Phone.row("Ana Kecil").msnId);

		Phone.connection().createGroup("Kerja");
		Phone.row("Kerja");
		Phone.row("Ana Kecil");
		Phone.choose("Move to Group");
		Phone.choose("Kerja");
		Phone.waitFor("the move", new Phone.Check() {
			public boolean done() {
				// The group name is checked for null before comparing, so a row without one
				// doesn't throw while waiting.
				return store.getContact(1).groupName != null && store.getContact(1).groupName.equals("Kerja");
			}
		});
		Phone.row("Ana Kecil");
		Phone.choose("Hapus Kontak");
		Phone.command("Lanjut");
		Phone.waitFor("the delete", new Phone.Check() {
			public boolean done() {
				// Deleting ana brings the count back to 4.
				return store.getCount() == 4;
			}
		});
		ana.close();
	}

	/** Job 13: add and rename a group; deleting refuses a full group and the last one. */
	@Test
	public void groups() throws Exception {
		Peer ana = friend("ana");
		Phone.choose("Tambah Group");
		Phone.type("Kantor", "Lanjut");
		Phone.row("Kantor");
		Phone.choose("Ganti nama Group");
		Phone.type("Kerja", "Lanjut");
		Phone.row("Kerja");
		Phone.choose("Hapus Group");
		Phone.command("Lanjut");
		Phone.waitFor("the delete", new Phone.Check() {
			public boolean done() {
				// Deleting the renamed, empty group leaves one group, Teman.
				return store.getGroups().size() == 1;
			}
		});
		Phone.row("Teman");
		Phone.choose("Hapus Group");
		// Teman still holds ana, so the delete is refused; two Kembali return to the list.
		assertEquals("Group harus kosong dan harus tidak berisi kontak yang tersembunyi.", Phone.message());
		Phone.command("Kembali");
		Phone.command("Kembali");
		Phone.row(ana.name);
		Phone.choose("Hapus Kontak");
		Phone.command("Lanjut");
		Phone.row("Teman");
		Phone.choose("Hapus Group");
		// With ana deleted Teman is empty, but as the last group it is still refused.
		assertEquals("Kamu harus memiliki paling sedikit satu group.", Phone.message());
		ana.close();
	}

	/** Job 14: each presence reaches a friend; Terlihat Offline shows as offline. */
	@Test
	public void presence() throws Exception {
		Peer ana = friend("ana");
		ana.request(new ProfileRecord((short) 400).add(57, me).add(51, -1));
		String[] labels = { "Sibuk", "Pergi", "Terlihat Offline", "Online" };
		// Labels pair by index with the value ana must see in field 62: Sibuk 3, Pergi 4, Terlihat
		// Offline 99, Online 1.
		int[] values = { 3, 4, 99, 1 };
		for (int i = 0; i < labels.length; i++) {
			Phone.choose("Atur Kehadiran");
			Phone.choose(labels[i]);
			Phone.waitForMenu(0);
			ProfileRecord change = ana.next(13, 0);
			// Kind-13 records about other users are skipped until one names this user.
			while (!me.equals(change.getStringValue((short) 57)))
				change = ana.next(13, 0);
			assertEquals(values[i], change.getIntValue((short) 62));
		}
		ana.close();
	}

	/** Job 15 (the list part): the blocked users list and Unblock. */
	@Test
	public void blockedUsers() throws Exception {
		Peer ana = friend("ana");
		Phone.choose("Pengaturan");
		Phone.choose("Blocked Users");
		Phone.waitForMenu(21);
		assertEquals("Tidak ada user yang diblok.", Phone.message());
		Phone.command("Kembali");
		Phone.command("Kembali");
		// Blocking is done through the connection directly, after which the list opens as menu 34
		// with ana in it.
		Phone.connection().setBlocked(ana.name, true);
		Phone.idle();
		Phone.choose("Pengaturan");
		Phone.choose("Blocked Users");
		Phone.waitForMenu(34);
		Phone.choose(ana.name);
		Phone.waitForMenu(21);
		Phone.command("Kembali");
		// Choosing ana shows a result screen, and Kembali returns to menu 3.
		assertEquals(3, Phone.canvas.getMenuState());
		ana.close();
	}
}
