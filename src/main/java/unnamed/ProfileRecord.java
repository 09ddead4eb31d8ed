package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One packet between the phone and the server: a type and numbered fields. On the wire it is
 * the type (short), the field count (short), then each field's id (short), length (int) and
 * bytes. Adding a field replaces one with the same id.
 */
public class ProfileRecord {
	public short type;
	public Vector fields = new Vector();

	public ProfileRecord(short type) {
		this.type = type;
	}

	/**
	 * Replacing keeps the field's first position, so write() sends ids in the order they were
	 * first added.
	 */
	public ProfileRecord addField(ProfileField field) {
		for (int i = 0; i < fields.size(); i++) {
			if (((ProfileField) fields.elementAt(i)).id == field.id) {
				fields.setElementAt(field, i);
				return this;
			}
		}
		fields.addElement(field);
		return this;
	}

	/** Adds a text field; a null value adds nothing, so the field reads back as null. */
	public ProfileRecord add(int id, String value) {
		return value == null ? this : addField(new ProfileField((short) id, value));
	}

	/**
	 * Numbers travel as decimal text: 42 becomes the two bytes "42".
	 */
	public ProfileRecord add(int id, int value) {
		return addField(new ProfileField((short) id, "" + value));
	}

	public byte[] getBytes(short id) {
		for (int i = 0; i < fields.size(); i++) {
			if (((ProfileField) fields.elementAt(i)).id == id)
				return ((ProfileField) fields.elementAt(i)).data;
		}
		return null;
	}

	public String getStringValue(short id) {
		byte[] data = getBytes(id);
		if (data == null)
			return null;
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return new String(data);
		}
	}

	/**
	 * Returns the field as a number, or -1 when it is missing or not a number.
	 */
	public int getIntValue(short id) {
		// A field holding "-1" reads the same as a missing one.
		try {
			return Integer.parseInt(getStringValue(id));
		} catch (Exception e) {
			return -1;
		}
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeShort(type);
		// The count is written as a short, so only up to 32767 fields read back correctly.
		out.writeShort(fields.size());
		for (int i = 0; i < fields.size(); i++) {
			ProfileField field = (ProfileField) fields.elementAt(i);
			out.writeShort(field.id);
			out.writeInt(field.data.length);
			out.write(field.data);
		}
		// Flushed so that a socket sends the packet at once.
		out.flush();
	}

	public static ProfileRecord read(DataInputStream in) throws IOException {
		ProfileRecord record = new ProfileRecord(in.readShort());
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			short id = in.readShort();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			// Fields are appended without addField, so duplicate ids from the wire are all kept
			// and lookups return the first.
			record.fields.addElement(new ProfileField(id, data));
		}
		return record;
	}

	public static byte[] toBytes(String value) {
		try {
			// Falls back to the platform encoding where UTF-8 isn't supported.
			return value.getBytes("UTF-8");
		} catch (Exception e) {
			return value.getBytes();
		}
	}
}
