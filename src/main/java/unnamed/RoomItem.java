package unnamed;

/**
 * A menu item the server supplies: its label, the URL it opens and its value.
 */
public class RoomItem {
	public String name;
	public String roomId;
	/**
	 * The room list marks its previous and next entries with 5 and 4, and server menu entries with
	 * -1.
	 */
	public int roomType;

	public RoomItem(String name, String roomId, int roomType) {
		this.name = name;
		this.roomId = roomId;
		this.roomType = roomType;
	}
}
