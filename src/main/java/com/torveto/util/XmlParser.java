/*
 * Decodes in one left-to-right pass that copies plain characters and swaps each complete reference
 * for its character; null input throws.
 */
package com.torveto.util;

public class XmlParser {

	// Turns the XML entities amp, lt, gt, quot, apos and the numeric ones (decimal, or hex after
	// "#x") back into characters. Anything else is kept as it is.
	public static String XmlDecode(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			// At most 9 characters between '&' and ';' are tried, e.g. "&amp;" has 3. A far-off
			// ';' leaves the '&' as text instead of swallowing everything in between.
			String decoded = end > i && end - i <= 10 ? entity(s.substring(i + 1, end)) : null;
			if (decoded == null) {
				sb.append(c);
				i++;
			} else {
				sb.append(decoded);
				// Output is never rescanned, so "&amp;lt;" becomes "&lt;", not "<".
				i = end + 1;
			}
		}
		return sb.toString();
	}

	private static String entity(String name) {
		if (name.equals("amp")) return "&";
		if (name.equals("lt")) return "<";
		if (name.equals("gt")) return ">";
		if (name.equals("quot")) return "\"";
		if (name.equals("apos")) return "'";
		if (name.startsWith("#")) {
			try {
				int code = name.startsWith("#x") || name.startsWith("#X")
						? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1));
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}
}
