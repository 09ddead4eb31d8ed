/*
 * Starts the phone and checks the first-use screens: 49 first, Lanjut leads to 42, Manual to 13,
 * an empty Server gives a message in menu state 21, and each Kembali steps back one screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	/** Job 1 and the Manual connection form: first use, the connection choice, an empty Server. */
	@Test
	public void firstUseLeadsToConnectionChoiceAndManualChecksServer() throws Exception {
		Phone.start();
		assertEquals(49, Phone.firstScreen);
		Phone.show(49);
		Phone.command("Lanjut");
		assertEquals(42, ChatCanvas.screenState);
		Phone.press("Manual");
		assertEquals(13, ChatCanvas.screenState);
		Phone.fill("Server", "");
		Phone.press("Sambung");
		assertEquals(21, Phone.canvas.getMenuState());
		assertEquals("Server diperlukan.", Phone.message());
		Phone.command("Kembali");
		assertEquals(0, Phone.canvas.getMenuState());
		assertEquals(13, ChatCanvas.screenState);
		Phone.command("Kembali");
		assertEquals(42, ChatCanvas.screenState);
		assertTrue(Phone.canvas.currentForm.getItemCount() > 0);
	}
}
