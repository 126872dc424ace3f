/*
 * Matches variable names against a whitespace-separated list of exact names and wildcard patterns.
 */
package quabedex.base;

import java.util.HashSet;
import java.util.Set;

import quabedex.base.misc.DataUtils;

/**
 * Name matcher used to identify Variables specified within a pattern.
 */
public final class VariableMatcher
{
	private Set<String> names;
	private Set<String> wildcards;
	
	public VariableMatcher() {
		this(null);
	}
	
	public VariableMatcher(final String pattern) {
		names = new HashSet<String>();
		wildcards = new HashSet<String>();
		parsePatterns(pattern);
	}
	
	private void parsePatterns(final String patterns) {		
		if (DataUtils.isAnyEmpty(patterns))
			return;
		// Entries with * become regular expressions: dots are escaped and each * becomes .*, so
		// q1.* turns into q1\..* and matches q1.a but not q1a.
		for (String reference : patterns.split("\\s")) {
			if (!reference.contains("*"))
				names.add(reference);
			else
				wildcards.add(reference.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*"));
		}
	}
	
	public final boolean matches(final String varName) {
		if (DataUtils.isAnyEmpty(varName))
			return false;
		if (names.contains(varName))
			return true;
		for (String pattern : wildcards) {
			// String.matches needs the whole name to fit the pattern.
			if (varName.matches(pattern))
				return true;
		}
		return false;
	}

	@Override
	public final String toString() {
		return String.format("Variables=%s\nWildcards:%s", names, wildcards);
	}
}
