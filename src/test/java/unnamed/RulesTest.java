package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class RulesTest {
	/** A packet survives the wire; a field added again replaces the old one; a missing one reads as null or -1. */
	@Test
	public void packetsRoundTrip() throws Exception {
		// The second value for field 16, with a non-ASCII ü, must be the one read back.
		ProfileRecord sent = new ProfileRecord((short) 906).add(15, "a@b").add(16, "x").add(16, "rahasia ü").add(17, 0);
		sent.addField(new ProfileField((short) 4, new byte[] { 0, 1, 2 }));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sent.write(new DataOutputStream(out));
		ProfileRecord got = ProfileRecord.read(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(906, got.type);
		assertEquals("rahasia ü", got.getStringValue((short) 16));
		assertEquals(0, got.getIntValue((short) 17));
		assertEquals(3, got.getBytes((short) 4).length);
		assertNull(got.getStringValue((short) 99));
		// Field 15 holds a string, so reading it as an int gives -1.
		assertEquals(-1, got.getIntValue((short) 15));
	}

	/** Form values are URL-encoded: a space as '+', other bytes as %XX of their UTF-8. */
	@Test
	public void encodesValues() {
		// '!' becomes %21, and ü becomes its two UTF-8 bytes, %C3%BC.
		assertEquals("lagi+santai%21+%C3%BC", DeviceCapabilities.encodeValue("lagi santai! ü"));
		// These four marks are left as they are.
		assertEquals("a-b_c.d*", DeviceCapabilities.encodeValue("a-b_c.d*"));
	}

	/** Menus skip separators, wrap around, and count disabled items as not to be acted on. */
	@Test
	public void menusMoveOverSeparators() throws Exception {
		Phone.start();
		Menu menu = new Menu(Phone.canvas, 99, "Menu", 5);
		menu.addItem(-1, "Satu", (byte) 1, null, 1);
		// A null label is a separator, so moveDown skips from 0 to 2.
		menu.addItem(-1, null, (byte) 1, null, -1);
		menu.addItem(-1, "Dua", (byte) 2, "OFF", 2);
		assertEquals(0, menu.getSelectedIndex());
		menu.moveDown();
		assertEquals(2, menu.getSelectedIndex());
		assertTrue(menu.isDisabled(2));
		menu.moveDown();
		assertEquals(0, menu.getSelectedIndex());
		menu.moveUp();
		assertEquals(2, menu.getSelectedIndex());
		assertEquals(5, menu.getSelectedValue());
	}

	/** Emoticons: the longest text wins where two start at the same place. */
	@Test
	public void longestEmoticonWins() throws Exception {
		Phone.start();
		// These lists are static, so they are copied here and restored in finally for later tests.
		java.util.Vector saved = (java.util.Vector) ChatPanel.emoticonTexts.clone();
		java.util.Vector names = (java.util.Vector) ChatPanel.emoticonNames.clone();
		try {
			Phone.canvas.fillEmoticonLists(":) :)) :(", "a b c");
			// ":))" and ":)" both start after x; the longer one wins, giving its index 1.
			java.util.Vector parts = Phone.canvas.chatPanel.encodeText("x:))y");
			assertEquals("x", parts.elementAt(0));
			assertEquals(new Integer(1), parts.elementAt(1));
			assertEquals("y", parts.elementAt(2));
		} finally {
			ChatPanel.emoticonTexts = saved;
			ChatPanel.emoticonNames = names;
		}
	}
}
