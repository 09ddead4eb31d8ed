package unnamed;

/**
 * What the phone can do, from the platform's properties.
 */
public class DeviceCapabilities {
	public static boolean cameraSupported() {
		// Only the exact string "true" counts; an absent property reads as no camera.
		return "true".equals(System.getProperty("supports.video.capture"));
	}

	public static boolean storageSupported() {
		// The property is set only where the FileConnection API is present.
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	/**
	 * URL-encodes a value: letters, digits and "-_.*" stay, a space becomes '+', and every other
	 * UTF-8 byte becomes %XX.
	 */
	public static String encodeValue(String value) {
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (Exception e) {
			// Falls back to the platform's default encoding if UTF-8 is not supported.
			bytes = value.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			// Masked to 0 to 255, so bytes of multibyte characters give two hex digits. Example:
			// "é" becomes %C3%A9.
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0)
				sb.append((char) b);
			else if (b == ' ')
				sb.append('+');
			else
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
		}
		return sb.toString();
	}
}
