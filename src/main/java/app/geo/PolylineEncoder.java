package app.geo;

import java.util.HashMap;
import java.util.List;

/**
 * The polyline encoder encodes points using the polyline encoding algorithm.
 */
public class PolylineEncoder {

	/** Holds the number of bits each character processes. */
	private static final int NUM_BITS_PER_CHAR = 5;

	/** Holds the maximum value a character can enhold. */
	private static final int MAX_CHAR_VALUE = (1 << PolylineEncoder.NUM_BITS_PER_CHAR) - 1;

	/** Holds the continuation bit value. */
	private static final int CONTINUATION_BIT_VALUE = 1 << PolylineEncoder.NUM_BITS_PER_CHAR;

	/**
	 * Constant that specifies how much the extracting char value differs from
	 * ASCII (63 is "?").
	 */
	private static final int ASCII_OFFSET = 63;

	/** The factor by which we have to scale a value. */
	private static final int EXTRACTING_FACTOR = 100000;


	/**
	 * Scales the coordinate value and then rounds it.
	 * 
	 * @param coordValue
	 *            The coordinate value to scale and round.
	 * @return The scaled and rounded value.
	 */
	private static int scaleCoordinate(final double coordValue) {
		// Rounding picks the nearest unit. For example, 12.345678 becomes 1234568, and
		// -12.345678 becomes -1234568.
		return (int) Math.round(coordValue
				* PolylineEncoder.EXTRACTING_FACTOR);
	}

	/**
	 * Encodes the given value as single charachter representation and then
	 * converts it to a string.
	 * 
	 * @param currVal
	 *            The value to encode.
	 * @return The encoded chars.
	 */
	private static String encodeSigned(final int currVal) {
		// Moves the sign into the low bit so small magnitudes stay short. For example, 2 becomes 4
		// and -2 becomes ~(-4) = 3.
		final int valAlign = currVal << 1;
		return PolylineEncoder
				.encodeChunks(currVal < 0 ? ~valAlign : valAlign);
	}

	/**
	 * Encodes the inputed value to a chunk of chars.
	 * 
	 * @param inputedValue
	 *            The value to use for encoding.
	 * @return The encoded string.
	 */
	private static String encodeChunks(final int inputedValue) {

		int value = inputedValue;
		StringBuffer encodedValue = new StringBuffer();

		// Emits the lowest 5 bits first, with 0x20 set on every chunk except the last. The decoder
		// relies on that bit to find where each value ends.
		while (value >= PolylineEncoder.CONTINUATION_BIT_VALUE) {

			final int curValue = (value & PolylineEncoder.MAX_CHAR_VALUE)
					| PolylineEncoder.CONTINUATION_BIT_VALUE;

			// Adding 63 keeps every chunk between '?' and '~', which are printable ASCII.
			final char curEncValue = (char) (curValue + PolylineEncoder.ASCII_OFFSET);
			encodedValue.append(curEncValue);

			value = value >> PolylineEncoder.NUM_BITS_PER_CHAR;
		}

		encodedValue
				.append((char) (value + PolylineEncoder.ASCII_OFFSET));

		return encodedValue.toString();
	}

	/**
	 * Encodes the given points and their zoom-levels and steps.
	 * 
	 * @param pois
	 *            The point of interests to encode.
	 * @param zoom
	 *            The zoom-level to use.
	 * @param step
	 *            The step to use.
	 * 
	 * @return A map holding the encoded points and the encoded levels.
	 */
	public static HashMap<String, String> encodeWithLevels(
			final List<GeoPoint> pois, final int zoom, final int step) {

		final HashMap<String, String> result = new HashMap<String, String>();
		StringBuffer encodedPoints = new StringBuffer();
		StringBuffer encodedLevels = new StringBuffer();

		// Starting from 0 makes the first point's deltas its absolute scaled coordinates, matching
		// the decoder.
		int previousX = 0;
		int previousY = 0;

		int x = 0;
		int y = 0;

		int i = 0;
		final int total = pois.size();
		while (i < total) {

			final GeoPoint point = pois.get(i);

			x = PolylineEncoder.scaleCoordinate(point
					.getLatitude());
			y = PolylineEncoder.scaleCoordinate(point
					.getLongitude());

			encodedPoints
					.append(PolylineEncoder.encodeSigned(x - previousX));
			encodedPoints
					.append(PolylineEncoder.encodeSigned(y - previousY));

			// Every emitted point gets the same level.
			encodedLevels.append(PolylineEncoder.encodeChunks(zoom));

			previousX = x;
			previousY = y;

			// step must be at least 1 for the loop to advance. Deltas are taken against the last
			// emitted point, so skipped points keep the output decodable.
			i += step;
		}

		result.put("encodedPoints", encodedPoints.toString());
		result.put("encodedLevels", encodedLevels.toString());
		return result;
	}

	/**
	 * Encodes the points provided as argument using polyline encoding algorithm.
	 * 
	 * @param pois
	 *            A list of points of interests.
	 * 
	 * @return A string representation of the poi's provided as argument.
	 */
	public static String encodePoints(final List<GeoPoint> pois) {

		// Only the points string is returned. The level of 18 is discarded.
		return PolylineEncoder.encodeWithLevels(pois, 18, 1).get(
				"encodedPoints");
	}
}
