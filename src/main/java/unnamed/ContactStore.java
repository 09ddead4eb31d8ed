package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The contact list model and view: the groups, each with its contacts, then the rooms row and,
 * when the server gave a mail address, the mail row. A collapsed group hides its contacts, and
 * offline contacts are hidden unless ChatCanvas.showOfflineContacts is on. Positions are
 * positions in the shown rows.
 */
public class ContactStore {
	private ChatCanvas canvas;
	private Vector groups = new Vector(), contacts = new Vector(), rows = new Vector();
	/**
	 * The fixed rows always follow the groups and belong to no group (-1).
	 */
	private Contact roomsRow = new Contact("Room Chat", 3, 1, -1), mailRow = new Contact("Mail", 4, 1, -1);
	private int selected = 0, top = 0;

	public ContactStore(ChatCanvas canvas) {
		this.canvas = canvas;
		// Builds rows at once, so the rooms row is there before any group arrives.
		updateView(false);
	}

	public synchronized Contact getContact(int position) {
		// Clamps any position to a real row. Rows are never empty, since the rooms row is always
		// added.
		return (Contact) rows.elementAt(Math.max(0, Math.min(position, rows.size() - 1)));
	}

	public synchronized int getSelectedPosition() {
		return selected;
	}

	public synchronized int getCount() {
		return rows.size();
	}

	public synchronized Vector getGroups() {
		return groups;
	}

	/** Empties the list, before the server sends it again at login. */
	public synchronized void clear() {
		groups.removeAllElements();
		contacts.removeAllElements();
		updateView(false);
	}

	/**
	 * Matches on groupId for groups and contactId for contacts; the first match wins.
	 */
	private static Contact find(Vector list, int id, boolean group) {
		for (int i = 0; i < list.size(); i++) {
			Contact c = (Contact) list.elementAt(i);
			if ((group ? c.groupId : c.contactId) == id)
				return c;
		}
		return null;
	}

	/** Adds a group, or renames the one with the same id. */
	public synchronized void putGroup(int groupId, String name) {
		Contact group = find(groups, groupId, true);
		if (group == null) {
			group = new Contact(name, 0, 1, groupId);
			groups.addElement(group);
		}
		// Both names are set because paint labels groups by groupName.
		group.groupName = group.displayName = name;
		updateView(true);
	}

	/** Adds a contact, or replaces the one with the same id. */
	public synchronized void putContact(Contact contact) {
		Contact old = find(contacts, contact.contactId, false);
		// Replaced in place, so the list keeps its order. The new object carries its own
		// per-network presences.
		if (old != null)
			contacts.setElementAt(contact, contacts.indexOf(old));
		else
			contacts.addElement(contact);
		refreshPresence(contact);
		updateView(true);
	}

	public synchronized void removeContact(int contactId) {
		// An unknown id removes nothing but still rebuilds the view.
		contacts.removeElement(find(contacts, contactId, false));
		updateView(true);
	}

	public synchronized void removeGroup(int groupId) {
		groups.removeElement(find(groups, groupId, true));
		updateView(true);
	}

	/**
	 * Sets the presence of every contact with this id on a network (1 the chat service, 4 MSN, 5
	 * AIM, 6 Yahoo!, 8 Google Talk).
	 */
	public synchronized void setPresence(int imType, String id, int presence) {
		for (int i = 0; i < contacts.size(); i++) {
			Contact c = (Contact) contacts.elementAt(i);
			// A contact takes at most one update per call; every contact's presence is recomputed
			// either way.
			if (imType == 1 && id.equals(c.username))
				c.mig33Presence = presence;
			else if (imType == 4 && id.equals(c.msnId))
				c.msnPresence = presence;
			else if (imType == 5 && id.equals(c.aimId))
				c.aimPresence = presence;
			else if (imType == 6 && id.equals(c.yahooId))
				c.yahooPresence = presence;
			else if (imType == 8 && id.equals(c.gtalkId))
				c.gtalkPresence = presence;
			refreshPresence(c);
		}
		updateView(true);
	}

	/** A contact shows the presence of the first network it is on that is not offline. */
	private static void refreshPresence(Contact c) {
		// Checked in this order: chat service, MSN, Yahoo!, Google Talk, AIM. Offline on all of
		// them gives 99.
		int[] all = { c.mig33Presence, c.msnPresence, c.yahooPresence, c.gtalkPresence, c.aimPresence };
		c.presence = 99;
		for (int i = 0; i < all.length && c.presence == 99; i++)
			c.presence = all[i];
	}

	public synchronized void setCollapsed(boolean collapsed, int position) {
		Contact group = getContact(position);
		// Rows that are not groups are left alone, but the view is still rebuilt.
		if (group.type == 0)
			group.collapsed = collapsed;
		updateView(true);
	}

