package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.projectgoth.Roshan.Main;

public class ImTest {
	/**
	 * Name of the account made in setUp; Phone.account gives every account the password "rahasia".
	 */
	private String me;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		Phone.logout();
		Main.connectionType = Main.tcpConnection;
		me = Phone.account("eko");
	}

	/**
	 * Leaves the phone on menu 24, which later steps choose from.
	 */
	private static void imMenu(String network) throws Exception {
		Phone.choose("IM Lainnya");
		Phone.choose(network);
		Phone.waitForMenu(24);
	}

	/** From the IM list, saves a network's account through Add/Edit IM. */
	private static void save(String network, String username, String password) throws Exception {
		// Starts from the IM list, not from menu 24, so callers back out with Kembali first.
		Phone.choose(network);
		Phone.choose("Add/Edit IM");
		Phone.settle();
		Phone.fill("Username", username);
		Phone.fill("Password", password);
		Phone.press("Simpan");
	}

	/** Job 31 from the menu: a refused sign-in, a refused account not blocking another, the account set up, signing in and out, removing it; none of it for the next user. */
	@Test
	public void accountsFromTheMenu() throws Exception {
		Phone.login(me, "rahasia", true);
		// The MSN address becomes a contact row whose presence fields are watched after sign-in.
		Phone.connection().addContact(null, null, null, null, "teman@msn.example", null, null, -1, false);
		final Contact friend = Phone.row("teman@msn.example");
		imMenu("MSN");
		Phone.choose("Sign In");
		Phone.waitForMenu(21);
		assertEquals("Akun MSN belum diatur.", Phone.message());
		Phone.command("Kembali");
		Phone.choose("Add/Edit IM");
		Phone.settle();
		// A refused sign-in does not stop the setup form, screen 22, from opening.
		assertEquals(22, ChatCanvas.screenState);
		Phone.fill("Username", "saya");
		Phone.fill("Password", "msnpass");
		Phone.press("Simpan");
		Phone.waitForMenu(21);
		assertEquals("Username MSN harus alamat email.", Phone.message());
		// Three Kembali presses leave the alert and the form and return to the IM list that save
		// picks networks from.
		Phone.command("Kembali");
		Phone.command("Kembali");
		Phone.command("Kembali");
		// Yahoo accepts a name without "@", unlike MSN just above.
		save("Yahoo!", "saya", "yahoopass");
		Phone.waitForMenu(24);
		Phone.command("Kembali");
		save("MSN", "saya@msn.example", "msnpass");
		Phone.waitForMenu(24);
		assertTrue(ChatCanvas.msnSignedIn);
		Phone.choose("Sign In");
		Phone.waitForMenu(24);
		assertTrue(ChatCanvas.msnChatEnabled);
		// friend is final so the anonymous Check can read it; waitFor repaints and polls every 50
		// ms, up to 200 times.
		Phone.waitFor("the MSN friend online", new Phone.Check() {
			public boolean done() {
				return friend.msnPresence == 1 && friend.presence == 1;
			}
		});
		Phone.choose("Sign Out");
		Phone.waitForMenu(24);
		assertFalse(ChatCanvas.msnChatEnabled);
		assertEquals(99, friend.msnPresence);
		Phone.choose("Hapus IM");
		// Hapus IM asks first; Lanjut confirms the removal.
		Phone.command("Lanjut");
		Phone.waitForMenu(24);
		assertFalse(ChatCanvas.msnSignedIn);
		Phone.logout();
		Phone.login(Phone.account("fitri"), "rahasia");
		imMenu("Yahoo!");
		Phone.choose("Add/Edit IM");
		Phone.settle();
		// A second account on the same phone finds the Yahoo form empty.
		assertEquals("", Phone.value("Username"));
	}

	/** Job 31 after login: the setup forms of IMs not set up, then the sign-in round skips one that fails. */
	@Test
	public void setupFormsAndSignInRound() throws Exception {
		// Prepares the other user so that the name "dipakai" is later refused; the two alerts
		// below report that.
		Peer other = new Peer("lain");
		other.request(new ProfileRecord((short) 906).add(18, "dipakai").add(19, "x").add(24, "dipakai").add(25, "x"));
		other.request(new ProfileRecord((short) 206).add(1, 4).add(2, 1).add(3, 0));
		other.request(new ProfileRecord((short) 206).add(1, 6).add(2, 1).add(3, 0));
		// These settings are set before login so the login leads into the setup forms; logout is
		// what clears them.
		ChatCanvas.writeSetting(4, 1);
		ChatCanvas.writeSetting(5, 1);
		ChatCanvas.writeSetting(3, 1);
		// submitLogin returns once the progress menu closes, leaving the first setup form open for
		// imType 85.
		Phone.submitLogin(me, "rahasia", false);
		assertEquals(22, ChatCanvas.screenState);
		assertEquals(85, Phone.canvas.imType);
		Phone.fill("Username", "eko@msn.example");
		Phone.fill("Password", "rahasia");
		Phone.press("Simpan");
		Phone.settle();
		// The forms come in imType order 85, 86, 87; the second and third get the refused name.
		for (int im = 86; im <= 87; im++) {
			assertEquals(im, Phone.canvas.imType);
			Phone.fill("Username", "dipakai");
			Phone.fill("Password", "rahasia");
			Phone.press("Simpan");
			Phone.settle();
		}
		// Each refused sign-in raises its own alert, one after the other; each Kembali dismisses
		// one.
		for (int alert = 0; alert < 2; alert++) {
			Phone.waitForMenu(21);
			assertEquals("Akun dipakai sedang dipakai.", Phone.message());
			Phone.command("Kembali");
			Phone.settle();
		}
		assertEquals(10, ChatCanvas.screenState);
		assertEquals(0, ChatCanvas.readSetting(3));
		assertTrue(ChatCanvas.msnChatEnabled);
		assertFalse(ChatCanvas.yahooChatEnabled);
		assertEquals(0, ChatCanvas.readSetting(5));
		Phone.logout();
		// Only setting 5 is set again, so the next login retries just that IM; it fails once more
		// and is cleared, leaving no menu open.
		ChatCanvas.writeSetting(5, 1);
		Phone.submitLogin(me, "rahasia", false);
		Phone.waitForMenu(21);
		Phone.command("Kembali");
		Phone.settle();
		assertEquals(0, Phone.canvas.getMenuState());
		assertEquals(0, ChatCanvas.readSetting(5));
		other.close();
	}
}
