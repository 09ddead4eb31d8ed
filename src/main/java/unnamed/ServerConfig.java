package unnamed;

/**
 * The server address. The defaults name this machine; form 13 (Manual) changes host and port,
 * and a working manual choice is saved with ChatCanvas.writeServerSetting and read back here.
 */
public class ServerConfig {
	public static String host = "localhost";
	public static String port = "9119";
	public static String httpPort = "9120";

	public static void load() {
		String savedHost = ChatCanvas.readServerSetting(1);
		String savedPort = ChatCanvas.readServerSetting(2);
		// Both values must be saved; with either missing, the defaults stay.
		if (savedHost != null && savedPort != null) {
			host = savedHost;
			port = savedPort;
		}
	}
}
