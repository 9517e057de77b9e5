/*
 * Returns the text matched by a regular expression: either every match in order, or only the
 * first. The pattern is compiled again on each call.
 */
package com.obdenix.spirit.um.util;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
	
	/**
	 * Uses repeated find() calls, which step past each match, so matches never overlap; yields an
	 * empty array when nothing matches.
	 */
	public static String [] extractAll(final String text, final String regex) {
		final Matcher matcher = Pattern.compile(regex).matcher(text);
		final List<String> matchResults = new LinkedList<String>();
		while (matcher.find()) {
			matchResults.add(matcher.group());
		}
		return matchResults.toArray(new String[0]);
	}
	
	public static String extractFirst(final String text, final String regex) {
		final Matcher matcher = Pattern.compile(regex).matcher(text);
		// Returns null rather than an empty string when the text has no match.
		if (matcher.find()) {
			return matcher.group();
		} else {
			return null;
		}
	}
	
}
