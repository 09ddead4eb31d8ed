/*
 * Queues packets from the UI, sends them from one background thread and routes every packet that
 * comes back onto the display's event thread. The request methods build a packet and hand it to
 * send, and run takes the packets off the queue in order. Over TCP, a reader thread for each
 * socket parses replies; over HTTP, each POST's response body is parsed before the next request
 * goes out. Each parsed packet reaches dispatch through callSerially. dispatch passes answers to
 * answer and everything else to push, and both change ChatCanvas state and screens. The monitor of
 * outgoing guards the queue, lastSent and cancelledRequest, which are shared with the event
 * thread.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;

import com.projectgoth.Roshan.Main;

/**
 * The connection to the chat server. Requests are ProfileRecord packets, sent one after another
 * by this object's thread over TCP (socket://) or HTTP (each request a POST, and while signed in
 * a POST every two seconds polls for what the server pushes), chosen by Main.connectionType.
 * The server answers a request with type 1 (done) or 0 (failed, field 2 the reason), field 1
 * naming the request; any other type is pushed. Every answer ends the progress menu and moves
 * the screen the way ChatCanvas expects.
 */
public class ServerConnection implements Runnable {
	/**
	 * Holds {username, password}; hasSavedLogin and saveLogin fill it, and showNames compares
	 * names against index 0 to leave the user out.
	 */
	public static String[] savedLogin = new String[2];

	private ChatCanvas canvas;
	private ContactStore contactStore;
	private ContactList contactList;
	/**
	 * FIFO of packets waiting to be sent; send appends and notifies, run removes from the front,
	 * and a failed TCP login is put back at index 0.
	 */
	private Vector outgoing = new Vector();
	private StreamConnection socket = null;
	private DataOutputStream out = null;
	private String socketTarget = null;
	/**
	 * A random base-36 id put in every POST's URL; masking off the sign bit keeps the text free of
	 * a minus sign.
	 */
	private String session = Long.toString(new Random().nextLong() & 0x7fffffffffffffffL, 36);
	/**
	 * Set by a successful login answer and cleared on logout (300) or connection loss; over HTTP
	 * it also turns polling on and off.
	 */
	boolean loggedIn = false;
	/**
	 * Request type whose next answer dispatch drops; -1 means none.
	 */
	private int cancelledRequest = -1;
	/**
	 * Kept from login or registerUser until the answer arrives, so answer can save them.
	 */
	private String loginName, loginPassword;

	public ServerConnection(ChatCanvas canvas, Main midlet, ContactStore contactStore, ContactList contactList) {
		this.canvas = canvas;
		this.contactStore = contactStore;
		this.contactList = contactList;
	}

	/**
	 * Requests can be queued before this, but nothing is sent until the thread runs.
	 */
	public void start() {
		new Thread(this).start();
	}

	/**
	 * Loads the saved login, {username, password}, from its record store and tells whether a
	 * username was saved.
	 */
	public static boolean hasSavedLogin() {
		RecordStore store = null;
		try {
			// Passing true creates the store when it is missing, so a first run reads zero records
			// and leaves savedLogin as it was.
			store = RecordStore.openRecordStore("Login", true);
			// Records 1 and 2 are the username and password as saveLogin writes them; with fewer
			// records, nothing is loaded.
			if (store.getNumRecords() >= 2) {
				savedLogin[0] = new String(store.getRecord(1), "UTF-8");
				savedLogin[1] = new String(store.getRecord(2), "UTF-8");
			}
		} catch (Exception ignore) {
		} finally {
			ChatCanvas.closeStore(store);
		}
		// An empty saved username counts as no login, which is what saveLogin leaves when it is
		// given "".
		return savedLogin[0] != null && savedLogin[0].length() > 0;
	}

