/*
 * Chat server stand-in. The real chat service can't be had, so this plain Java SE program
 * replaces it for the MIDlet: it keeps users and their state in memory and answers on loopback
 * over TCP and HTTP, on the ports given on its command line. What the real service would send
 * by SMS or place as a call it prints on its console. It is not the real service.
 *
 *   java -cp target/classes server.ChatServer <tcp port> <http port>
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.ProfileRecord;

/**
 * Packet handling, logout after a dropped socket and the expiry of idle HTTP sessions all run
 * under the class lock, since handle, ended and expire are static synchronized, so the static maps
 * and every User's fields change on one thread at a time; only the per-session send and the HTTP
 * queue drain use the session's own lock.
 */
public class ChatServer {
	/** Where the SMS and calls a real service would send are printed. */
	public static PrintStream console = System.out;
	/**
	 * Source of the four-digit activation codes made by newCode.
	 */
	static final Random random = new Random();
	/**
	 * Keyed by username; registration accepts only lowercase letters, digits, dot and underscore,
	 * and login lowercases the name it looks up, so keys are lowercase.
	 */
	static final Map<String, User> users = new HashMap<String, User>();
	/**
	 * Keyed by the value after s= in the request query; a request without it uses the empty key,
	 * so all such phones share one session.
	 */
	static final Map<String, HttpSession> httpSessions = new HashMap<String, HttpSession>();

	/**
	 * A single counter behind the ids of photos, groups, contacts and group chat names, so no two
	 * of these share an id while the server runs.
	 */
	static int nextId = 1;

	static class User {
		String name, password, mobile, code;
		/** The joined rooms that head the room list, as the list's first page gave them. */
		String recentRooms;
		/**
		 * Set by a correct activation code in request 204; sending SMS and placing calls need it.
		 */
		boolean active;
		/**
		 * Presence code: 1, 3, 4 or 99, shown by presenceName as Online, Sibuk, Pergi and Offline;
		 * logout also sets 99.
		 */
		int presence = 99;
		/**
		 * The session logged in as this user, or null; a login from another session replaces and
		 * closes it.
		 */
		Session session;
		final List<Group> groups = new ArrayList<Group>();
		final List<Entry> contacts = new ArrayList<Entry>();
		/** Who asked to add this user and waits for an answer. */
		final List<String> requests = new ArrayList<String>();
		/** Who may see this user's presence, and who this user blocked. */
		final Set<String> allowed = new HashSet<String>(), blocked = new TreeSet<String>();
		/** Mail from other users, each {from, text}. */
		final List<String[]> mail = new ArrayList<String[]>();
		/** The user's photos (ids), newest last, and a status line for the profile. */
		final List<Integer> scrapbook = new ArrayList<Integer>();
		String status = "";
		/**
		 * Counts shown on the account page, raised by each SMS sent and each call placed.
		 */
		int smsSent, calls;
		/** Accounts on other IMs by code (2 MSN, 4 Yahoo!, 6 Google Talk, 3 AIM), {id, password}, and those signed in. */
		final Map<String, String[]> im = new HashMap<String, String[]>();
		final Set<String> imOnline = new HashSet<String>();
	}

	/**
	 * IM_CODES, IM_FIELDS, IM_CHAT_TYPES and IM_NAMES are parallel: for the IM at index i,
	 * IM_FIELDS[i] is the field holding its id in 905 and 906 packets, with the password at the
	 * next field, and IM_CHAT_TYPES[i] is the chat type used in its presence and message packets.
	 */
	static final String[] IM_CODES = { "2", "4", "6", "3" };
	static final int[] IM_FIELDS = { 15, 18, 24, 21 }, IM_CHAT_TYPES = { 4, 6, 8, 5 };
	static final String[] IM_NAMES = { "MSN", "Yahoo!", "Google Talk", "AIM" };

	/**
	 * Position of the code in IM_CODES, or -1 for an unknown code.
	 */
	static int imIndex(String code) {
		return java.util.Arrays.asList(IM_CODES).indexOf(code);
	}

	/** A contact's id on the IM of this index. */
	static String imId(Entry e, int index) {
		// Index 0 maps to msn, 1 to yahoo, 2 to gtalk and any other index to aim, matching the
		// order of IM_CODES.
		return index == 0 ? e.msn : index == 1 ? e.yahoo : index == 2 ? e.gtalk : e.aim;
	}

	/**
	 * Codes of the configured IM accounts joined by ';', for example 2;6, in the HashMap's order;
	 * an empty string when none is set.
	 */
	static String configured(User user) {
		StringBuilder codes = new StringBuilder();
		for (String code : user.im.keySet())
			codes.append(codes.length() > 0 ? ";" : "").append(code);
		return codes.toString();
	}

	/** Shows the user's contacts on that IM as online there while the user is signed in to it. */
	static void imPresence(User user, int index) {
		// Each contact with an id on that IM gets a type 13 packet with presence 1 while the user
		// is signed in there and 99 after signing out.
		boolean online = user.imOnline.contains(IM_CODES[index]);
		for (Entry e : user.contacts)
			if (imId(e, index) != null)
				push(user, new ProfileRecord((short) 13).add(1, IM_CHAT_TYPES[index]).add(57, imId(e, index)).add(62, online ? 1 : 99));
	}

	/** A photo the server keeps, with who sent or uploaded it. */
	static class Photo {
		/**
		 * Takes the next shared id when created.
		 */
		int id = nextId++;
		String owner;
		byte[] data;
	}

	static final Map<Integer, Photo> photos = new HashMap<Integer, Photo>();

	/**
	 * Rooms are keyed by lowercased name so lookups ignore case, while Room.name keeps the case
	 * given at creation; group chats are keyed by their exact generated name.
	 */
	static final Map<String, Room> rooms = new HashMap<String, Room>();
	static final Map<String, Room> groupChats = new HashMap<String, Room>();

	/** A chat room, or a group chat (named by its id, with no owner). */
	static class Room {
		String name, owner;
		/**
		 * Joining a room that already holds this many members is refused.
		 */
		int capacity = 25;
		final List<String> members = new ArrayList<String>();
	}

	static class Group {
		int id = nextId++;
		String name;
	}

	/** One contact in a user's list: a user of the service, a phone number or an id on another IM. */
	static class Entry {
		int id = nextId++, groupId;
		String displayName, username, mobile, msn, yahoo, aim, gtalk;
	}

	/** One connected phone. Packets to it go over its socket or wait for its next HTTP poll. */
	abstract static class Session {
		/**
		 * Bound at login and set to null at logout or takeover; while it is null only the requests
		 * of the first switch in answer are served.
		 */
		User user;

		abstract void send(ProfileRecord packet);

		void close() {
		}
	}

	static class TcpSession extends Session {
		final Socket socket;
		final DataOutputStream out;

