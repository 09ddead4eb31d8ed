package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The tabs: the contact list, then one tab per open chat, switched with left and right. Its
 * title strip names the tab shown and where it is among the tabs, marks tabs with unread
 * messages, and carries the busy indicator.
 */
public class ContactList {
	private ChatCanvas canvas;
	private Vector tabs = new Vector();
	/**
	 * -1 is the contact list; 0 and up index into tabs.
	 */
	private int selected = -1;

	public ContactList(ChatCanvas canvas, ContactStore contactStore) {
		this.canvas = canvas;
	}

	public synchronized int getSelectedIndex() {
		return selected;
	}

	public synchronized ActiveContact getTarget(int index) {
		return index < 0 || index >= tabs.size() ? null : (ActiveContact) tabs.elementAt(index);
	}

	/** 1 moves a tab left, 2 a tab right; the contact list is the leftmost tab. */
	public synchronized void switchTab(int direction) {
		// With no chats open the contact list stays shown.
		if (tabs.isEmpty())
			return;
		// Cycles through tabs.size() + 1 positions, the contact list included. Example with 2
		// chats going right: -1, 0, 1, then (1 + 2) % 3 - 1 = -1.
		selected = direction == 1 ? (selected == -1 ? tabs.size() - 1 : selected - 1) : (selected + 2) % (tabs.size() + 1) - 1;
		show();
	}

	private void show() {
		if (selected >= 0)
			getTarget(selected).unread = false;
		ChatCanvas.screenState = selected == -1 ? 10 : 6;
		canvas.setMenuState(0);
		canvas.repaint();
	}

	public synchronized void selectItem(int item, int screen) {
		selected = item;
		show();
		// Overrides the screen that show() picked.
		ChatCanvas.screenState = screen;
	}

	/** The tab of this chat, or -1. */
	public synchronized int find(int type, String name, int imType) {
		for (int i = 0; i < tabs.size(); i++) {
			ActiveContact tab = getTarget(i);
			// One-to-one chats match on account and network, others on room name. name must not be
			// null.
			if (tab.getType() == type && (type == 1 ? name.equals(tab.getAccountName()) && tab.getImType() == imType
					: name.equals(tab.getRoomName())))
				return i;
		}
		return -1;
	}

	/** Adds a tab, or finds the one already open for the same chat, and returns its index. */
	public synchronized int add(ActiveContact chat) {
		// If the chat is already open, the new ActiveContact is dropped and the existing tab's
		// index is returned.
		int index = find(chat.getType(), chat.getType() == 1 ? chat.getAccountName() : chat.getRoomName(), chat.getImType());
		if (index == -1) {
			tabs.addElement(chat);
			index = tabs.size() - 1;
		}
		canvas.repaint();
		return index;
	}

	/**
	 * Opens a one-to-one chat with a contact on a network (1 the chat service, 4 MSN, 5 AIM, 6
	 * Yahoo!, 8 Google Talk), and shows it when select is 1.
	 */
	public void openChat(Contact contact, int chatType, int select) {
		String account = chatType == 4 ? contact.msnId : chatType == 5 ? contact.aimId : chatType == 6 ? contact.yahooId
				: chatType == 8 ? contact.gtalkId : contact.username;
		int index = add(new ActiveContact(canvas, 1, contact.displayName, contact.username, contact.contactId, chatType,
				account, null));
		if (select == 1)
			canvas.selectContactItem(index, 6);
	}

	public synchronized void closeCurrentChat() {
		if (selected >= 0) {
			tabs.removeElementAt(selected);
			// Selects the tab to the left, or the contact list when the first chat was closed.
			selected--;
		}
		show();
	}

	/** Closes every chat and shows the contact list, as at logout. */
	public synchronized void clearSelection() {
		// Changes neither screenState nor the display; callers repaint.
		tabs.removeAllElements();
		selected = -1;
	}

	public synchronized void paint(Graphics g) {
		g.setFont(ChatCanvas.smallFont);
		String title = selected == -1 ? "Kontak" : getTarget(selected).getName();
		if (!tabs.isEmpty()) {
			// The contact list counts as position 1. Example: 3 chats with the second one shown
			// give "3/4". A single unread tab marks the whole title.
			title = (selected + 2) + "/" + (tabs.size() + 1) + " " + title;
			for (int i = 0; i < tabs.size(); i++)
				if (getTarget(i).unread) {
					title = "* " + title;
					break;
				}
		}
		// The busy square blinks with the cursor.
		ColorUtil.drawTitle(g, title, ChatCanvas.contentTop, ChatCanvas.blinkEnabled && canvas.cursorVisible);
	}
}
