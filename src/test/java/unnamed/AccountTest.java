/*
 * Drives account flows end to end through the Phone helper: choosing a connection, registering and
 * activating, logging in and out, recovering details and a server announcement. setUp starts the
 * phone, logs out and resets the connection type to TCP, so each test begins logged out whatever
 * the previous one left. Changes to shared values such as ServerConfig.port, setting 13 or
 * ChatServer.announcement are undone in finally blocks so a failed step doesn't carry into later
 * tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.projectgoth.Roshan.Main;

import server.ChatServer;

public class AccountTest {
	@Before
	public void setUp() throws Exception {
		Phone.start();
		Phone.logout();
		Main.connectionType = Main.tcpConnection;
	}

	/** Job 2: TCP and HTTP tests lead to 43; a Manual server that doesn't answer shows an error. */
	@Test
	public void connectionChoiceTestsTheServer() throws Exception {
		// The first pass picks TCP and the second HTTP, so after the loop the chosen type is HTTP,
		// as checked below.
		for (int i = 0; i < 2; i++) {
			Phone.show(42);
			Phone.select(i == 0 ? "TCP" : "HTTP");
			Phone.command("Lanjut");
			Phone.waitFor("the connection test", new Phone.Check() {
				public boolean done() {
					return ChatCanvas.screenState == 43;
				}
			});
		}
		Phone.command("Kembali");
		assertEquals(42, ChatCanvas.screenState);
		assertEquals(Main.httpConnection, Main.connectionType);
		// The real port is kept so the form can be refilled after port 1 fails to connect.
		String port = ServerConfig.port;
		Phone.show(13);
		Phone.fill("Port", "1");
		Phone.press("Sambung");
		Phone.waitForMenu(21);
		assertTrue(Phone.message().startsWith("Tidak dapat terhubung"));
		Phone.command("Kembali");
		Phone.fill("Port", port);
		Phone.press("Sambung");
		Phone.waitFor("the manual test", new Phone.Check() {
			public boolean done() {
				return ChatCanvas.screenState == 43;
			}
		});
		// Stored setting 2 holding the port shows that a successful manual test saves it.
		assertEquals(port, ChatCanvas.readServerSetting(2));
	}

	/** Jobs 3 and 6: register, a taken username, help, then login and activation with the SMS code. */
	@Test
	public void registerThenActivate() throws Exception {
		Phone.register("rina", "rahasia", "62811000001");
		assertEquals(15, ChatCanvas.screenState);
		assertEquals("rina", Phone.value("Username"));
		// A second registration with the same username but other details is refused.
		Phone.register("rina", "lain", "62811000002");
		assertEquals("Username rina sudah dipakai.", Phone.message());
		Phone.command("Kembali");
		Phone.show(30);
		Phone.press("Help?");
		Phone.waitFor("help", new Phone.Check() {
			public boolean done() {
				return ChatCanvas.screenState == 36;
			}
		});
		Phone.command("Tutup");
		assertEquals(30, ChatCanvas.screenState);

		Phone.login("rina", "rahasia");
		assertEquals(41, ChatCanvas.screenState);
		Phone.press("Kirim ulang Kode");
		Phone.fill("Nomor HP", "62811000009");
		Phone.press("Lanjut");
		Phone.waitForMenu(20);
		Phone.command("Lanjut");
		// The activation SMS is found in the server's printed output; a wrong code, "0000", is
		// tried first, then the SMS's last four characters.
		String sms = Phone.printed("SMS to 62811000009: Kode aktivasi untuk rina");
		assertNotNull(sms);
		Phone.press("Masukan Kode");
		Phone.type("0000", "Lanjut");
		Phone.waitForMenu(21);
		assertEquals("Kode aktivasi salah.", Phone.message());
		Phone.command("Kembali");
		Phone.press("Masukan Kode");
		Phone.type(sms.substring(sms.length() - 4), "Lanjut");
		Phone.waitForMenu(20);
		Phone.command("Lanjut");
		assertEquals(10, ChatCanvas.screenState);
		assertTrue(ChatCanvas.accountActive);
	}

	/** Jobs 4, 5 and 7: the form scrolls back up, a wrong password, TCP unreachable falls back to HTTP, remind later, logout keeps the saved name, forgot details. */
	@Test
	public void loginLogoutAndForgotDetails() throws Exception {
		Phone.show(15);
		// Twelve presses down and seven back up must leave Daftar selected with scrollIndex 9; the
		// field is private, so it is read through ChatTest.field.
		Phone.keys(Canvas.DOWN, 12);
		Phone.keys(Canvas.UP, 7);
		assertEquals("Daftar", Phone.canvas.currentForm.getLabel(Phone.canvas.currentForm.getSelectedIndex()));
		assertEquals(9, ((Integer) ChatTest.field(Phone.canvas.currentForm, "scrollIndex")).intValue());
		Phone.register("budi", "budi123", "62811000003");
		Phone.submitLogin("budi", "salah", false);
		assertEquals("Password salah.", Phone.message());
		Phone.command("Kembali");
		String port = ServerConfig.port;
		// With port 1 and TCP written to setting 10 the TCP connection can't be made, and the
		// login is expected to switch to HTTP; the port comes back in finally even if the login
		// throws.
		ServerConfig.port = "1";
		ChatCanvas.writeSetting(10, Main.tcpConnection);
		try {
			Phone.submitLogin("budi", "budi123", false);
		} finally {
			ServerConfig.port = port;
		}
		assertEquals("Koneksi kamu sekarang adalah HTTP menggantikan TCP.", Phone.message());
		Phone.command("Lanjut");
		assertEquals(41, ChatCanvas.screenState);
		// budi was never activated, so login stops at screen 41, and remind later goes on to the
		// list, 10.
		Phone.press("Ingatkan nanti");
		assertEquals(10, ChatCanvas.screenState);
		Phone.choose("Keluar");
		Phone.waitFor("the logout", new Phone.Check() {
			public boolean done() {
				return ChatCanvas.screenState == 15;
			}
		});
		// After logout the login form keeps the last username.
		assertEquals("budi", Phone.value("Username"));

		Phone.show(14);
		Phone.fill("Nomor HP", "62811000003");
		Phone.press("Lanjut");
		Phone.waitForMenu(20);
		Phone.command("Lanjut");
		assertEquals(15, ChatCanvas.screenState);
		// The forgotten details arrive by SMS with both username and password.
		assertNotNull(Phone.printed("SMS to 62811000003: Username: budi Password: budi123"));
	}

	/** Job 4: the text announcement after login, signing in invisible shows offline to a friend, signed out by a login elsewhere. */
	@Test
	public void announcementAndInvisible() throws Exception {
		String me = Phone.account("sinta");
		Peer ana = new Peer("ana");
		// ana's record is sent before sinta logs in, and screen 8 only appears after the
		// announcement is dismissed with Lanjut.
		ana.request(new ProfileRecord((short) 400).add(57, me).add(51, -1));
		ChatServer.announcement = "Server baru saja diperbarui.";
		ChatCanvas.writeSetting(13, 1);
		try {
			Phone.submitLogin(me, "rahasia", false);
		} finally {
			ChatServer.announcement = null;
			ChatCanvas.writeSetting(13, 0);
		}
		assertEquals(20, Phone.canvas.getMenuState());
		assertEquals("Server baru saja diperbarui.", Phone.message());
		Phone.command("Lanjut");
		Phone.waitFor("the request", new Phone.Check() {
			public boolean done() {
				return ChatCanvas.screenState == 8;
			}
		});
		Phone.press("Ijinkan");
		ProfileRecord row = ana.next(11, 0);
		// Records from ana are skipped until one with field 63 equal to 0; that record must carry
		// 99 in field 62, the value the presence test also gets for Terlihat Offline.
		while (row.getIntValue((short) 63) != 0)
			row = ana.next(11, 0);
		assertEquals(99, row.getIntValue((short) 62));
		// ana logs in with sinta's own credentials, and the test waits until the phone is back at
		// the login form and its connection is no longer logged in.
		ana.request(new ProfileRecord((short) 200).add(1, me).add(2, "rahasia").add(3, 1));
		Phone.waitFor("the login form", new Phone.Check() {
			public boolean done() throws Exception {
				return ChatCanvas.screenState == 15 && !Phone.connection().loggedIn;
			}
		});
		ana.close();
	}
}