		TcpSession(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		/**
		 * Synchronized so packets written from different threads never interleave on the stream; a
		 * failed write closes the socket, after which serve's next read fails and logs the user
		 * out.
		 */
		synchronized void send(ProfileRecord packet) {
			try {
				packet.write(out);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	static class HttpSession extends Session {
		final List<ProfileRecord> queue = new ArrayList<ProfileRecord>();
		/**
		 * Refreshed on each poll; expire logs out a session whose value is over 30 seconds old.
		 */
		long lastSeen = System.currentTimeMillis();

		synchronized void send(ProfileRecord packet) {
			queue.add(packet);
		}
	}

	/**
	 * args[0] is the TCP port and args[1] the HTTP port; start returns once both listeners run.
	 */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		console.println("Chat server stand-in: TCP on " + args[0] + ", HTTP on " + args[1]);
	}

	/** Starts both listeners on loopback and returns. */
	public static void start(int tcpPort, int httpPort) throws IOException {
		// Bound to loopback with a backlog of 50, so only this machine can connect.
		final ServerSocket listener = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread() {
			public void run() {
				while (true) {
					try {
						// Each socket is served on its own thread; an accept that fails, as when
						// the listener is closed, ends the accept loop.
						final Socket socket = listener.accept();
						new Thread() {
							public void run() {
								serve(socket);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
		// Every path reaches exchange; which phone is talking comes from the query, not the path.
		http.createContext("/", ChatServer::exchange);
		http.start();
		// Checks every 10 seconds, so a phone that stopped polling is logged out between 30 and 40
		// seconds after its last request.
		Thread sweeper = new Thread() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						return;
					}
					expire();
				}
			}
		};
		sweeper.setDaemon(true);
		sweeper.start();
	}

	/** A phone on HTTP that stopped polling for half a minute has gone, as a closed socket has. */
	static synchronized void expire() {
		// The iterator's remove lets the map shrink while it is walked.
		for (java.util.Iterator<HttpSession> i = httpSessions.values().iterator(); i.hasNext();) {
			HttpSession session = i.next();
			if (System.currentTimeMillis() - session.lastSeen > 30000) {
				i.remove();
				loggedOut(session);
			}
		}
	}

	/**
	 * Reads packets until reading fails; the end of the stream also surfaces as an IOException
	 * (EOFException), so every way out logs the session out, unless the session itself could not
	 * be created.
	 */
	static void serve(Socket socket) {
		TcpSession session = null;
		try {
			session = new TcpSession(socket);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true)
				handle(session, ProfileRecord.read(in));
		} catch (IOException e) {
			if (session != null)
				ended(session);
		}
	}

	/** One HTTP POST: the packets in its body are handled, and the answer holds what waits for the phone. */
	static void exchange(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		// Only a query starting with s= names a session, so s=abc gives id abc, while no query or
		// any other query gives the empty id.
		String id = query != null && query.startsWith("s=") ? query.substring(2) : "";
		HttpSession session;
		synchronized (ChatServer.class) {
			session = httpSessions.get(id);
			// An unknown id starts a fresh session with no user, which must log in before most
			// requests are answered.
			if (session == null) {
				session = new HttpSession();
				httpSessions.put(id, session);
			}
			session.lastSeen = System.currentTimeMillis();
		}
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		try {
			// The body may hold several packets; reading stops when ProfileRecord.read reaches the
			// end with EOFException.
			while (true)
				handle(session, ProfileRecord.read(in));
		} catch (EOFException end) {
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// Everything queued for this session goes back: the answers to this body and the packets
		// pushed by other users' requests since the last poll; the queue is cleared under the same
		// lock that send takes.
		synchronized (session) {
			for (ProfileRecord packet : session.queue)
				packet.write(out);
			session.queue.clear();
		}
		// A length of -1 tells HttpServer the reply has no body; otherwise the exact byte count is
		// sent.
		exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
		if (body.size() > 0)
			exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	/**
	 * A type 1 reply naming the request type in field 1; error below is type 0 with the reason in
	 * field 2.
	 */
	static ProfileRecord ok(ProfileRecord request) {
		return new ProfileRecord((short) 1).add(1, request.type);
	}

	static ProfileRecord error(ProfileRecord request, String reason) {
		return new ProfileRecord((short) 0).add(1, request.type).add(2, reason);
	}

	/**
	 * A missing, empty or blank field gives null and others come back trimmed, so the checks below
	 * only need to test null.
	 */
	static String text(ProfileRecord packet, int id) {
		String value = packet.getStringValue((short) id);
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	static void sms(String mobile, String text) {
		console.println("SMS to " + mobile + ": " + text);
	}

	/**
	 * Always four digits, from 1000 to 9999.
	 */
	static String newCode() {
		return "" + (1000 + random.nextInt(9000));
	}

	/**
	 * Linear search; mobile must not be null, which callers check first.
	 */
	static User byMobile(String mobile) {
		for (User user : users.values())
			if (mobile.equals(user.mobile))
				return user;
		return null;
	}

	/**
	 * Each request is answered under the class lock; a RuntimeException thrown while answering
	 * becomes an error reply naming it instead of ending the connection, and a null answer sends
	 * nothing here.
	 */
	static synchronized void handle(Session session, ProfileRecord request) {
		ProfileRecord answer;
		try {
			answer = answer(session, request);
		} catch (RuntimeException e) {
			answer = error(request, "Kesalahan server: " + e);
		}
		if (answer != null)
			session.send(answer);
	}

	/**
	 * The first switch covers the requests allowed before login; every other type needs a bound
	 * user and is offered to contacts, messages, rooms, pages and otherIms in turn, the first
	 * non-null answer winning, else an unknown-request error. Type 500 appears in both messages
	 * and otherIms, and messages is asked first.
	 */
	static ProfileRecord answer(Session session, ProfileRecord request) {
		User me = session.user;
		switch (request.type) {
		case 2:
			return ok(request);
		case 201: {
			String name = text(request, 1), password = text(request, 2), mobile = text(request, 3);
			// For example dewi_2 passes, while Dewi fails on the capital and ab on length.
			if (name == null || !name.matches("[a-z0-9._]{3,20}"))
				return error(request, "Username harus 3 sampai 20 huruf kecil, angka, titik atau garis bawah.");
			if (users.containsKey(name))
				return error(request, "Username " + name + " sudah dipakai.");
			if (password == null || password.length() < 4)
				return error(request, "Password minimal 4 karakter.");
			if (mobile == null || !mobile.matches("\\+?[0-9]{6,15}"))
				return error(request, "Nomor HP tidak valid.");
			if (byMobile(mobile) != null)
				return error(request, "Nomor HP " + mobile + " sudah terdaftar.");
			User user = new User();
			user.name = name;
			user.password = password;
			user.mobile = mobile;
			user.code = newCode();
			// Every new user starts with one group, Teman; contacts given no valid group go to the
			// first group, and deleting the last group is refused.
			Group group = new Group();
			group.name = "Teman";
			user.groups.add(group);
			users.put(name, user);
			sms(mobile, "Kode aktivasi untuk " + name + ": " + user.code);
			return ok(request).add(2, "Pendaftaran " + name + " sukses. Kode aktivasi dikirim lewat SMS ke " + mobile + ".");
		}
		case 200: {
			// The name is lowercased for lookup, so any case works, while the password is compared
			// untrimmed and exactly.
			User user = users.get(text(request, 1) == null ? "" : text(request, 1).toLowerCase());
			if (user == null)
				return error(request, "Username tidak dikenal.");
			if (!user.password.equals(request.getStringValue((short) 2)))
				return error(request, "Password salah.");
			// A login from a different session takes over: the old phone gets a notice and a
			// logout ok, loses its user and is closed, so its later loggedOut finds user null and
			// leaves this login alone.
			if (user.session != null && user.session != session) {
				Session old = user.session;
				old.send(new ProfileRecord((short) 10).add(2, "Kamu login dari tempat lain.").add(3, 1));
				// and signed out there, as Keluar signs out
				old.send(ok(new ProfileRecord((short) 300)));
				old.user = null;
				old.close();
			}
			session.user = user;
			user.session = session;
			// Field 3 equal to 99 logs in invisible; any other value, including a missing field
			// read as -1, gives presence 1.
			user.presence = request.getIntValue((short) 3) == 99 ? 99 : 1;
			// The contact list, presence updates to others, the emoticons and the page menu
			// entries are pushed before the ok is returned, so they are sent or queued ahead of
			// it.
			sendList(user);
			presenceChanged(user);
			push(user, new ProfileRecord((short) 21).add(2, EMOTICONS).add(3, EMOTICON_NAMES));
			push(user, new ProfileRecord((short) 24).add(1, 1).add(2, "Profil Kontak").add(3, "page:profile?"));
			push(user, new ProfileRecord((short) 24).add(1, 2).add(2, "Info Group").add(3, "page:group?"));
			push(user, new ProfileRecord((short) 24).add(1, 29).add(2, "Profil Lengkap").add(3, "page:profile?"));
			push(user, new ProfileRecord((short) 24).add(1, 30).add(2, "Info Room").add(3, "page:room?"));
			// Field 5 holds the announcement when it is plain text and field 7 when it is a page:
			// address; the other gets null.
			return ok(request).add(2, user.active ? 1 : 0).add(3, user.mobile).add(4, user.name)
					.add(5, announcement != null && !announcement.startsWith("page:") ? announcement : null).add(6, "page:mail")
					.add(7, announcement != null && announcement.startsWith("page:") ? announcement : null)
					.add(8, configured(user));
		}
		case 202: {
			String mobile = text(request, 3);
			User user = mobile == null ? null : byMobile(mobile);
			if (user == null)
				return error(request, "Nomor HP " + (mobile == null ? "" : mobile) + " tidak terdaftar.");
			// The stored username and password go by SMS to that number, printed on the console.
			sms(mobile, "Username: " + user.name + " Password: " + user.password);
			return ok(request).add(2, "Username dan password kamu dikirim lewat SMS ke " + mobile + ".");
		}
		case 801:
			// Field 1 picks the help text, clamped into the table, so -1 gives entry 0 and 9 gives
			// entry 5.
			return ok(request).add(2, HELP[Math.max(0, Math.min(HELP.length - 1, request.getIntValue((short) 1)))])
					.add(3, request.getIntValue((short) 1));
		}
		// From here on every request needs a logged-in user.
		if (me == null)
			return error(request, "Kamu belum login.");
		switch (request.type) {
		case 204:
			if (me.active)
				return error(request, "Akun kamu sudah aktif.");
			// The code is compared with the trimmed field 1; a new code from request 205 replaces
			// the old one.
			if (!me.code.equals(text(request, 1)))
				return error(request, "Kode aktivasi salah.");
			me.active = true;
			return ok(request).add(2, "Akun kamu sekarang aktif.");
		case 205: {
			String mobile = text(request, 1);
			if (mobile == null || !mobile.matches("\\+?[0-9]{6,15}"))
				return error(request, "Nomor HP tidak valid.");
			User other = byMobile(mobile);
			if (other != null && other != me)
				return error(request, "Nomor HP " + mobile + " sudah terdaftar.");
			me.mobile = mobile;
			me.code = newCode();
			sms(mobile, "Kode aktivasi untuk " + me.name + ": " + me.code);
			return ok(request).add(2, "Kode aktivasi baru dikirim lewat SMS ke " + mobile + ".").add(3, mobile);
		}
		// The ok is sent before loggedOut clears the binding, and null is returned so handle sends
		// nothing more.
		case 300:
			session.send(ok(request));
			loggedOut(session);
			return null;
		}
		ProfileRecord answer = contacts(me, request);
		if (answer == null)
			answer = messages(me, request);
		if (answer == null)
			answer = rooms(me, request);
		if (answer == null)
			answer = pages(me, request);
		if (answer == null)
			answer = otherIms(me, request);
		return answer != null ? answer : error(request, "Permintaan " + request.type + " tidak dikenal.");
	}

	/** Sends a line to everyone in a room or group chat but the sender. */
	static void broadcast(Room room, int chatType, String from, ProfileRecord request, String text) {
		// The file packet is built once, before the loop, so a type 2 picture is kept once in the
		// sender's scrapbook however many members receive it.
		ProfileRecord file = request == null ? null : sentPhoto(users.get(from), request);
		for (String member : room.members) {
			User user = users.get(member);
			// The sender, unknown names and members who blocked the sender are skipped.
			if (member.equals(from) || user == null || user.blocked.contains(from))
				continue;
			ProfileRecord packet = new ProfileRecord((short) 20).add(1, 1).add(6, chatType).add(5, room.name).add(57, from)
					.add(52, from).add(50, -1).add(2, text).add(3, request == null ? 1 : request.getIntValue((short) 3));
			if (request != null)
				packet.addField(new unnamed.ProfileField((short) 4, request.getBytes((short) 4)));
			// Content type 5, a photo page address, goes only as the file packet; push ignores a
			// null file, so an ordinary line sends the chat packet alone.
			if (request == null || request.getIntValue((short) 3) != 5)
				push(user, packet);
			push(user, file);
		}
	}

	/**
	 * The "file received" packet for a photo in a message: content type 2 carries the picture,
	 * which the server keeps in the sender's scrapbook; type 5 carries the address of a photo page,
	 * which goes as this packet alone, not as a chat line.
	 */
	static ProfileRecord sentPhoto(User from, ProfileRecord request) {
		// For example a type 2 message whose picture is kept as photo 12 gives the link
		// page:photo?id=12, a type 5 message keeps its field 2 link, and any other type gives
		// null.
		int type = request.getIntValue((short) 3);
		String link = request.getStringValue((short) 2);
		if (type == 2)
			link = "page:photo?id=" + keep(from, request.getBytes((short) 4)).id;
		else if (type != 5)
			return null;
		return new ProfileRecord((short) 25).add(4, from.name + " mengirim foto.").add(5, link);
	}

	/**
	 * Gives the photo the next shared id, registers it and appends it to the owner's scrapbook,
	 * newest last.
	 */
	static Photo keep(User owner, byte[] data) {
		Photo photo = new Photo();
		photo.owner = owner.name;
		photo.data = data;
		photos.put(photo.id, photo);
		owner.scrapbook.add(photo.id);
		return photo;
	}

	static String names(List<String> members) {
		StringBuilder names = new StringBuilder();
		for (String name : members)
			names.append(names.length() > 0 ? ";" : "").append(name);
		return names.toString();
	}

	/**
	 * Rooms per page of the room list.
	 */
	static final int PAGE = 5;

	/** Rooms and group chats. */
	static ProfileRecord rooms(User me, ProfileRecord request) {
		// Field 1 names the room or chat: rooms are found ignoring case, group chats only by exact
		// name.
		String name = text(request, 1);
		Room room = name == null ? null : rooms.get(name.toLowerCase());
		Room chat = name == null ? null : groupChats.get(name);
		switch (request.type) {
		case 700: {
			// Most members first, ties by name; a name in field 1 then keeps only rooms containing
			// it, ignoring case.
			List<Room> list = new ArrayList<Room>(rooms.values());
			list.sort((a, b) -> b.members.size() != a.members.size() ? b.members.size() - a.members.size()
					: a.name.compareTo(b.name));
			if (name != null)
				list.removeIf(r -> r.name.toLowerCase().indexOf(name.toLowerCase()) < 0);
			// A request for page 1, or with no page (read as -1), stores field 3 as the user's
			// recent rooms; requests for later pages reuse what was stored, so every page is cut
			// from the same ordering.
			if (request.getIntValue((short) 2) < 2)
				me.recentRooms = text(request, 3);
			String recent = me.recentRooms;
			// Each recent room that still exists is moved to the front in turn, so the last named
			// ends first: recent a;b puts b, then a, ahead of the sorted rest.
			if (recent != null)
				for (String each : recent.split(";"))
					if (rooms.containsKey(each.toLowerCase())) {
						list.remove(rooms.get(each.toLowerCase()));
						list.add(0, rooms.get(each.toLowerCase()));
					}
			// Only a search with no match is an error; an empty unfiltered list still gives page 1
			// of 1 with no rows.
			if (list.isEmpty() && name != null)
				return error(request, "Tidak ada room dengan nama " + name + ".");
			// Example: 12 rooms make (12 + 4) / 5 = 3 pages; page 3 sends rooms 11 and 12, and a
			// request for page 9 is clamped to 3.
			int page = Math.max(1, request.getIntValue((short) 2));
			int pages = Math.max(1, (list.size() + PAGE - 1) / PAGE);
			page = Math.min(page, pages);
			for (Room each : list.subList((page - 1) * PAGE, Math.min(list.size(), page * PAGE)))
				push(me, new ProfileRecord((short) 22).add(1, each.name).add(3, each.capacity).add(4, each.members.size()));
			return ok(request).add(7, page).add(8, page < pages ? 1 : 0);
		}
		// A new room is made with this user as owner and control falls through into 703, so its
		// creator joins it and gets the same welcome reply.
		case 705:
			if (name == null || name.length() < 3 || name.length() > 30)
				return error(request, "Nama room harus 3 sampai 30 karakter.");
			if (room != null)
				return error(request, "Room " + name + " sudah ada.");
			room = new Room();
			room.name = name;
			room.owner = me.name;
			rooms.put(name.toLowerCase(), room);
		case 703:
			if (room == null)
				return error(request, "Room " + name + " tidak ada.");
			// An existing member skips the capacity check and the arrival line but still gets the
			// welcome, so joining twice is answered like joining once.
			if (!room.members.contains(me.name)) {
				if (room.members.size() >= room.capacity)
					return error(request, "Room " + room.name + " penuh.");
				room.members.add(me.name);
				broadcast(room, 3, me.name, null, me.name + " masuk ke room.");
			}
			return ok(request).add(5, room.name).add(6, 3).add(2, "Selamat datang di " + room.name + ". Di room: "
					+ names(room.members).replace(";", ", ") + (room.owner != null ? ". Pemilik: " + room.owner : "") + ".");
		case 704:
		case 753: {
			// 704 leaves a room and 753 a group chat; the leave line uses chat type 3 or 2 to
			// match.
			Room left = request.type == 704 ? room : chat;
			if (left == null || !left.members.remove(me.name))
				return error(request, "Kamu tidak ada di " + name + ".");
			broadcast(left, request.type == 704 ? 3 : 2, me.name, null, me.name + " keluar.");
			return ok(request).add(5, left.name);
		}
		case 707:
		case 754: {
			Room listed = request.type == 707 ? room : chat;
			if (listed == null || !listed.members.contains(me.name))
				return error(request, "Kamu tidak ada di " + name + ".");
			return ok(request).add(2, names(listed.members));
		}
		case 706: {
			String who = text(request, 57);
			if (room == null || !room.members.contains(me.name))
				return error(request, "Kamu tidak ada di " + name + ".");
			if (!me.name.equals(room.owner))
				return error(request, "Hanya pemilik room yang bisa menendang user.");
			// The owner cannot kick themselves; removing the member first keeps the broadcast
			// below from reaching the kicked user, who instead gets a line sent as if from the
			// room, its name in fields 57 and 52.
			if (who == null || who.equals(me.name) || !room.members.remove(who))
				return error(request, who + " tidak ada di room.");
			push(users.get(who), new ProfileRecord((short) 20).add(1, 1).add(6, 3).add(5, room.name).add(57, room.name)
					.add(52, room.name).add(50, -1).add(2, "Kamu ditendang dari room oleh " + me.name + ".").add(3, 1));
			broadcast(room, 3, me.name, null, who + " ditendang dari room.");
			return ok(request).add(2, who + " ditendang dari " + room.name + ".");
		}
		case 750: {
			String invitee = text(request, 2);
			User other = invitee == null ? null : users.get(invitee);
			// The invitee must be logged in; a new chat is made when field 1 names none, holding
			// the inviter and, when given, the partner in field 57.
			if (other == null || other.session == null)
				return error(request, invitee + " sedang offline.");
			if (chat == null) {
				chat = new Room();
				// Named from the shared counter, for example Group Chat 17, which becomes its key
				// and the name phones send back in field 1.
				chat.name = "Group Chat " + nextId++;
				chat.members.add(me.name);
				if (text(request, 57) != null)
					chat.members.add(text(request, 57));
				groupChats.put(chat.name, chat);
			} else if (!chat.members.contains(me.name)) {
				return error(request, "Kamu tidak ada di " + name + ".");
			}
			if (chat.members.contains(invitee))
				return error(request, invitee + " sudah ada di group chat.");
			chat.members.add(invitee);
			// Every member but the inviter hears the invitation line, whose member list already
			// includes the invitee.
			broadcast(chat, 2, me.name, null, me.name + " mengajak " + invitee + ". Di group chat: "
					+ names(chat.members).replace(";", ", ") + ".");
			return ok(request).add(5, chat.name).add(6, 2);
		}
		case 501: {
			int chatType = request.getIntValue((short) 6);
			// Chat type 2 looks up a group chat by exact name and any other type a room by
			// lowercased name; String.valueOf makes a missing name the lookup key null.
			Room target = chatType == 2 ? groupChats.get(text(request, 5)) : rooms.get(String.valueOf(text(request, 5)).toLowerCase());
			if (target == null || !target.members.contains(me.name))
				return error(request, "Kamu tidak ada di " + text(request, 5) + ".");
			// The request itself goes to broadcast so its content type and the bytes in field 4
			// travel with the line.
			broadcast(target, chatType, me.name, request, request.getStringValue((short) 2));
			return ok(request);
		}
		}
		return null;
	}

	/**
	 * Reads the part after the first '?', or the whole string when there is none, as '&'-separated
	 * pairs with URL-decoded values; pairs without '=' or with an empty key are skipped and a
	 * repeated key keeps the last value. For example page:photo?id=7&save=1 gives id 7 and save 1.
	 */
	static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null)
			for (String pair : query.substring(query.indexOf('?') + 1).split("&")) {
				int equals = pair.indexOf('=');
				try {
					if (equals > 0)
						params.put(pair.substring(0, equals), java.net.URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				} catch (IOException ignore) {
				}
			}
		return params;
	}

	static String presenceName(int presence) {
		return presence == 1 ? "Online" : presence == 3 ? "Sibuk" : presence == 4 ? "Pergi" : "Offline";
	}

	/**
	 * Walks the scrapbook newest first, writing an image line per photo and, under it, either a
	 * link to send it or who it came from.
	 */
	static void photosOf(StringBuilder page, User user, boolean send) {
		for (int i = user.scrapbook.size() - 1; i >= 0; i--) {
			Photo photo = photos.get(user.scrapbook.get(i));
			page.append("I|photo:").append(photo.id).append('\n');
			page.append(send ? "P|Kirim foto ini|page:photo?id=" + photo.id : "T|Dari " + photo.owner).append('\n');
		}
	}

	/** Builds a page, in the line format the phone's page viewer reads, from what the server keeps. */
	static String page(User me, String url, String action) {
		// The address's own parameters are read first and the action's laid over them, so a
		// submitted form value wins over one in the address; a path not listed here gives null,
		// which request 998 turns into an error.
		String path = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
		Map<String, String> q = params(url);
		q.putAll(params(action));
		StringBuilder page = new StringBuilder();
		if (path.equals("page:profile")) {
			// u names a user directly; otherwise cid names one of this user's contacts whose
			// username is used; a missing u becomes the lookup key null.
			User user = users.get(String.valueOf(q.get("u")));
			Entry entry = q.containsKey("cid") ? entry(me, Integer.parseInt(q.get("cid"))) : null;
			if (user == null && entry != null && entry.username != null)
				user = users.get(entry.username);
			if (user == null)
				return "H|Profile\nT|User tidak ditemukan.";
			// The viewer sees their own presence, and for others only what visible allows, else
			// Offline.
			page.append("H|Profile ").append(user.name).append("\nT|Username: ").append(user.name)
					.append("\nT|Status: ").append(user == me ? presenceName(me.presence) : presenceName(presence(me, user.name)))
					.append("\nT|").append(user.status).append("\nT|Kontak: ").append(user.contacts.size()).append('\n');
			photosOf(page, user, false);
		} else if (path.equals("page:myprofile")) {
			// A status parameter, as sent by this page's own form, is saved before the page is
			// drawn.
			if (q.containsKey("status"))
				me.status = q.get("status");
			page.append("H|ProfileKu\nT|Username: ").append(me.name).append("\nT|Nomor HP: ").append(me.mobile)
					.append("\nF|status|Status|").append(me.status).append("\nS|Simpan|page:myprofile\nU|Upload Foto|3\n");
			photosOf(page, me, false);
		} else if (path.equals("page:account")) {
			page.append("H|AccountKu\nT|Username: ").append(me.name).append("\nT|Nomor HP: ").append(me.mobile)
					.append("\nT|Akun: ").append(me.active ? "aktif" : "belum aktif").append("\nT|SMS terkirim: ")
					.append(me.smsSent).append("\nT|Panggilan: ").append(me.calls).append('\n');
		} else if (path.equals("page:community")) {
			String search = q.get("q");
			int online = 0;
			// Counts users who are logged in and not at presence 99.
			for (User user : users.values())
				if (user.session != null && user.presence != 99)
					online++;
			page.append("H|Komunitas\nT|Online: ").append(online).append(" user, ").append(rooms.size()).append(" room\n");
			List<String> names = new ArrayList<String>(users.keySet());
			java.util.Collections.sort(names);
			for (String name : names) {
				User user = users.get(name);
				// With a search, every name containing the lowercased text is listed whether
				// online or not; without one, only users counted as online are listed, in name
				// order.
				if (search != null ? name.indexOf(search.toLowerCase()) >= 0 : user.session != null && user.presence != 99)
					page.append("L|").append(name).append("|page:profile?u=").append(name).append('\n');
			}
			page.append("F|q|Cari user|").append(search == null ? "" : search).append("\nS|Cari|page:community\n");
		} else if (path.equals("page:scrapbook")) {
			boolean send = "1".equals(q.get("send"));
			page.append(send ? "H|Kirim Photo\n" : "H|ScrapbookKu\nU|Upload Foto|3\n");
			photosOf(page, me, send);
			if (me.scrapbook.isEmpty())
				page.append("T|Belum ada foto.\n");
		} else if (path.equals("page:mail")) {
			page.append("H|Mail\n");
			for (int i = me.mail.size() - 1; i >= 0; i--)
				page.append("T|").append(me.mail.get(i)[0]).append(": ").append(me.mail.get(i)[1]).append('\n');
			if (me.mail.isEmpty())
				page.append("T|Tidak ada surat.\n");
		} else if (path.equals("page:photo")) {
			// Non-digits become 0, so id=7a reads as 70 and a missing id, the string null, as 0,
			// which no photo has because the shared ids start at 1.
			Photo photo = photos.get(Integer.valueOf(String.valueOf(q.get("id")).replaceAll("[^0-9]", "0")));
			if (photo == null)
				return "H|Foto\nT|Foto tidak ditemukan.";
			// save=1 adds the photo to this user's scrapbook, once; its owner stays the original
			// sender.
			if ("1".equals(q.get("save")) && !me.scrapbook.contains(photo.id))
				me.scrapbook.add(photo.id);
			page.append("H|Foto\nI|photo:").append(photo.id).append("\nT|Dari ").append(photo.owner).append('\n');
			page.append(me.scrapbook.contains(photo.id) ? "T|Ada di ScrapbookKu" : "L|Simpan ke ScrapbookKu|page:photo?id="
					+ photo.id + "&save=1").append('\n');
		} else if (path.equals("page:group")) {
			// The group must be one of this user's own.
			Group group = q.containsKey("gid") ? group(me, Integer.parseInt(q.get("gid"))) : null;
			if (group == null)
				return "H|Group\nT|Group tidak ditemukan.";
			page.append("H|").append(group.name).append('\n');
			for (Entry e : me.contacts)
				if (e.groupId == group.id)
					page.append("T|").append(e.displayName).append(": ").append(presenceName(presence(me, e.username))).append('\n');
		} else if (path.equals("page:room")) {
			Room room = rooms.get(String.valueOf(q.get("roomName")).toLowerCase());
			if (room == null)
				return "H|Room\nT|Room tidak ditemukan.";
			page.append("H|").append(room.name).append("\nT|Pemilik: ").append(room.owner).append("\nT|Di room: ")
					.append(names(room.members).replace(";", ", ")).append('\n');
		} else {
			return null;
		}
		return page.toString();
	}

	/**
	 * Indexed by request 802's field 1; index 0 is refused, and kind 2 gets the username from
	 * field 57 appended.
	 */
	static final String[] URLS = { "", "page:scrapbook", "page:profile?u=", "page:myprofile", "page:account",
			"page:community", "page:scrapbook?send=1" };

	/** Page addresses, pages and their pictures, and photo uploads. */
	static ProfileRecord pages(User me, ProfileRecord request) {
		switch (request.type) {
		case 802: {
			int kind = request.getIntValue((short) 1);
			if (kind < 1 || kind >= URLS.length)
				return error(request, "Halaman tidak dikenal.");
			String name = text(request, 57);
			if (kind == 2 && (name == null || !users.containsKey(name)))
				return error(request, "User " + name + " tidak ditemukan.");
			return ok(request).add(2, URLS[kind] + (kind == 2 ? name : "")).add(3, kind);
		}
		case 998: {
			// An address photo:N answers with photo N's bytes; any other goes to page with field 2
			// as the action, and the page text comes back as bytes in field 4.
			String url = String.valueOf(text(request, 1));
			if (url.startsWith("photo:")) {
				Photo photo = photos.get(Integer.valueOf(url.substring(6).replaceAll("[^0-9]", "0")));
				if (photo == null)
					return error(request, "Foto tidak ditemukan.");
				return ok(request).add(2, "image").addField(new unnamed.ProfileField((short) 4, photo.data));
			}
			String page = page(me, url, request.getStringValue((short) 2));
			if (page == null)
				return error(request, "Halaman " + url + " tidak ditemukan.");
			return ok(request).add(2, "page").addField(new unnamed.ProfileField((short) 4, unnamed.ProfileRecord.toBytes(page)));
		}
		case 999: {
			byte[] data = request.getBytes((short) 4);
			// An empty upload is refused; any other is kept in the uploader's scrapbook and the
			// reply points the phone at that page.
			if (data == null || data.length == 0)
				return error(request, "Foto kosong.");
			keep(me, data);
			return ok(request).add(2, "page:scrapbook");
		}
		}
		return null;
	}

	/** The stand-in for the other IM networks: accounts, signing in and out, messages between users. */
	static ProfileRecord otherIms(User me, ProfileRecord request) {
		switch (request.type) {
		case 905: {
			// Each configured account adds its id at IM_FIELDS[i] and its password at the next
			// field.
			ProfileRecord answer = ok(request);
			for (int i = 0; i < IM_CODES.length; i++) {
				String[] account = me.im.get(IM_CODES[i]);
				if (account != null)
					answer.add(IM_FIELDS[i], account[0]).add(IM_FIELDS[i] + 1, account[1]);
			}
			return answer;
		}
		case 906: {
			// For each IM: a missing id field leaves its account unchanged, a blank one removes it
			// and signs out with a presence update, and any other needs a password, the IM at
			// index 0 also an '@' in the id. An error returns at once, with the IMs before it
			// already changed.
			for (int i = 0; i < IM_CODES.length; i++) {
				String id = request.getStringValue((short) IM_FIELDS[i]);
				String password = request.getStringValue((short) (IM_FIELDS[i] + 1));
				if (id == null)
					continue;
				if (id.trim().length() == 0) {
					me.im.remove(IM_CODES[i]);
					if (me.imOnline.remove(IM_CODES[i]))
						imPresence(me, i);
				} else if (password == null || password.length() == 0) {
					return error(request, "Password " + IM_NAMES[i] + " diperlukan.");
				} else if (i == 0 && id.indexOf('@') < 0) {
					return error(request, "Username MSN harus alamat email.");
				} else {
					me.im.put(IM_CODES[i], new String[] { id.trim(), password });
				}
			}
			return ok(request).add(8, configured(me));
		}
		case 206:
		case 302: {
			// 206 signs in and 302 signs out, the IM given by its numeric code in field 1; only
			// signing in needs a configured account.
			String code = String.valueOf(request.getIntValue((short) 1));
			int index = imIndex(code);
			if (index < 0)
				return error(request, "IM tidak dikenal.");
			if (request.type == 206 && !me.im.containsKey(code))
				return error(request, "Akun " + IM_NAMES[index] + " belum diatur.");
			// Signing in is refused while another user is signed in to the same IM with the same
			// id.
			for (User other : users.values())
				if (request.type == 206 && other != me && other.imOnline.contains(code)
						&& other.im.get(code)[0].equals(me.im.get(code)[0]))
					return error(request, "Akun " + me.im.get(code)[0] + " sedang dipakai.");
			if (request.type == 206)
				me.imOnline.add(code);
			else
				me.imOnline.remove(code);
			imPresence(me, index);
			return ok(request).add(3, code);
		}
		case 500: {
			// Chat types 4, 5, 6 and 8 are found in this sorted array and mapped to IM indexes 0,
			// 3, 1 and 2, the inverse of IM_CHAT_TYPES; any other type gives null, so the message
			// is not treated as an IM message.
			int index = java.util.Arrays.binarySearch(new int[] { 4, 5, 6, 8 }, request.getIntValue((short) 1));
			if (index < 0)
				return null;
			index = new int[] { 0, 3, 1, 2 }[index];
			String code = IM_CODES[index], to = text(request, 57);
			if (!me.imOnline.contains(code))
				return error(request, "Kamu belum sign in ke " + IM_NAMES[index] + ".");
			// Every user signed in with the addressed id gets the line, shown under their own
			// contact name for the sender when they have a contact with that id.
			for (User other : users.values()) {
				String[] account = other.im.get(code);
				if (account != null && account[0].equals(to) && other.imOnline.contains(code)) {
					String from = me.im.get(code)[0];
					Entry theirs = null;
					for (Entry e : other.contacts)
						if (from.equals(imId(e, index)))
							theirs = e;
					push(other, new ProfileRecord((short) 20).add(1, IM_CHAT_TYPES[index]).add(6, 1).add(7, from)
							.add(52, theirs != null ? theirs.displayName : from).add(50, theirs != null ? theirs.id : -1)
							.add(2, request.getStringValue((short) 2)).add(3, 1));
				}
			}
			return ok(request);
		}
		}
		return null;
	}

	/**
	 * Parallel lists: the emoticon at a position in EMOTICONS has the name at the same position in
	 * EMOTICON_NAMES.
	 */
	static final String EMOTICONS = ":) :( ;) :D :P :O", EMOTICON_NAMES = "senyum sedih kedip tawa lidah kaget";

	/** Draws the picture of an emoticon: a yellow face whose mouth follows its text. */
	static byte[] emoticon(String name) throws IOException {
		// A 12 by 12 PNG, or null for an unknown name; index 2 draws its right eye as a thin line.
		int index = java.util.Arrays.asList(EMOTICON_NAMES.split(" ")).indexOf(name);
		if (index < 0)
			return null;
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(12, 12, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.YELLOW);
		g.fillOval(0, 0, 11, 11);
		g.setColor(java.awt.Color.BLACK);
		g.drawOval(0, 0, 11, 11);
		g.fillRect(3, 3, 2, 2);
		g.fillRect(index == 2 ? 6 : 7, index == 2 ? 4 : 3, 2, index == 2 ? 1 : 2);
		// The mouth is the emoticon's second character: O draws a circle, ( the upper half of an
		// arc set lower, any other character the lower half, and P adds a tongue.
		char mouth = EMOTICONS.split(" ")[index].charAt(1);
		if (mouth == 'O')
			g.drawOval(4, 6, 3, 3);
		else
			g.drawArc(3, mouth == '(' ? 7 : 4, 5, 4, mouth == '(' ? 0 : 180, 180);
		if (mouth == 'P')
			g.fillRect(5, 8, 2, 3);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * Six to fifteen digits with an optional leading '+', for example +628123456.
	 */
	static boolean validNumber(String number) {
		return number != null && number.matches("\\+?[0-9]{6,15}");
	}

	/** Messages, SMS, mail, calls and invitations. */
	static ProfileRecord messages(User me, ProfileRecord request) {
		switch (request.type) {
		case 500: {
			int imType = request.getIntValue((short) 1);
			String to = text(request, 57), message = request.getStringValue((short) 2);
			// Types 1, 2 and 9 are handled here as a user chat, an SMS and mail; other types go to
			// otherIms.
			if (imType != 1 && imType != 2 && imType != 9)
				return otherIms(me, request);
			if (imType == 2) {
				if (!me.active)
					return error(request, "Kamu harus mengaktifkan accountmu terlebih dahulu.");
				if (!validNumber(to))
					return error(request, "Nomor HP tidak valid.");
				sms(to, me.name + ": " + message);
				me.smsSent++;
				return ok(request).add(2, "SMS terkirim ke " + to + ".");
			}
			User other = to == null ? null : users.get(to);
			if (other == null)
				return error(request, "User " + to + " tidak ditemukan.");
			if (imType == 9) {
				other.mail.add(new String[] { me.name, message });
				push(other, new ProfileRecord((short) 10).add(2, "page:mail").add(3, 2));
				return ok(request).add(2, "Surat terkirim ke " + to + ".");
			}
			// A recipient who is logged out, or invisible at 99 to a sender not allowed to see
			// them, counts as offline.
			if (other.session == null || other.presence == 99 && !visible(me, other.name))
				return error(request, to + " sedang offline.");
			// When the recipient blocked the sender nothing is delivered, yet the sender still
			// gets ok.
			if (!other.blocked.contains(me.name)) {
				// The recipient sees the sender under the display name and id of their own contact
				// entry, or the username and -1 without one; a photo's file packet goes first.
				Entry mine = entryFor(other, me.name);
				push(other, sentPhoto(me, request));
				ProfileRecord packet = new ProfileRecord((short) 20).add(1, 1).add(6, 1).add(57, me.name).add(7, me.name)
						.add(52, mine != null ? mine.displayName : me.name).add(50, mine != null ? mine.id : -1)
						.add(2, message).add(3, request.getIntValue((short) 3));
				packet.addField(new unnamed.ProfileField((short) 4, request.getBytes((short) 4)));
				if (request.getIntValue((short) 3) != 5)
					push(other, packet);
			}
			return ok(request);
		}
		case 800: {
			String source = text(request, 1), destination = text(request, 2);
			if (!me.active)
				return error(request, "Kamu harus mengaktifkan accountmu terlebih dahulu.");
			if (!validNumber(source) || !validNumber(destination))
				return error(request, "Nomor tidak valid.");
			// Numbers whose first two digits, after any '+', match cost 500 per minute and others
			// 3000; for example +6281 to 6285 gives 500. Field 3 equal to 1 only asks the price.
			int rate = source.replace("+", "").substring(0, 2).equals(destination.replace("+", "").substring(0, 2)) ? 500 : 3000;
			if (request.getIntValue((short) 3) == 1)
				return ok(request).add(2, "Biaya panggilan ke " + destination + ": Rp " + rate + " per menit. Lanjut?")
						.add(5, source).add(6, destination);
			me.calls++;
			console.println("CALL: ringing " + source + " for " + me.name + ", then connecting " + destination + " at Rp "
					+ rate + " per minute");
			return ok(request).add(2, "Panggilan balik ke " + source + " sedang dibuat.");
		}
		case 803: {
			String number = text(request, 53), name = text(request, 52);
			if (!validNumber(number))
				return error(request, "Nomor HP tidak valid.");
			// Invites by SMS under the name in field 52, or the sender's username when it is
			// missing.
			sms(number, (name != null ? name : me.name) + " mengajak kamu bergabung. Daftar dengan username pilihanmu.");
			return ok(request).add(2, "Undangan terkirim ke " + number + ".");
		}
		case 913: {
			try {
				// Serves the drawn emoticon picture for the name in field 1.
				byte[] png = emoticon(text(request, 1));
				if (png == null)
					return error(request, "Gambar tidak ada.");
				return ok(request).add(2, text(request, 1)).addField(new unnamed.ProfileField((short) 4, png));
			} catch (IOException e) {
				return error(request, "Gambar tidak ada.");
			}
		}
		}
		return null;
	}

	static Group group(User user, int id) {
		for (Group group : user.groups)
			if (group.id == id)
				return group;
		return null;
	}

	static Entry entry(User user, int id) {
		for (Entry entry : user.contacts)
			if (entry.id == id)
				return entry;
		return null;
	}

	static Entry entryFor(User user, String username) {
		for (Entry entry : user.contacts)
			if (username.equals(entry.username))
				return entry;
		return null;
	}

	/**
	 * Dropped without notice for a null user or packet, or for a user with no session.
	 */
	static void push(User user, ProfileRecord packet) {
		if (user != null && user.session != null && packet != null)
			user.session.send(packet);
	}

	/** Whether viewer may see the presence of the user of that name. */
	static boolean visible(User viewer, String username) {
		User user = username == null ? null : users.get(username);
		return user != null && user.allowed.contains(viewer.name) && !user.blocked.contains(viewer.name);
	}

	static int presence(User viewer, String username) {
		return visible(viewer, username) ? users.get(username).presence : 99;
	}

	/**
	 * Field 62 holds the presence this owner may see, and field 63 is 1 for a user contact whose
	 * presence is hidden from them.
	 */
	static ProfileRecord row(User owner, Entry e) {
		return new ProfileRecord((short) 11).add(50, e.id).add(51, e.groupId).add(52, e.displayName).add(53, e.mobile)
				.add(54, e.msn).add(55, e.yahoo).add(56, e.aim).add(57, e.username).add(58, e.gtalk)
				.add(62, presence(owner, e.username)).add(63, e.username != null && !visible(owner, e.username) ? 1 : 0);
	}

	static ProfileRecord groupRow(Group group) {
		return new ProfileRecord((short) 12).add(51, group.id).add(59, group.name);
	}

	/**
	 * Type 19 goes first, then every group, then every contact, then the waiting contact requests.
	 */
	static void sendList(User user) {
		push(user, new ProfileRecord((short) 19));
		for (Group group : user.groups)
			push(user, groupRow(group));
		for (Entry entry : user.contacts)
			push(user, row(user, entry));
		for (String from : user.requests)
			push(user, contactRequest(from));
	}

	static ProfileRecord contactRequest(String from) {
		return new ProfileRecord((short) 14).add(57, from).add(2, "page:profile?u=" + from);
	}

	/** Tells everyone who has this user in their list what they may now see of its presence. */
	static void presenceChanged(User user) {
		for (User other : users.values())
			if (entryFor(other, user.name) != null)
				push(other, new ProfileRecord((short) 13).add(1, 1).add(57, user.name).add(62, presence(other, user.name)));
	}

	static ProfileRecord blockedList(ProfileRecord request, User me) {
		StringBuilder names = new StringBuilder();
		// The blocked set is a TreeSet, so names come sorted; an empty list gives null in field 2.
		for (String name : me.blocked)
			names.append(names.length() > 0 ? ";" : "").append(name);
		return ok(request).add(2, names.length() > 0 ? names.toString() : null);
	}

	/** Sets a contact's name, number and ids on other IMs from a request. */
	static Entry details(Entry e, ProfileRecord request) {
		e.displayName = text(request, 52);
		e.mobile = text(request, 53);
		e.msn = text(request, 54);
		e.yahoo = text(request, 55);
		e.aim = text(request, 56);
		e.gtalk = text(request, 58);
		return e;
	}

	/** Contacts, groups, presence and blocking. */
	static ProfileRecord contacts(User me, ProfileRecord request) {
		switch (request.type) {
		case 400: {
			Entry e = details(new Entry(), request);
			// A username is stored lowercased; a group id that is not one of the user's own falls
			// back to the first group.
			e.username = text(request, 57) == null ? null : text(request, 57).toLowerCase();
			Group group = group(me, request.getIntValue((short) 51));
			e.groupId = group != null ? group.id : me.groups.get(0).id;
			User other = null;
			// A contact is a user, else a mobile number, else needs at least one IM id; a user's
			// display name defaults to the username and an IM-only one to its first id.
			if (e.username != null) {
				other = users.get(e.username);
				if (other == null)
					return error(request, "User " + e.username + " tidak ditemukan.");
				if (other == me)
					return error(request, "Kamu tidak bisa menambah dirimu sendiri.");
				if (entryFor(me, e.username) != null)
					return error(request, e.username + " sudah ada di daftar kontakmu.");
				if (e.displayName == null)
					e.displayName = e.username;
			} else if (e.mobile != null) {
				if (!e.mobile.matches("\\+?[0-9]{6,15}"))
					return error(request, "Nomor HP tidak valid.");
			} else if (e.msn == null && e.yahoo == null && e.aim == null && e.gtalk == null) {
				return error(request, "Kontak kosong.");
			}
			if (e.displayName == null)
				e.displayName = e.msn != null ? e.msn : e.yahoo != null ? e.yahoo : e.aim != null ? e.aim : e.gtalk;
			me.contacts.add(e);
			// Adding a user lets them see this user's presence; they get a contact request unless
			// they already allow this user, already have a request from them or blocked them.
			if (other != null) {
				me.allowed.add(other.name);
				if (request.getIntValue((short) 60) == 1 && other.session != null)
					push(other, new ProfileRecord((short) 10).add(2, me.name + " berbagi nomor HP: " + me.mobile).add(3, 1));
				if (!other.allowed.contains(me.name) && !other.requests.contains(me.name) && !other.blocked.contains(me.name)) {
					other.requests.add(me.name);
					push(other, contactRequest(me.name));
				}
				presenceChanged(me);
			}
			push(me, row(me, e));
			return ok(request);
		}
		case 401: {
			Entry e = entry(me, request.getIntValue((short) 50));
			if (e == null)
				return error(request, "Kontak tidak ditemukan.");
			// The display name is required, and the other details are replaced from the request.
			if (text(request, 52) == null)
				return error(request, "Tampilan Nama diperlukan.");
			push(me, row(me, details(e, request)));
			return ok(request);
		}
		case 402: {
			Entry e = entry(me, request.getIntValue((short) 50));
			Group group = group(me, request.getIntValue((short) 51));
			if (e == null || group == null)
				return error(request, "Kontak atau group tidak ditemukan.");
			e.groupId = group.id;
			push(me, row(me, e));
			return ok(request);
		}
		case 406: {
			Entry e = entry(me, request.getIntValue((short) 1));
			if (e == null)
				return error(request, "Kontak tidak ditemukan.");
			// Removing a user contact also withdraws their view of this user's presence.
			me.contacts.remove(e);
			if (e.username != null) {
				me.allowed.remove(e.username);
				presenceChanged(me);
			}
			push(me, new ProfileRecord((short) 15).add(50, e.id));
			return ok(request);
		}
		case 407:
		case 408: {
			String name = text(request, 59);
			if (name == null)
				return error(request, "Nama group diperlukan.");
			// A name any group already has, ignoring case, is refused, which also refuses a rename
			// to the group's own current name.
			for (Group other : me.groups)
				if (other.name.equalsIgnoreCase(name))
					return error(request, "Group " + name + " sudah ada.");
			Group group = request.type == 407 ? new Group() : group(me, request.getIntValue((short) 51));
			if (group == null)
				return error(request, "Group tidak ditemukan.");
			group.name = name;
			if (request.type == 407)
				me.groups.add(group);
			push(me, groupRow(group));
			return ok(request);
		}
		case 409: {
			Group group = group(me, request.getIntValue((short) 1));
			if (group == null)
				return error(request, "Group tidak ditemukan.");
			// Only an empty group can go, and never the last one.
			for (Entry e : me.contacts)
				if (e.groupId == group.id)
					return error(request, "Group harus kosong.");
			if (me.groups.size() == 1)
				return error(request, "Kamu harus memiliki paling sedikit satu group.");
			me.groups.remove(group);
			push(me, new ProfileRecord((short) 16).add(51, group.id));
			return ok(request);
		}
		case 413:
		case 414: {
			// 413 accepts and 414 declines a request; the requester's name is field 57 for 413 and
			// field 1 for 414. Declining only drops the request.
			String from = text(request, request.type == 413 ? 57 : 1);
			if (from == null || !me.requests.remove(from))
				return error(request, "Permintaan tidak ditemukan.");
			User other = users.get(from);
			if (request.type == 414 || other == null)
				return ok(request);
			// Accepting allows the requester to see this user, adds them as a contact when field
			// 61 is 1, shares the mobile when field 60 is 1, and refreshes the requester's row for
			// this user.
			me.allowed.add(from);
			if (request.getIntValue((short) 61) == 1 && entryFor(me, from) == null) {
				Entry e = new Entry();
				e.username = e.displayName = from;
				Group group = group(me, request.getIntValue((short) 51));
				e.groupId = group != null ? group.id : me.groups.get(0).id;
				me.contacts.add(e);
				push(me, row(me, e));
			}
			if (request.getIntValue((short) 60) == 1)
				push(other, new ProfileRecord((short) 10).add(2, me.name + " berbagi nomor HP: " + me.mobile).add(3, 1));
			Entry theirs = entryFor(other, me.name);
			if (theirs != null)
				push(other, row(other, theirs));
			return ok(request);
		}
		case 203: {
			// Only 1, 3, 4 and 99 are accepted.
			int presence = request.getIntValue((short) 3);
			if (presence != 1 && presence != 3 && presence != 4 && presence != 99)
				return error(request, "Kehadiran tidak dikenal.");
			me.presence = presence;
			presenceChanged(me);
			return ok(request).add(3, presence);
		}
		case 410: {
			String name = text(request, 57);
			if (name == null || users.get(name) == null)
				return error(request, "User tidak ditemukan.");
			// Field 2 equal to 1 blocks and any other value unblocks; presence is resent so a
			// blocked user now sees 99.
			if (request.getIntValue((short) 2) == 1)
				me.blocked.add(name);
			else
				me.blocked.remove(name);
			presenceChanged(me);
			return blockedList(request, me);
		}
		case 411:
			return blockedList(request, me);
		}
		return null;
	}

	/** An announcement shown at login, from the command line's -Dannouncement. */
	public static String announcement = System.getProperty("announcement");

	/**
	 * Indexed by request 801's field 1; entries 0 and 3 are empty.
	 */
	static final String[] HELP = { "",
			"Cari Room\nKetik sebagian nama room, lalu pilih Cari. Room yang namanya memuat teks itu akan ditampilkan.",
			"Buat Room\nNama room 3 sampai 30 karakter. Kamu menjadi pemilik room dan bisa menendang user.",
			"",
			"Buat Panggilan\nMasukkan nomor tujuan dan nomor asal. Server menelpon kedua nomor dan menghubungkannya. Biaya ditampilkan sebelum panggilan.",
			"Pendaftaran\nUsername 3 sampai 20 huruf kecil atau angka, password minimal 4 karakter, nomor HP dengan kode negara. Kode aktivasi dikirim lewat SMS." };

	static void loggedOut(Session session) {
		User user = session.user;
		// Acts only while this session is still the user's current one, so a session closed by a
		// takeover does not log out the new login; the user leaves every room and group chat with
		// a leave line to the rest, goes to presence 99 and is signed out of every IM.
		if (user != null && user.session == session) {
			for (Map<String, Room> map : java.util.Arrays.asList(rooms, groupChats))
				for (Room room : map.values())
					if (room.members.remove(user.name))
						broadcast(room, map == rooms ? 3 : 2, user.name, null, user.name + " keluar.");
			user.session = null;
			user.presence = 99;
			user.imOnline.clear();
			presenceChanged(user);
		}
		session.user = null;
	}

	/**
	 * Entry for a dropped TCP socket, taking the class lock that handle uses.
	 */
	static synchronized void ended(Session session) {
		loggedOut(session);
	}
}
