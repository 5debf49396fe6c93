package com.prosysopc.ua.stack.utils;

import java.util.Arrays;

/**
 * Replacement of the OPC UA client SDK: text of arrays of any dimension.
 */
public final class MultiDimensionArrayUtils {

	private MultiDimensionArrayUtils() {
	}

	/**
	 * @return e.g. "[[1, 2], [3]]" for an int[][], String.valueOf for a value that is no array.
	 */
	public static String toString(Object array) {
		String text = Arrays.deepToString(new Object[] { array });
		return array != null && array.getClass().isArray() ? text.substring(1, text.length() - 1)
				: String.valueOf(array);
	}
}