	/**
	 * Rebuilds the shown rows from the groups and contacts, keeping the selected row selected when
	 * asked to and when it is still shown.
	 */
	public synchronized void updateView(boolean keepSelection) {
		// The selection is remembered by object. A contact replaced by putContact is a new object,
		// so it is not found again.
		Object current = rows.isEmpty() ? null : rows.elementAt(Math.min(selected, rows.size() - 1));
		rows.removeAllElements();
		for (int i = 0; i < groups.size(); i++) {
			Contact group = (Contact) groups.elementAt(i);
			group.memberCount = 0;
			rows.addElement(group);
			for (int j = 0; j < contacts.size(); j++) {
				Contact c = (Contact) contacts.elementAt(j);
				if (c.groupId != group.groupId)
					continue;
				// Counts every member, including collapsed and hidden offline ones.
				group.memberCount++;
				if (!group.collapsed && (c.presence != 99 || ChatCanvas.showOfflineContacts))
					rows.addElement(c);
			}
		}
		rows.addElement(roomsRow);
		if (ChatCanvas.mailUrl != null)
			rows.addElement(mailRow);
		// Fallbacks: without keepSelection the first row is selected. With it, a row that is gone
		// leaves the index as it was, clamped to the last row.
		int index = keepSelection && current != null ? rows.indexOf(current) : -1;
		if (index >= 0)
			selected = index;
		else if (!keepSelection || selected >= rows.size())
			selected = keepSelection ? rows.size() - 1 : 0;
		canvas.repaint();
	}

	/** Key 3: expands or collapses the selected group, or the group of the selected contact. */
	public synchronized void toggleExpanded() {
		Contact row = getContact(selected);
		// A contact whose group is unknown, or the rooms or mail row, changes nothing.
		Contact group = row.type == 1 ? find(groups, row.groupId, true) : row;
		if (group != null && group.type == 0) {
			group.collapsed = !group.collapsed;
			updateView(false);
			// Selects the group row, since collapsing may hide the contact that was selected.
			selected = rows.indexOf(group);
			canvas.repaint();
		}
	}

	/** Key 9. */
	public synchronized void nextGroup() {
		for (int i = selected + 1; i < rows.size(); i++) {
			if (getContact(i).type == 0) {
				selected = i;
				break;
			}
		}
		canvas.repaint();
	}

	/** Key 1. */
	public synchronized void previousGroup() {
		for (int i = selected - 1; i >= 0; i--) {
			if (getContact(i).type == 0) {
				selected = i;
				break;
			}
		}
		canvas.repaint();
	}

	/** Key 7: collapses every group and selects the group the selection was in. */
	public synchronized void collapseAll() {
		Contact row = getContact(selected);
		Contact group = row.type == 1 ? find(groups, row.groupId, true) : row;
		for (int i = 0; i < groups.size(); i++)
			((Contact) groups.elementAt(i)).collapsed = true;
		updateView(false);
		// If there is no group to find (indexOf gives -1), the first row is selected.
		selected = Math.max(0, rows.indexOf(group));
		canvas.repaint();
	}

	/**
	 * Does not repaint; callers do.
	 */
	public synchronized void moveUp() {
		if (selected > 0)
			selected--;
	}

	public synchronized void moveDown() {
		if (selected < rows.size() - 1)
			selected++;
	}

	/** Presence icons: 8 online, 9 away, 10 busy, 11 offline; 4 and 5 a group open or closed. */
	private static int icon(Contact c) {
		switch (c.type) {
		case 0:
			return c.collapsed ? 5 : 4;
		case 3:
			return 40;
		case 4:
			return 41;
		default:
			// Any presence other than 1, 3 or 4, offline included, gets the offline icon.
			return c.presence == 1 ? 8 : c.presence == 4 ? 9 : c.presence == 3 ? 10 : 11;
		}
	}

	public synchronized void paint(Graphics g) {
		// Fits the text or the 12-pixel icon, plus 2.
		int rowHeight = Math.max(ChatCanvas.lineHeight, 12) + 2;
		int visible = Math.max(1, (ChatCanvas.contentHeight - 6) / rowHeight);
		// Scrolls only as far as needed to keep the selected row on screen.
		if (selected < top)
			top = selected;
		else if (selected >= top + visible)
			top = selected - visible + 1;
		g.setFont(ChatCanvas.smallFont);
		int y = ChatCanvas.contentTop + 3;
		for (int i = top; i < rows.size() && i < top + visible; i++) {
			Contact c = (Contact) rows.elementAt(i);
			// Contacts are indented under their group.
			int x = c.type == 1 ? 16 : 4;
			if (i == selected) {
				g.setColor(142, 179, 231);
				g.fillRect(3, y, ChatCanvas.screenWidth - 6, rowHeight);
			}
			ColorUtil.drawIcon(g, icon(c), x, y + (rowHeight - 12) / 2);
			String label = c.type == 0 ? c.groupName + " (" + c.memberCount + ")" : c.displayName;
			// Offline contacts are drawn grey; groups and fixed rows stay black.
			g.setColor(c.type == 1 && c.presence == 99 ? 120 : 0, c.type == 1 && c.presence == 99 ? 120 : 0,
					c.type == 1 && c.presence == 99 ? 120 : 0);
			g.drawString(ChatCanvas.truncateText(label == null ? "" : label, ChatCanvas.screenWidth - x - 24, g), x + 15,
					y + 1, Graphics.LEFT | Graphics.TOP);
			y += rowHeight;
		}
		if (top > 0)
			ChatCanvas.drawArrowTopLeft(g, ChatCanvas.screenWidth - 8, ChatCanvas.contentTop + 5);
		if (top + visible < rows.size())
			ChatCanvas.drawArrowBottomLeft(g, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 4);
	}
}