	public static void saveLogin(String username, String password) {
		// The in-memory copy is updated first, so it holds the new values even if writing the
		// store fails.
		savedLogin[0] = username;
		savedLogin[1] = password;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Login", true);
			byte[] name = username.getBytes("UTF-8"), secret = password.getBytes("UTF-8");
			// In an empty store the two addRecord calls create records 1 and 2 in that order;
			// after that the same ids are overwritten.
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

	private void send(ProfileRecord record) {
		// Each queued request raises the busy count once; the matching answer lowers it in
		// dispatch, and cancelRequest or a lost connection resets it.
		canvas.beginBusy();
		synchronized (outgoing) {
			outgoing.addElement(record);
			// Wakes run if it is waiting in wait(2000), so the request goes out at once instead of
			// after the timeout.
			outgoing.notify();
		}
	}

	private static ProfileRecord packet(int type) {
		return new ProfileRecord((short) type);
	}

	public void sendRequest(short type) {
		send(packet(type));
	}

	public void sendRequest(short type, String value) {
		// The value becomes field 1; a null String adds no field at all.
		send(packet(type).add(1, value));
	}

	public void sendRequest(short type, int value) {
		send(packet(type).add(1, value));
	}

	public void sendRequest(short type, String url, String action) {
		send(packet(type).add(1, url).add(2, action));
	}

	/**
	 * Fields 1 to 3 carry imType, status and showOffline as 1 or 0.
	 */
	public void sendRequest(short type, int imType, int status, boolean showOffline) {
		send(packet(type).add(1, imType).add(2, status).add(3, showOffline ? 1 : 0));
	}

	public void login(String username, String password) {
		loginName = username;
		loginPassword = password;
		// Field 3 is 99 when setting 13 reads 1 and 1 otherwise.
		send(packet(200).add(1, username).add(2, password).add(3, ChatCanvas.readSetting(13) == 1 ? 99 : 1));
	}

	public void registerUser(String username, String password, String mobileNumber) {
		loginName = username;
		loginPassword = password;
		send(packet(201).add(1, username).add(2, password).add(3, mobileNumber));
	}

	public void requestForgotDetails(String mobileNumber) {
		send(packet(202).add(3, mobileNumber));
	}

	public void addContact(String displayName, String mobileNumber, String username, String aimId, String msnId,
			String yahooId, String gtalkId, int groupId, boolean shareMobile) {
		// Any null String here adds no field, so only the details the user filled in are sent; the
		// ints are always added.
		send(packet(400).add(52, displayName).add(53, mobileNumber).add(57, username).add(56, aimId).add(54, msnId)
				.add(55, yahooId).add(58, gtalkId).add(51, groupId).add(60, shareMobile ? 1 : 0));
	}

	public void updateContact(String displayName, String mobileNumber, String username, String msnId, String yahooId,
			String aimId, String gtalkId, int contactId, int groupId) {
		send(packet(401).add(52, displayName).add(53, mobileNumber).add(57, username).add(54, msnId).add(55, yahooId)
				.add(56, aimId).add(58, gtalkId).add(50, contactId).add(51, groupId));
	}

	public void moveContact(int contactId, int groupId) {
		send(packet(402).add(50, contactId).add(51, groupId));
	}

	public void acceptContact(String username, boolean addBack, boolean shareMobile, int groupId) {
		send(packet(413).add(57, username).add(61, addBack ? 1 : 0).add(60, shareMobile ? 1 : 0).add(51, groupId));
	}

	public void createGroup(String name) {
		send(packet(407).add(59, name));
	}

	public void renameGroup(String name, int groupId) {
		send(packet(408).add(59, name).add(51, groupId));
	}

	public void setBlocked(String username, boolean blocked) {
		send(packet(410).add(57, username).add(2, blocked ? 1 : 0));
	}

	public void requestBlockedUsers() {
		send(packet(411));
	}

	public void setPresence(int presence) {
		send(packet(203).add(3, presence));
	}

	public void searchRooms(String name, int page, String recentRooms) {
		canvas.roomList.removeAllElements();
		send(packet(700).add(1, name).add(2, page).add(3, recentRooms));
	}

	public void kickUser(String username, String roomName) {
		send(packet(706).add(57, username).add(1, roomName));
	}

	public void inviteUser(String username, String invitee, String groupChatId) {
		send(packet(750).add(57, username).add(2, invitee).add(1, groupChatId));
	}

	public void requestCall(String source, String destination, int costOnly) {
		send(packet(800).add(1, source).add(2, destination).add(3, costOnly));
	}

	public void requestHelp(int topic) {
		send(packet(801).add(1, topic));
	}

	public void requestUrl(byte kind, String username) {
		send(packet(802).add(1, kind).add(57, username));
	}

	public void sendMessage(short imType, String recipient, int contactId, String text, byte[] photo, short contentType) {
		// The photo goes in through addField because ProfileField turns a null array into an empty
		// one, so field 4 is always sent.
		send(packet(500).add(1, imType).add(57, recipient).add(50, contactId).add(2, text).add(3, contentType)
				.addField(new ProfileField((short) 4, photo)));
	}

	public void sendRoomMessage(short imType, String roomName, String text, int chatType, byte[] photo, short contentType) {
		send(packet(501).add(1, imType).add(5, roomName).add(2, text).add(6, chatType).add(3, contentType)
				.addField(new ProfileField((short) 4, photo)));
	}

	public void inviteFriend(String mobileNumber, String name) {
		send(packet(803).add(53, mobileNumber).add(52, name));
	}

	public void saveProfile() {
		// Sends the 906 packet that answer built from the 905 reply, with whatever fields the
		// settings form has since changed.
		send(canvas.imAccount);
	}

	public void uploadPhoto(short kind, byte[] photo, short pageType) {
		send(packet(999).add(1, kind).add(2, pageType).add(5, PhotoSender.uploadUrl)
				.addField(new ProfileField((short) 4, photo)));
	}

	/**
	 * Drops the answer of the request in flight, when the user backs out of its progress menu or
	 * closes the page it was loading.
	 */
	public void cancelRequest() {
		synchronized (outgoing) {
			// A mark is kept only while a request is still counted busy and something has been
			// sent; the answer carrying that type is then dropped once.
			if (canvas.busyCount > 0 && lastSent != null)
				cancelledRequest = lastSent.type;
		}
		// Clears the progress state at once, without waiting for the dropped answer.
		canvas.resetBusy();
	}

	/**
	 * The packet run took off the queue most recently; read under the outgoing lock by
	 * cancelRequest.
	 */
	private ProfileRecord lastSent = null;

	/**
	 * The sending loop: each request in turn, and while signed in over HTTP a poll every two
	 * seconds.
	 */
	public void run() {
		while (true) {
			ProfileRecord next = null;
			synchronized (outgoing) {
				// Waits only when the queue is empty; a timeout leaves next null and becomes a
				// poll if polling() allows it.
				if (outgoing.isEmpty()) {
					try {
						outgoing.wait(2000);
					} catch (InterruptedException ignore) {
					}
				}
				if (!outgoing.isEmpty()) {
					next = (ProfileRecord) outgoing.elementAt(0);
					outgoing.removeElementAt(0);
					lastSent = next;
				}
			}
			// Without a request and without polling (TCP, or HTTP while signed out), the loop
			// simply waits again.
			if (next == null && !polling())
				continue;
			try {
				// A null next only gets here over HTTP, where post sends an empty body as the
				// poll.
				if (Main.connectionType == Main.httpConnection)
					post(next);
				else
					write(next);
			} catch (Exception e) {
				disconnect();
				// Only a login over TCP gets this retry; since send already counted it busy,
				// re-inserting it does not raise the count again.
				if (next != null && next.type == 200 && Main.connectionType == Main.tcpConnection) {
					// TCP can't reach the server at login: this run falls back to HTTP, unsaved
					Main.connectionType = Main.httpConnection;
					synchronized (outgoing) {
						outgoing.insertElementAt(next, 0);
					}
					// The next pass takes the login from the front of the queue and sends it over
					// HTTP.
					continue;
				}
				// Every other failure, including a failed poll with next null, goes to lost.
				lost(next);
			}
		}
	}

	private boolean polling() {
		// Polling needs a signed-in user over HTTP; TCP gets pushed packets through its reader
		// thread instead.
		return loggedIn && Main.connectionType == Main.httpConnection;
	}

	private void write(ProfileRecord record) throws IOException {
		String target = "socket://" + ServerConfig.host + ":" + ServerConfig.port;
		// Reuses the open socket for every request and opens a new one only when there is none or
		// the address changed.
		if (socket == null || !target.equals(socketTarget)) {
			disconnect();
			socket = (StreamConnection) Connector.open(target);
			socketTarget = target;
			out = socket.openDataOutputStream();
			final DataInputStream in = socket.openDataInputStream();
			// Each reader thread remembers its own socket, so one whose socket was closed or
			// replaced stops quietly instead of reporting the newer connection lost.
			final StreamConnection reader = socket;
			new Thread() {
				public void run() {
					try {
						while (true)
							handle(ProfileRecord.read(in));
					} catch (Exception e) {
						if (reader == socket) {
							disconnect();
							lost(null);
						}
					}
				}
			}.start();
		}
		// Requests are written one at a time from run's thread; replies come back on the reader
		// thread.
		record.write(out);
	}

	private void post(ProfileRecord record) throws IOException {
		HttpConnection http = (HttpConnection) Connector.open("http://" + ServerConfig.host + ":" + ServerConfig.httpPort
				+ "/?s=" + session);
		try {
			http.setRequestMethod(HttpConnection.POST);
			DataOutputStream body = http.openDataOutputStream();
			// A poll has no record, so the body is empty.
			if (record != null)
				record.write(body);
			body.close();
			// Any status other than 200 throws, so run treats it like a network failure.
			if (http.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + http.getResponseCode());
			DataInputStream in = http.openDataInputStream();
			try {
				// The response may carry any number of packets, answers and pushes together; the
				// end of the stream ends the loop.
				while (true)
					handle(ProfileRecord.read(in));
			} catch (EOFException end) {
			}
			in.close();
		} finally {
			// Closing in finally frees the connection even when the status or parsing fails.
			http.close();
		}
	}

	private void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception ignore) {
		}
		// The fields are cleared even if close throws, so the next write opens a fresh socket.
		socket = null;
		socketTarget = null;
	}

	/**
	 * The server could not be reached or the connection broke. A signed-in user goes back to the
	 * login screen (error back value -1); otherwise the request that failed shows an error.
	 */
	private void lost(final ProfileRecord failed) {
		// The alert and screen changes run on the event thread, as dispatch's do.
		canvas.display.callSerially(new Runnable() {
			public void run() {
				connectionLost(failed);
			}
		});
	}

	private void connectionLost(ProfileRecord failed) {
		// A signed-in user gets the disconnect alert with back value -1 and is marked signed out,
		// which also stops polling.
		if (loggedIn) {
			loggedIn = false;
			canvas.resetBusy();
			canvas.showAlert("Koneksi ke server terputus.", ChatCanvas.pendingAction, "Kesalahan", -1, ChatCanvas.screenState, 21);
		} else if (failed != null) {
			canvas.resetBusy();
			failed("Tidak dapat terhubung ke server " + ServerConfig.host + ".");
		}
		canvas.repaint();
	}

	private void failed(String reason) {
		canvas.showAlert(reason, ChatCanvas.pendingAction, "Kesalahan", progressBack(), ChatCanvas.screenState, 21);
	}

	/** Where Back from the progress menu would have gone. */
	private int progressBack() {
		// Returns the invite menu's selected value only while menu 23 is showing and that menu
		// exists, otherwise 0.
		return canvas.getMenuState() == 23 && canvas.inviteMenu != null ? canvas.inviteMenu.getSelectedValue() : 0;
	}

	private void done() {
		canvas.setMenuState(progressBack());
	}

	/** Hands a packet to the event thread, where it is handled between key presses and paints. */
	private void handle(final ProfileRecord record) {
		canvas.display.callSerially(new Runnable() {
			public void run() {
				dispatch(record);
			}
		});
	}

	private void dispatch(ProfileRecord record) {
		if (record.type == 0 || record.type == 1) {
			// Field 1 names the request being answered; getIntValue gives -1 when it is missing or
			// not a number.
			int request = record.getIntValue((short) 1);
			synchronized (outgoing) {
				// A cancelled request's answer is swallowed without endBusy, because cancelRequest
				// already reset the busy state.
				if (request == cancelledRequest) {
					cancelledRequest = -1;
					return;
				}
			}
			canvas.endBusy();
			// leaving a room or group chat the user is no longer in (kicked) still closes its tab
			if (record.type == 0 && (request == 704 || request == 753))
				contactList.closeCurrentChat();
			// a refused IM account is read again from the server, so its values aren't sent again
			if (record.type == 0 && request == 906)
				canvas.imAccount = null;
			// A failed 913 still stores an empty image for the emoticon that was pending.
			if (record.type == 0 && request == 913)
				canvas.chatPanel.storeImage(canvas.chatPanel.pendingEmoticon, new byte[0]);
			else if (record.type == 0)
				failed(record.getStringValue((short) 2));
			else
				answer(request, record);
		} else {
			push(record);
		}
		canvas.repaint();
	}

	private void answer(int request, ProfileRecord r) {
		switch (request) {
		case 2:
			// Screen 13 is the manual server form, so only a choice made there is saved, and only
			// after it worked.
			if (ChatCanvas.screenState == 13) {
				ChatCanvas.writeServerSetting(1, ServerConfig.host);
				ChatCanvas.writeServerSetting(2, ServerConfig.port);
			}
			canvas.setMenuState(0);
			ChatCanvas.screenState = 43;
			break;
		case 200:
			loggedIn = true;
			// The password is kept only when setting 1 reads 1; otherwise an empty one is saved
			// next to the username.
			saveLogin(loginName, ChatCanvas.readSetting(1) == 1 ? loginPassword : "");
			ChatCanvas.accountActive = r.getIntValue((short) 2) == 1;
			ChatCanvas.myNumber = r.getStringValue((short) 3);
			Defaults.names[0] = r.getStringValue((short) 4);
			ChatCanvas.announcement = r.getStringValue((short) 5);
			ChatCanvas.announcementUrl = r.getStringValue((short) 7);
			// Type 2 when field 7 gave a URL, 1 when it did not.
			ChatCanvas.announcementType = (byte) (ChatCanvas.announcementUrl != null ? 2 : 1);
			ChatCanvas.mailUrl = r.getStringValue((short) 6);
			configured(r);
			// configured has just set the signed-in flags; all chat flags then start off for the
			// new session.
			ChatCanvas.msnChatEnabled = ChatCanvas.yahooChatEnabled = ChatCanvas.gtalkChatEnabled = ChatCanvas.aimChatEnabled = false;
			canvas.imAccount = null;
			contactStore.updateView(false);
			canvas.setMenuState(0);
			canvas.advanceLogin(0);
			break;
		case 201:
			saveLogin(loginName, loginPassword);
			canvas.showAlert(r.getStringValue((short) 2), 12, "Pendaftaran", 0, 30, 20);
			break;
		case 202:
			canvas.showAlert(r.getStringValue((short) 2), 12, "Lupa Detail", 0, 14, 20);
			break;
		case 204:
			ChatCanvas.accountActive = true;
			canvas.showAlert(r.getStringValue((short) 2), 18, "Info", 0, 41, 20);
			break;
		case 205:
			ChatCanvas.myNumber = r.getStringValue((short) 3);
			canvas.showAlert(r.getStringValue((short) 2), 16, "Info", 0, 41, 20);
			break;
		case 300:
			loggedIn = false;
			canvas.resetBusy();
			disconnect();
			canvas.contactList.clearSelection();
			canvas.currentForm = null;
			canvas.setMenuState(0);
			ChatCanvas.screenState = 15;
			break;
		case 801: {
			// Field 3 picks the screen from this table, for example 4 gives screen 18 and 1 gives
			// 35; values 0 and 3 give 0.
			int screen = new int[] { 0, 35, 12, 0, 18, 36 }[r.getIntValue((short) 3)];
			canvas.popupForm = new MenuForm("Help", screen, r.getStringValue((short) 2));
			canvas.setMenuState(0);
			ChatCanvas.screenState = screen;
			break;
		}
		case 413:
		case 414:
			synchronized (canvas.pendingRequests) {
				// Removes the oldest request that push case 14 queued, the one this accept or
				// refusal answered.
				if (!canvas.pendingRequests.isEmpty())
					canvas.pendingRequests.removeElementAt(0);
			}
			backToList();
			break;
		case 400:
		case 401:
		case 402:
		case 406:
		case 407:
		case 408:
		case 409:
			backToList();
			break;
		case 410:
		case 411:
			// A block answer lists names only when the progress menu would return to the blocked
			// list (34); otherwise it goes back to the list.
			if (request == 410 && progressBack() != 34) {
				backToList();
				break;
			}
			// A missing field 2 means an empty list, shown as an alert instead of a menu.
			if (r.getStringValue((short) 2) == null) {
				canvas.showAlert("Tidak ada user yang diblok.", ChatCanvas.pendingAction, "Blocked Users", 3,
						ChatCanvas.screenState, 21);
				break;
			}
			showNames(34, "Blocked Users", 3, r.getStringValue((short) 2));
			break;
		case 700: {
			int page = r.getIntValue((short) 7);
			ChatCanvas.roomExtraItems.removeAllElements();
			// Field 7 is the page number and field 8 is 1 when there is a next page; page 1 with
			// field 8 = 1 adds only the next item, type 4.
			if (page > 1)
				ChatCanvas.roomExtraItems.addElement(new RoomItem("Sebelumnya", null, 5));
			if (r.getIntValue((short) 8) == 1)
				ChatCanvas.roomExtraItems.addElement(new RoomItem("Berikutnya", null, 4));
			canvas.showRoomList();
			ChatCanvas.roomPage = page;
			break;
		}
		case 703:
		case 705:
		case 750: {
			String room = r.getStringValue((short) 5);
			// The room name, field 5, is the contact's label; field 6 is passed on as its chat
			// type.
			int index = contactList.add(new ActiveContact(canvas, r.getIntValue((short) 6), room, null, -1, 1, null, room));
			// Field 2, when present, becomes the first message in the new tab.
			if (r.getStringValue((short) 2) != null)
				contactList.getTarget(index).addMessage(1, room, r.getStringValue((short) 2), null, (short) 1);
			canvas.selectContactItem(index, 6);
			break;
		}
		case 704:
		case 753:
			contactList.closeCurrentChat();
			break;
		case 706:
			canvas.showAlert(r.getStringValue((short) 2), 43, "Info", 0, 6, 20);
			break;
		case 707:
		case 754: {
			int action = ChatCanvas.pendingAction;
			// The pending action picks the menu, for example 41 opens menu 31 titled "Chat Privat"
			// and 42 opens 35; any other action opens 33.
			showNames(action == 41 ? 31 : action == 39 ? 30 : action == 42 ? 35 : 33, action == 41 ? "Chat Privat"
					: action == 39 ? "Tendang User" : action == 42 ? "Peserta" : "User", 29, r.getStringValue((short) 2));
			break;
		}
		case 500:
		case 501:
			if (r.getStringValue((short) 2) != null)
				canvas.showAlert(r.getStringValue((short) 2), 43, "Info", 0, ChatCanvas.screenState, 20);
			break;
		case 800:
			// Field 5 is the number to call; with it a confirm menu opens, and without it there is
			// no break, so the case falls through to 803's alert.
			if (r.getStringValue((short) 5) != null) {
				ChatCanvas.inputText = r.getStringValue((short) 5);
				ChatCanvas.recipientText = r.getStringValue((short) 6);
				canvas.confirmMenu = new Menu(canvas, 22, "Buat Panggilan", 0);
				canvas.confirmMenu.setMessage(r.getStringValue((short) 2));
				// Action 29 is what confirming the call menu runs, using inputText and
				// recipientText stored above.
				ChatCanvas.pendingAction = 29;
				canvas.setMenuState(22);
				break;
			}
		case 803:
			canvas.showAlert(r.getStringValue((short) 2), 43, "Info", 0, 10, 20);
			break;
		case 206:
		case 302: {
			// 206 turns an IM's chat on and 302 turns it off; field 3 picks the IM, and any code
			// but 2, 4 or 6 counts as AIM.
			boolean on = request == 206;
			int code = r.getIntValue((short) 3);
			if (code == 2)
				ChatCanvas.msnChatEnabled = on;
			else if (code == 4)
				ChatCanvas.yahooChatEnabled = on;
			else if (code == 6)
				ChatCanvas.gtalkChatEnabled = on;
			else
				ChatCanvas.aimChatEnabled = on;
			// During login phase 1, each IM that answers moves on to the next one to connect;
			// later, the IM settings menu is shown again.
			if (canvas.loginPhase == 1) {
				canvas.imType = code == 2 ? 86 : code == 4 ? 87 : code == 6 ? 88 : 89;
				canvas.connectNextIm();
			} else {
				canvas.showImSettingsMenu();
			}
			break;
		}
		case 905: {
			// The account fields 15 to 26 are copied into a 906 packet, which the settings form
			// edits and saveProfile sends back.
			canvas.imAccount = new ProfileRecord((short) 906);
			for (short id = 15; id <= 26; id++)
				if (r.getStringValue(id) != null)
					canvas.imAccount.addField(new ProfileField(id, r.getStringValue(id)));
			// For example imType 86 gives i = 1, the form title "Atur Yahoo!" and its values from
			// fields 18 and 19.
			int i = canvas.imType - 85;
			short field = (short) new int[] { 15, 18, 24, 21 }[i];
			canvas.currentForm = new MenuForm(new String[] { "Atur MSN", "Atur Yahoo!", "Gtalk Setup", "AIM Setup" }[i], 22,
					canvas.getImTypeName());
			canvas.currentForm.setLoginFields(r.getStringValue(field) != null ? r.getStringValue(field) : "",
					r.getStringValue((short) (field + 1)) != null ? r.getStringValue((short) (field + 1)) : "");
			canvas.setMenuState(0);
			ChatCanvas.screenState = 22;
			break;
		}
		case 906:
			configured(r);
			// In login phase 0 the login sequence goes on at step 3; otherwise the phase becomes 4
			// and the settings menu shows over screen 10.
			if (canvas.loginPhase == 0) {
				canvas.advanceLogin(3);
			} else {
				canvas.loginPhase = 4;
				ChatCanvas.screenState = 10;
				canvas.showImSettingsMenu();
			}
			break;
		case 998: {
			byte[] data = r.getBytes((short) 4);
			// Field 4 carries the page or one of its pictures, which PhotoSender.write receives
			// through the canvas.
			canvas.writeUploadData(data, 0, data.length);
			break;
		}
		case 802: {
			String url = r.getStringValue((short) 2);
			int kind = r.getIntValue((short) 3);
			// Field 3 says which link this is, and it is kept for reuse; any kind opens the page.
			if (kind == 1)
				ChatCanvas.scrapbookUrl = url;
			else if (kind == 3)
				ChatCanvas.profileUrl = url;
			else if (kind == 4)
				ChatCanvas.accountUrl = url;
			else if (kind == 5)
				ChatCanvas.communityUrl = url;
			else if (kind == 6)
				ChatCanvas.photoUrl = url;
			canvas.startPhotoUpload(url, null, 48);
			break;
		}
		case 999:
			canvas.startPhotoUpload(r.getStringValue((short) 2), null, 48);
			break;
		case 913:
			canvas.chatPanel.storeImage(r.getStringValue((short) 2), r.getBytes((short) 4));
			break;
		default:
			// Every other answer just closes the progress menu and goes where its Back would have
			// gone.
			done();
		}
	}

	/**
	 * Opens a menu listing names separated by ';'. Menus that act on someone else leave out the
	 * user; the private chat menu starts with an entry to type a name.
	 */
	private void showNames(int menu, String title, int back, String names) {
		canvas.actionMenu = new Menu(canvas, menu, title, back);
		// The private-chat menu starts with an entry for typing a name.
		if (menu == 31)
			canvas.actionMenu.addItem(-1, "Masukan Username", (byte) 1, null, -1);
		// Names are split on ';'; a trailing ';' adds no empty entry, but ";;" in the middle adds
		// one.
		for (int start = 0; names != null && start < names.length();) {
			int end = names.indexOf(';', start);
			end = end == -1 ? names.length() : end;
			String name = names.substring(start, end);
			// Menus 33 and 34 keep every name; the others skip the user's own name.
			if (menu == 33 || menu == 34 || !name.equals(savedLogin[0]))
				canvas.actionMenu.addItem(-1, name, (byte) 1, null, -1);
			start = end + 1;
		}
		// The menu is shown only after all its items are added.
		canvas.setMenuState(menu);
	}

	/**
	 * Marks the other IMs whose account is set up, from the codes in field 8 (2 MSN, 4 Yahoo!, 6
	 * Google Talk, 3 AIM); an IM no longer set up is no longer signed in.
	 */
	private static void configured(ProfileRecord r) {
		// Wrapping the list in ';' makes each code match whole, so ";12;" never counts as 2; a
		// missing field becomes ";null;" and matches none.
		String codes = ";" + r.getStringValue((short) 8) + ";";
		ChatCanvas.msnSignedIn = codes.indexOf(";2;") >= 0;
		ChatCanvas.yahooSignedIn = codes.indexOf(";4;") >= 0;
		ChatCanvas.gtalkSignedIn = codes.indexOf(";6;") >= 0;
		ChatCanvas.aimSignedIn = codes.indexOf(";3;") >= 0;
		// An IM can stay chat-enabled only while it is still set up; these lines never turn one
		// on.
		ChatCanvas.msnChatEnabled &= ChatCanvas.msnSignedIn;
		ChatCanvas.yahooChatEnabled &= ChatCanvas.yahooSignedIn;
		ChatCanvas.gtalkChatEnabled &= ChatCanvas.gtalkSignedIn;
		ChatCanvas.aimChatEnabled &= ChatCanvas.aimSignedIn;
	}

	/** Closes the menus and shows the contact list, or the chat that is open. */
	private void backToList() {
		canvas.setMenuState(0);
		// Screen 10 is the contact list when no chat is selected, 6 the open chat.
		ChatCanvas.screenState = contactList.getSelectedIndex() == -1 ? 10 : 6;
	}

	private void push(ProfileRecord r) {
		switch (r.type) {
		case 10:
			// The alert is stored and not shown here.
			ChatCanvas.pendingAlertType = (byte) r.getIntValue((short) 3);
			ChatCanvas.pendingAlert = r.getStringValue((short) 2);
			break;
		case 11: {
			// A new contact pushed by the server; fields 53 to 58 hold its details, 62 its
			// presence and 63 = 1 hides it.
			Contact c = new Contact(r.getStringValue((short) 52), 1, 99, r.getIntValue((short) 51));
			c.contactId = r.getIntValue((short) 50);
			for (short id = 53; id <= 58; id++)
				c.setField(id, r.getStringValue(id));
			c.mig33Presence = r.getIntValue((short) 62);
			c.hidden = r.getIntValue((short) 63) == 1;
			contactStore.putContact(c);
			break;
		}
		case 12:
			contactStore.putGroup(r.getIntValue((short) 51), r.getStringValue((short) 59));
			break;
		case 13:
			contactStore.setPresence(r.getIntValue((short) 1), r.getStringValue((short) 57), r.getIntValue((short) 62));
			break;
		case 14:
			// Each friend request is {username, message}, and answer removes the oldest one once
			// the user has dealt with it.
			canvas.pendingRequests.addElement(new String[] { r.getStringValue((short) 57), r.getStringValue((short) 2) });
			break;
		case 15:
			contactStore.removeContact(r.getIntValue((short) 50));
			break;
		case 16:
			contactStore.removeGroup(r.getIntValue((short) 51));
			break;
		case 20: {
			int chatType = r.getIntValue((short) 6), imType = r.getIntValue((short) 1);
			String text = r.getStringValue((short) 2), name = r.getStringValue((short) 52);
			// For chat type 1 the account comes from field 7 and the tab shows the sender's name
			// (field 52); for others field 5 names the room and labels the tab.
			String account = chatType == 1 ? r.getStringValue((short) 7) : r.getStringValue((short) 5);
			int index = contactList.find(chatType, account, imType);
			// A message from someone without a tab opens one; later messages from the same source
			// go to the tab find returns.
			if (index == -1)
				index = contactList.add(new ActiveContact(canvas, chatType, chatType == 1 ? name : account,
						chatType == 1 && imType == 1 ? r.getStringValue((short) 57) : null, r.getIntValue((short) 50), imType,
						chatType == 1 ? account : null, chatType == 1 ? null : account));
			// The text is passed as it is and also through encodeText; a null text is passed on as
			// null.
			contactList.getTarget(index).addMessage(1, name, text, text == null ? null : canvas.chatPanel.encodeText(text),
					(short) r.getIntValue((short) 3));
			// Setting 2 reading 1 turns on the sound for each incoming message.
			if (ChatCanvas.readSetting(2) == 1)
				AlertType.INFO.playSound(canvas.display);
			break;
		}
		case 22:
			canvas.roomList.addElement(r);
			break;
		case 21:
			canvas.fillEmoticonLists(r.getStringValue((short) 2), r.getStringValue((short) 3));
			break;
		case 24: {
			int menu = r.getIntValue((short) 1);
			String label = r.getStringValue((short) 2), url = r.getStringValue((short) 3);
			// Field 1 picks the menu: 1, 2, 10 and 39 add to the menus shown; 29 adds to the chat
			// menu items, and any other value to the room user actions.
			Menu target = menu == 1 ? canvas.contactMenu : menu == 2 ? canvas.groupMenu : menu == 10 ? canvas.roomMenu
					: menu == 39 ? canvas.mailMenu : null;
			if (target != null)
				target.addRoomItem(-1, label, url, (byte) 1, -1);
			else
				(menu == 29 ? ChatCanvas.mig33ChatMenuItems : ChatCanvas.roomUserActions).addElement(new RoomItem(label, url, -1));
			break;
		}
		case 25:
			canvas.addPendingMessage(r);
			break;
		case 19:
			// The menus are rebuilt and the lists the server fills (menu items, friend requests,
			// contacts) are emptied.
			canvas.buildMenus();
			ChatCanvas.mig33ChatMenuItems.removeAllElements();
			ChatCanvas.roomUserActions.removeAllElements();
			canvas.pendingRequests.removeAllElements();
			contactStore.clear();
			break;
		}
	}
}
