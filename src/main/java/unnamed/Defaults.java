package unnamed;

public class Defaults {
	/** The signed-in user's name, set when login succeeds. */
	public static String[] names = new String[1];
}
