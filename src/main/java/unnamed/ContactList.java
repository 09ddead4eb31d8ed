package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The tabs: the contact list, then one tab per open chat. Written for real in the chat issue.
 */
public class ContactList {
	public ContactList(ChatCanvas canvas, ContactStore contactStore) {
	}

	public int getSelectedIndex() {
		return -1;
	}

	public ActiveContact getTarget(int index) {
		return null;
	}

	public void switchTab(int direction) {
	}

	public void selectItem(int item, int screen) {
	}

	public void openChat(Contact contact, int chatType, int select) {
	}

	public void closeCurrentChat() {
	}

	public void clearSelection() {
	}

	public void paint(Graphics g) {
		ColorUtil.drawTitle(g, "Kontak", ChatCanvas.contentTop, false);
	}
}
