package unnamed;

/**
 * One numbered field of a packet. Text is kept as UTF-8, a number as its decimal text, and a
 * picture as its bytes.
 */
public class ProfileField {
	public short id;
	public byte[] data;

	public ProfileField(short id, String value) {
		this.id = id;
		// A null text is stored as empty, so data is never null.
		this.data = ProfileRecord.toBytes(value == null ? "" : value);
	}

	public ProfileField(short id, byte value) {
		this(id, "" + value);
	}

	public ProfileField(short id, byte[] data) {
		this.id = id;
		// A null array becomes empty, so write() can always take its length.
		this.data = data == null ? new byte[0] : data;
	}
}
