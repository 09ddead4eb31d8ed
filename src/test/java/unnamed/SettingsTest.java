/*
 * Logs in over HTTP with password saving off, then checks the settings menu's right-hand texts,
 * read by reflection through right, against the saved settings. The finally block puts the TCP
 * setting back so later tests connect as before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import com.projectgoth.Roshan.Main;

public class SettingsTest {
	static String right(Menu menu, int index) throws Exception {
		Object item = ((Vector) ChatTest.field(menu, "items")).elementAt(index);
		java.lang.reflect.Field field = item.getClass().getDeclaredField("right");
		field.setAccessible(true);
		return (String) field.get(item);
	}

	/** Job 32: the switches as saved, the cache, the connection shown over HTTP, Tentang; an HTTP phone keeps polling. */
	@Test
	public void settingsMenu() throws Exception {
		Phone.start();
		Phone.logout();
		Main.connectionType = Main.httpConnection;
		ChatCanvas.writeSetting(10, Main.httpConnection);
		ChatCanvas.writeSetting(1, 0);
		try {
			String me = Phone.account("fajar");
			Phone.login(me, "rahasia");
			Phone.choose("Pengaturan");
			Menu settings = Phone.menu();
			assertEquals("HTTP", right(settings, 3));
			assertEquals("OFF", right(settings, 0));
			String[] labels = { "Simpan Password", "Suara", "Emoticons" };
			// Parallel arrays per label: its menu item and its setting store; each switch is
			// chosen twice so it ends as it began.
			int[] items = { 0, 1, 4 }, stores = { 1, 2, 11 };
			for (int i = 0; i < labels.length; i++) {
				int before = ChatCanvas.readSetting(stores[i]);
				Phone.choose(labels[i]);
				assertEquals(1 - before, ChatCanvas.readSetting(stores[i]));
				assertEquals(before == 1 ? "OFF" : "ON", right(settings, items[i]));
				Phone.choose(labels[i]);
			}
			Phone.choose("Bersihkan Cache");
			// Polls for menu state 3 up to 700 times 50 ms, 35 seconds in all.
			for (int i = 0; i < 700 && Phone.canvas.getMenuState() != 3; i++)
				Thread.sleep(50);
			assertEquals(3, Phone.canvas.getMenuState());
			Phone.choose("Tentang mig33");
			assertEquals(1, ChatCanvas.screenState);
			Phone.command("Tutup");
			assertEquals(3, Phone.canvas.getMenuState());
			Peer ana = new Peer("ana");
			// The contact request ana sends is queued by the server and reaches an HTTP phone only
			// with a later poll; the wait ends at screen state 8.
			ana.request(new ProfileRecord((short) 400).add(57, me).add(51, -1));
			Phone.waitFor("the request to be polled", new Phone.Check() {
				public boolean done() {
					return ChatCanvas.screenState == 8;
				}
			});
			ana.close();
			Phone.logout();
		} finally {
			ChatCanvas.writeSetting(10, Main.tcpConnection);
			Main.connectionType = Main.tcpConnection;
		}
	}
}
