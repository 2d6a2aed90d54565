package org.jenerateit.util;

/**
 * Stand-in for the host program's StringTools, with the one method the model access calls.
 */
public class StringTools {

	/**
	 * @return true when the string is not null and holds a non-whitespace character
	 */
	public static boolean isText(String text) {
		return text != null && !text.isBlank();
	}
}
