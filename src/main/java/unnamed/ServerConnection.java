package unnamed;

import javax.microedition.rms.RecordStore;

import com.projectgoth.Roshan.Main;

/**
 * The connection to the chat server. Written for real in the issue after the build.
 */
public class ServerConnection {
	public static String[] savedLogin = new String[2];

	public ServerConnection(ChatCanvas canvas, Main midlet, ContactStore contactStore, ContactList contactList) {
	}

	public void start() {
	}

	/**
	 * Loads the saved login, {username, password}, from its record store and tells whether a
	 * username was saved.
	 */
	public static boolean hasSavedLogin() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Login", true);
			if (store.getNumRecords() >= 2) {
				savedLogin[0] = new String(store.getRecord(1), "UTF-8");
				savedLogin[1] = new String(store.getRecord(2), "UTF-8");
			}
		} catch (Exception ignore) {
		} finally {
			ChatCanvas.closeStore(store);
		}
		return savedLogin[0] != null && savedLogin[0].length() > 0;
	}

	public static void saveLogin(String username, String password) {
		savedLogin[0] = username;
		savedLogin[1] = password;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Login", true);
			byte[] name = username.getBytes("UTF-8"), secret = password.getBytes("UTF-8");
			if (store.getNumRecords() == 0) {
				store.addRecord(name, 0, name.length);
				store.addRecord(secret, 0, secret.length);
			} else {
				store.setRecord(1, name, 0, name.length);
				store.setRecord(2, secret, 0, secret.length);
			}
		} catch (Exception ignore) {
		} finally {
			ChatCanvas.closeStore(store);
		}
	}

	public void sendRequest(short type) {
	}

	public void sendRequest(short type, String value) {
	}

	public void sendRequest(short type, int value) {
	}

	public void sendRequest(short type, String url, String action) {
	}

	public void sendRequest(short type, int imType, int status, boolean showOffline) {
	}

	public void login(String username, String password) {
	}

	public void registerUser(String username, String password, String mobileNumber) {
	}

	public void requestForgotDetails(String mobileNumber) {
	}

	public void addContact(String displayName, String mobileNumber, String username, String aimId, String msnId,
			String yahooId, String gtalkId, int groupId, boolean shareMobile) {
	}

	public void updateContact(String displayName, String mobileNumber, String username, String msnId, String yahooId,
			String aimId, String gtalkId, int contactId, int groupId) {
	}

	public void moveContact(int contactId, int groupId) {
	}

	public void acceptContact(String username, boolean addBack, boolean shareMobile, int groupId) {
	}

	public void createGroup(String name) {
	}

	public void renameGroup(String name, int groupId) {
	}

	public void setBlocked(String username, boolean blocked) {
	}

	public void requestBlockedUsers() {
	}

	public void setPresence(int presence) {
	}

	public void searchRooms(String name, int page, String recentRooms) {
	}

	public void kickUser(String username, String roomName) {
	}

	public void inviteUser(String username, String invitee, String groupChatId) {
	}

	public void requestCall(String source, String destination, int costOnly) {
	}

	public void requestHelp(int topic) {
	}

	public void requestUrl(byte kind, String username) {
	}

	public void sendMessage(short imType, String recipient, int contactId, String text, byte[] photo, short contentType) {
	}

	public void sendRoomMessage(short imType, String roomName, String text, int chatType, byte[] photo, short contentType) {
	}

	public void inviteFriend(String mobileNumber, String name) {
	}

	public void saveProfile() {
	}

	public void uploadPhoto(short kind, byte[] photo, short pageType) {
	}

	public void cancelRequest() {
	}
}
