// Stand-in for the maker's organisation library (com.obdenix.spirit.org): written from this project's callers.
package com.obdenix.spirit.org.client;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The path language: steps joined by ':', each DOWN(...) or UP(...) with conditions joined by ';':
 * orgtype='x', orgtype in ['a','b'], orgname='x', level=n or level=all. Case-insensitive. A step
 * walks from every object the previous step reached, at most n levels (default 1) and keeps the
 * objects meeting its conditions; level=all walks every level and counts the start object too.
 */
class OrgPath {

	private final List<Step> steps = new ArrayList<Step>();

	private static class Step {
		boolean down;
		int level = 1; // -1: all
		Set<String> orgTypes;
		String orgName;
	}

	OrgPath(String path) {
		if (path == null || path.trim().length() == 0) {
			throw new IllegalArgumentException("empty organisation path");
		}
		for (String stepText : split(path.trim(), ':')) {
			steps.add(parseStep(stepText.trim(), path));
		}
	}

	/** Every object reached from the start object, in walk order. */
	List<OrgObjectImpl> walk(Connection conn, OrgObjectImpl from) throws SQLException {
		List<OrgObjectImpl> current = new ArrayList<OrgObjectImpl>();
		current.add(from);
		for (Step step : steps) {
			Set<OrgObjectImpl> next = new LinkedHashSet<OrgObjectImpl>();
			for (OrgObjectImpl o : current) {
				walkStep(conn, step, o, next);
			}
			current = new ArrayList<OrgObjectImpl>(next);
		}
		return current;
	}

	private void walkStep(Connection conn, Step step, OrgObjectImpl start, Set<OrgObjectImpl> out)
			throws SQLException {
		Set<Integer> seen = new HashSet<Integer>();
		List<Integer> layer = new ArrayList<Integer>();
		Integer startKey = OrgDatabase.key(start.getId());
		seen.add(startKey);
		layer.add(startKey);
		if (step.level < 0 && accepts(step, start)) {
			out.add(start);
		}
		for (int depth = 1; !layer.isEmpty() && (step.level < 0 || depth <= step.level); depth++) {
			List<Integer> nextLayer = new ArrayList<Integer>();
			for (Integer key : layer) {
				for (Integer n : OrgDatabase.neighbours(conn, key, step.down)) {
					if (seen.add(n)) {
						nextLayer.add(n);
						OrgObjectImpl o = OrgDatabase.findObject(conn, n);
						if (o != null && accepts(step, o)) {
							out.add(o);
						}
					}
				}
			}
			layer = nextLayer;
		}
	}

	private boolean accepts(Step step, OrgObjectImpl o) {
		if (step.orgTypes != null && !step.orgTypes.contains(o.getOrgType().toUpperCase(Locale.ENGLISH))) {
			return false;
		}
		return step.orgName == null || step.orgName.equals(o.getName());
	}

	private static Step parseStep(String text, String path) {
		int open = text.indexOf('(');
		if (open < 0 || !text.endsWith(")")) {
			throw new IllegalArgumentException("bad step [" + text + "] in organisation path [" + path + "]");
		}
		String dir = text.substring(0, open).trim().toUpperCase(Locale.ENGLISH);
		Step step = new Step();
		if ("DOWN".equals(dir)) {
			step.down = true;
		} else if (!"UP".equals(dir)) {
			throw new IllegalArgumentException("bad direction [" + dir + "] in organisation path [" + path + "]");
		}
		String body = text.substring(open + 1, text.length() - 1).trim();
		if (body.length() == 0) {
			return step;
		}
		for (String cond : split(body, ';')) {
			parseCondition(step, cond.trim(), path);
		}
		return step;
	}

	private static void parseCondition(Step step, String cond, String path) {
		String lower = cond.toLowerCase(Locale.ENGLISH);
		int eq = cond.indexOf('=');
		if (lower.startsWith("orgtype") && eq < 0) {
			String rest = cond.substring("orgtype".length()).trim();
			if (!rest.toLowerCase(Locale.ENGLISH).startsWith("in")) {
				throw new IllegalArgumentException("bad condition [" + cond + "] in organisation path [" + path + "]");
			}
			rest = rest.substring(2).trim();
			if (!rest.startsWith("[") || !rest.endsWith("]")) {
				throw new IllegalArgumentException("bad condition [" + cond + "] in organisation path [" + path + "]");
			}
			step.orgTypes = new HashSet<String>();
			for (String item : split(rest.substring(1, rest.length() - 1), ',')) {
				step.orgTypes.add(unquote(item.trim(), path).toUpperCase(Locale.ENGLISH));
			}
			return;
		}
		if (eq < 0) {
			throw new IllegalArgumentException("bad condition [" + cond + "] in organisation path [" + path + "]");
		}
		String name = cond.substring(0, eq).trim().toLowerCase(Locale.ENGLISH);
		String value = cond.substring(eq + 1).trim();
		if ("orgtype".equals(name)) {
			step.orgTypes = new HashSet<String>();
			step.orgTypes.add(unquote(value, path).toUpperCase(Locale.ENGLISH));
		} else if ("orgname".equals(name)) {
			step.orgName = unquote(value, path);
		} else if ("level".equals(name)) {
			if ("all".equalsIgnoreCase(value)) {
				step.level = -1;
			} else {
				try {
					step.level = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("bad level [" + value + "] in organisation path [" + path + "]");
				}
			}
		} else {
			throw new IllegalArgumentException("unknown condition [" + cond + "] in organisation path [" + path + "]");
		}
	}

	private static String unquote(String value, String path) {
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1).replace("''", "'");
		}
		throw new IllegalArgumentException("unquoted value [" + value + "] in organisation path [" + path + "]");
	}

	/** Splits at sep outside quotes, brackets and parentheses. */
	private static List<String> split(String text, char sep) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && (c == '(' || c == '[')) {
				depth++;
			} else if (!quoted && (c == ')' || c == ']')) {
				depth--;
			} else if (!quoted && depth == 0 && c == sep) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}
}
