package unnamed;

public class GradientUtil {
	/**
	 * Blends the first colour into the second as position goes from start to end, and returns
	 * {red, green, blue}.
	 */
	public static int[] gradientColor(int r1, int g1, int b1, int r2, int g2, int b2, int position, int start, int end) {
		int span = end - start;
		// Positions outside start..end are clamped to the end colours; with an empty span the
		// first colour is used. Example: red 90 to 40 over span 9 at step 3 gives 90 + (-150 / 9)
		// = 74.
		int step = span <= 0 ? 0 : Math.max(0, Math.min(span, position - start));
		if (span <= 0)
			span = 1;
		return new int[] { r1 + (r2 - r1) * step / span, g1 + (g2 - g1) * step / span, b1 + (b2 - b1) * step / span };
	}
}
