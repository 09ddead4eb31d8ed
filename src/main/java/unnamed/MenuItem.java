package unnamed;

/**
 * One row of a MenuForm. Types: 0 text box, 1 password box, 2 label, 4 spacer, 5 button, 6 option
 * row. An option row keeps its key in value; a field keeps its hint in label and its text in value.
 */
public class MenuItem {
	public int type;
	public String value, label;
	public boolean groupStart, checked;

	/**
	 * Starts no group; the five-argument form marks a row as the first of its group.
	 */
	public MenuItem(boolean checked, String value, int type, String label) {
		this(false, checked, value, type, label);
	}

	public MenuItem(boolean groupStart, boolean checked, String value, int type, String label) {
		this.groupStart = groupStart;
		this.checked = checked;
		this.value = value;
		this.type = type;
		this.label = label;
	}
}
