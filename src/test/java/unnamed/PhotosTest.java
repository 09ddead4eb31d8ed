/*
 * Drives the phone through photo sending and camera upload as a fresh user made in setUp, checking
 * what a friend's Peer receives and what the server's pages show. The capture helper waits for a
 * Form to be current, sends Capture and waits for the cameraCapture field to reach state 2; both
 * tests call it and then confirm with Lanjut.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class PhotosTest {
	private String me;

	@Before
	public void setUp() throws Exception {
		me = Phone.newUser("dewi");
	}

	private static void capture() throws Exception {
		Phone.waitFor("the viewfinder", new Phone.Check() {
			public boolean done() {
				return Phone.current() instanceof Form;
			}
		});
		Phone.command("Capture");
		Phone.waitFor("the picture", new Phone.Check() {
			public boolean done() throws Exception {
				return ((CameraCapture) Phone.field("cameraCapture")).state == 2;
			}
		});
	}

	/** Job 27: a photo into a chat from the camera, from storage and from the scrapbook, each arriving as a file only. */
	@Test
	public void sendPhotos() throws Exception {
		Peer ana = ChatTest.friend(me, "ana");
		// The storage picker walks c/, foto/ and pantai.png below, so the PNG is written under
		// this folder before any menu is opened.
		File folder = new File("target/home/.microemulator/filesystem/c/foto");
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, "pantai.png"));
		out.write(PagesTest.picture(24, 16));
		out.close();
		Phone.key(Canvas.FIRE);

		Phone.choose("Kirim Photo");
		Phone.choose("Dari Kamera");
		assertEquals(45, ChatCanvas.screenState);
		capture();
		Phone.command("Lanjut");
		assertEquals(6, ChatCanvas.screenState);
		// This link from the camera send is compared with the scrapbook send at the end.
		String link = ana.next(25, 0).getStringValue((short) 5);
		assertTrue(link.startsWith("page:photo?id="));

		Phone.choose("Kirim Photo");
		Phone.choose("Dari Storage");
		final StoragePicker picker = (StoragePicker) Phone.field("storagePicker");
		// Each step waits until its entry is listed, then presses DOWN until the selected index
		// points at it, so the order of the entries does not matter.
		for (final String name : new String[] { "c/", "foto/", "pantai.png" }) {
			Phone.waitFor(name, new Phone.Check() {
				public boolean done() throws Exception {
					return ((java.util.Vector) ChatTest.field(picker, "entries")).contains(name);
				}
			});
			while (!name.equals(((java.util.Vector) ChatTest.field(picker, "entries")).elementAt(
					((Integer) ChatTest.field(picker, "selected")).intValue())))
				Phone.key(Canvas.DOWN);
			Phone.command("Lanjut");
		}
		Phone.waitFor("the picture", new Phone.Check() {
			public boolean done() {
				return picker.imageData != null;
			}
		});
		Phone.command("Lanjut");
		assertTrue(ana.next(25, 0).getStringValue((short) 5).startsWith("page:photo?id="));

		Phone.choose("Kirim Photo");
		Phone.choose("Dari Scrapbook");
		PagesTest.page();
		Phone.key(Canvas.FIRE);
		assertEquals(6, ChatCanvas.screenState);
		// Trailing digits are the photo id and are removed before comparing, so page:photo?id=12
		// becomes page:photo?id= and only the kind of address must match.
		assertEquals(link.replaceAll("[0-9]+$", ""), ana.next(25, 0).getStringValue((short) 5).replaceAll("[0-9]+$", ""));
		Phone.idle();
		// None of the packets ana has collected may carry a page: address in field 2.
		for (int i = 0; i < ana.inbox.size(); i++)
			assertTrue(String.valueOf(((ProfileRecord) ana.inbox.elementAt(i)).getStringValue((short) 2)).indexOf("page:") < 0);
		ana.close();
	}

	/** Jobs 28 and 30: the camera's sizes, the size chosen, a picture uploaded to the scrapbook page. */
	@Test
	public void cameraSettingsAndUpload() throws Exception {
		Phone.choose("Pengaturan");
		Phone.choose("Kamera Retest");
		Phone.waitForMenu(36);
		Menu sizes = Phone.menu();
		assertTrue(!sizes.isDisabled(6));
		assertTrue(sizes.isDisabled(3));
		Phone.choose("320x240");
		// Setting 8 must hold 6 after choosing 320x240, and the capture below must then be 320
		// pixels wide.
		assertEquals(6, ChatCanvas.readSetting(8));
		Phone.command("Kembali");

		Phone.choose("ScrapbookKu");
		PagesTest.page();
		Phone.key(Canvas.FIRE);
		Phone.waitForMenu(28);
		Phone.choose("Dari Kamera");
		capture();
		javax.microedition.lcdui.Image taken = javax.microedition.lcdui.Image.createImage(
				((CameraCapture) Phone.field("cameraCapture")).imageData, 0,
				((CameraCapture) Phone.field("cameraCapture")).imageData.length);
		assertEquals(320, taken.getWidth());
		Phone.command("Lanjut");
		Phone.settle();
		assertTrue(PagesTest.page().contains("Dari " + me));
		assertEquals(1, ChatCanvas.uploadTotal);
	}
}
