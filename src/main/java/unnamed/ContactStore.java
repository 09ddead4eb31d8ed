package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The contact list model and view. Written for real in the contact list issue.
 */
public class ContactStore {
	private Vector rows = new Vector();

	public ContactStore(ChatCanvas canvas) {
		rows.addElement(new Contact("Room Chat", 3, 1, 0));
	}

	public Contact getContact(int position) {
		return (Contact) rows.elementAt(position);
	}

	public int getSelectedPosition() {
		return 0;
	}

	public int getCount() {
		return rows.size();
	}

	public Vector getGroups() {
		return new Vector();
	}

	public void setCollapsed(boolean collapsed, int position) {
	}

	public void updateView(boolean keepSelection) {
	}

	public void toggleExpanded() {
	}

	public void nextGroup() {
	}

	public void previousGroup() {
	}

	public void collapseAll() {
	}

	public void moveUp() {
	}

	public void moveDown() {
	}

	public void paint(Graphics g) {
	}
}
