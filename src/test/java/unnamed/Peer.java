package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Test helper: a second user, talking to the server stand-in over TCP with the same packets as
 * the phone.
 */
public class Peer {
	/**
	 * Shared by all peers, so names stay unique within the JVM.
	 */
	private static int count = 0;
	public final String name;
	private Socket socket;
	private DataOutputStream out;
	public final Vector inbox = new Vector();

	/** A new, activated and signed-in user. */
	public Peer(String prefix) throws Exception {
		name = unique(prefix);
		socket = new Socket("localhost", Integer.parseInt(ServerConfig.port));
		out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		// Reads packets into inbox until the socket closes; any exception ends the thread quietly.
		new Thread() {
			public void run() {
				try {
					while (true) {
						ProfileRecord r = ProfileRecord.read(in);
						synchronized (inbox) {
							inbox.addElement(r);
							inbox.notifyAll();
						}
					}
				} catch (Exception end) {
				}
			}
		}.start();
		// The mobile number comes from count; when count is 3 it is "62800000003".
		request(new ProfileRecord((short) 201).add(1, name).add(2, "rahasia").add(3, "62" + (800000000 + count)));
		request(new ProfileRecord((short) 200).add(1, name).add(2, "rahasia").add(3, 1));
		// The server prints the activation code; its last 4 characters are taken as the code.
		String sms = Phone.printed("Kode aktivasi untuk " + name + ":");
		request(new ProfileRecord((short) 204).add(1, sms.substring(sms.length() - 4)));
	}

	public static synchronized String unique(String prefix) {
		return prefix + (++count);
	}

	/** Sends a request and returns the server's answer to it. */
	public ProfileRecord request(ProfileRecord r) throws Exception {
		r.write(out);
		ProfileRecord answer = next(-1, r.type);
		// An answer of type 0 carries its error text in field 2.
		if (answer.type == 0)
			throw new AssertionError(answer.getStringValue((short) 2));
		return answer;
	}

	/** Waits for a packet of this type (for an answer, type -1 and the request's type). */
	public ProfileRecord next(int type, int request) throws Exception {
		// Gives up after 10 s. Packets that do not match stay in inbox for later calls.
		long end = System.currentTimeMillis() + 10000;
		synchronized (inbox) {
			while (System.currentTimeMillis() < end) {
				for (int i = 0; i < inbox.size(); i++) {
					ProfileRecord r = (ProfileRecord) inbox.elementAt(i);
					// An answer has a type of 1 or less and holds the request's type in field 1.
					if (type == -1 ? r.type <= 1 && r.getIntValue((short) 1) == request : r.type == type) {
						inbox.removeElementAt(i);
						return r;
					}
				}
				// notifyAll from the reader wakes this early; otherwise it scans again every 100
				// ms.
				inbox.wait(100);
			}
		}
		throw new AssertionError(name + " got no packet " + type + "/" + request);
	}

	public void close() throws Exception {
		socket.close();
	}
}
