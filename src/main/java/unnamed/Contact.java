package unnamed;

/**
 * One row of the contact list. Types: 0 a group, 1 a contact, 3 the rooms row, 4 the mail row.
 * Presence 1 is online, 3 busy, 4 away and 99 offline.
 */
public class Contact {
	/**
	 * New rows start offline (99) and with no contact id (-1).
	 */
	public int type, presence = 99, contactId = -1, groupId, memberCount;
	public String username, displayName, mobileNumber, groupName;
	public boolean collapsed;
	/** True while this contact has not yet accepted the user, so its presence stays hidden. */
	public boolean hidden;
	/**
	 * One presence per network; ContactStore.refreshPresence folds them into presence.
	 */
	public int mig33Presence = 99, msnPresence = 99, yahooPresence = 99, gtalkPresence = 99, aimPresence = 99;
	public String msnId, yahooId, gtalkId, aimId;

	public Contact(String displayName, int type, int presence, int groupId) {
		this.displayName = displayName;
		this.type = type;
		this.presence = presence;
		// Also seeds the chat service presence, so a later refreshPresence keeps the presence
		// given here.
		this.mig33Presence = presence;
		this.groupId = groupId;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Sets a text field by its packet field id: 52 display name, 53 mobile number, 54 MSN, 55
	 * Yahoo!, 56 AIM, 57 username, 58 Google Talk, 59 group name.
	 */
	public void setField(int fieldId, String value) {
		// Field ids not listed are ignored.
		switch (fieldId) {
		case 52:
			displayName = value;
			break;
		case 53:
			mobileNumber = value;
			break;
		case 54:
			msnId = value;
			break;
		case 55:
			yahooId = value;
			break;
		case 56:
			aimId = value;
			break;
		case 57:
			username = value;
			break;
		case 58:
			gtalkId = value;
			break;
		case 59:
			groupName = value;
			break;
		}
	}
}
