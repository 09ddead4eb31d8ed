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
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.ProfileRecord;

public class ChatServer {
	/** Where the SMS and calls a real service would send are printed. */
	public static PrintStream console = System.out;
	static final Random random = new Random();
	static final Map<String, User> users = new HashMap<String, User>();
	static final Map<String, HttpSession> httpSessions = new HashMap<String, HttpSession>();

	static class User {
		String name, password, mobile, code;
		boolean active;
		int presence = 99;
		Session session;
	}

	/** One connected phone. Packets to it go over its socket or wait for its next HTTP poll. */
	abstract static class Session {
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

		synchronized void send(ProfileRecord packet) {
			queue.add(packet);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		console.println("Chat server stand-in: TCP on " + args[0] + ", HTTP on " + args[1]);
	}

	/** Starts both listeners on loopback and returns. */
	public static void start(int tcpPort, int httpPort) throws IOException {
		final ServerSocket listener = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread() {
			public void run() {
				while (true) {
					try {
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
		http.createContext("/", ChatServer::exchange);
		http.start();
	}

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
		String id = query != null && query.startsWith("s=") ? query.substring(2) : "";
		HttpSession session;
		synchronized (ChatServer.class) {
			session = httpSessions.get(id);
			if (session == null) {
				session = new HttpSession();
				httpSessions.put(id, session);
			}
		}
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		try {
			while (true)
				handle(session, ProfileRecord.read(in));
		} catch (EOFException end) {
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		synchronized (session) {
			for (ProfileRecord packet : session.queue)
				packet.write(out);
			session.queue.clear();
		}
		exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
		if (body.size() > 0)
			exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	static ProfileRecord ok(ProfileRecord request) {
		return new ProfileRecord((short) 1).add(1, request.type);
	}

	static ProfileRecord error(ProfileRecord request, String reason) {
		return new ProfileRecord((short) 0).add(1, request.type).add(2, reason);
	}

	static String text(ProfileRecord packet, int id) {
		String value = packet.getStringValue((short) id);
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	static void sms(String mobile, String text) {
		console.println("SMS to " + mobile + ": " + text);
	}

	static String newCode() {
		return "" + (1000 + random.nextInt(9000));
	}

	static User byMobile(String mobile) {
		for (User user : users.values())
			if (mobile.equals(user.mobile))
				return user;
		return null;
	}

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

	static ProfileRecord answer(Session session, ProfileRecord request) {
		User me = session.user;
		switch (request.type) {
		case 2:
			return ok(request);
		case 201: {
			String name = text(request, 1), password = text(request, 2), mobile = text(request, 3);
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
			users.put(name, user);
			sms(mobile, "Kode aktivasi untuk " + name + ": " + user.code);
			return ok(request).add(2, "Pendaftaran " + name + " sukses. Kode aktivasi dikirim lewat SMS ke " + mobile + ".");
		}
		case 200: {
			User user = users.get(text(request, 1) == null ? "" : text(request, 1).toLowerCase());
			if (user == null)
				return error(request, "Username tidak dikenal.");
			if (!user.password.equals(request.getStringValue((short) 2)))
				return error(request, "Password salah.");
			if (user.session != null && user.session != session) {
				Session old = user.session;
				old.send(new ProfileRecord((short) 10).add(2, "Kamu login dari tempat lain.").add(3, 1));
				old.user = null;
				old.close();
			}
			session.user = user;
			user.session = session;
			user.presence = request.getIntValue((short) 3) == 99 ? 99 : 1;
			return ok(request).add(2, user.active ? 1 : 0).add(3, user.mobile).add(4, user.name)
					.add(5, announcement);
		}
		case 202: {
			String mobile = text(request, 3);
			User user = mobile == null ? null : byMobile(mobile);
			if (user == null)
				return error(request, "Nomor HP " + (mobile == null ? "" : mobile) + " tidak terdaftar.");
			sms(mobile, "Username: " + user.name + " Password: " + user.password);
			return ok(request).add(2, "Username dan password kamu dikirim lewat SMS ke " + mobile + ".");
		}
		case 801:
			return ok(request).add(2, HELP[Math.max(0, Math.min(HELP.length - 1, request.getIntValue((short) 1)))])
					.add(3, request.getIntValue((short) 1));
		}
		if (me == null)
			return error(request, "Kamu belum login.");
		switch (request.type) {
		case 204:
			if (me.active)
				return error(request, "Akun kamu sudah aktif.");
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
		case 300:
			session.send(ok(request));
			loggedOut(session);
			return null;
		}
		return error(request, "Permintaan " + request.type + " tidak dikenal.");
	}

	/** An announcement shown at login, from the command line's -Dannouncement. */
	static String announcement = System.getProperty("announcement");

	static final String[] HELP = { "",
			"Cari Room\nKetik sebagian nama room, lalu pilih Cari. Room yang namanya memuat teks itu akan ditampilkan.",
			"Buat Room\nNama room 3 sampai 30 karakter. Kamu menjadi pemilik room dan bisa menendang user.",
			"",
			"Buat Panggilan\nMasukkan nomor tujuan dan nomor asal. Server menelpon kedua nomor dan menghubungkannya. Biaya ditampilkan sebelum panggilan.",
			"Pendaftaran\nUsername 3 sampai 20 huruf kecil atau angka, password minimal 4 karakter, nomor HP dengan kode negara. Kode aktivasi dikirim lewat SMS." };

	static void loggedOut(Session session) {
		User user = session.user;
		if (user != null && user.session == session) {
			user.session = null;
			user.presence = 99;
		}
		session.user = null;
	}

	static synchronized void ended(Session session) {
		loggedOut(session);
	}
}
