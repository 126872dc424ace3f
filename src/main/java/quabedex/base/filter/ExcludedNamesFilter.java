/*
 * Rejects nineteen fixed file names, compared ignoring case, and accepts every other name; the
 * directory argument is not consulted.
 */
package quabedex.base.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts all files except a fixed set of generated data and tabulation files.
 */
public final class ExcludedNamesFilter implements FilenameFilter {
	@Override
	public final boolean accept(File directory, String name) {
		// Matching is exact apart from case, so BRK_BASE.DAT is rejected but brk_base.dat_ is
		// accepted.
		if (name.equalsIgnoreCase("brk_base.dat"))
			return false;
		if (name.equalsIgnoreCase("brk_base.opn"))
			return false;
		if (name.equalsIgnoreCase("brk_tabs.dat"))
			return false;
		if (name.equalsIgnoreCase("brk_tabs.opn"))
			return false;
		if (name.equalsIgnoreCase("cases_proc__brk.ser"))
			return false;
		if (name.equalsIgnoreCase("cases_proc__cmpl.ser"))
			return false;
		if (name.equalsIgnoreCase("cmpl_base.dat"))
			return false;
		if (name.equalsIgnoreCase("cmpl_base.opn"))
			return false;
		if (name.equalsIgnoreCase("cmpl_tabs.dat"))
			return false;
		if (name.equalsIgnoreCase("cmpl_tabs.opn"))
			return false;
		if (name.equalsIgnoreCase("Gtc.err"))
			return false;
		if (name.equalsIgnoreCase("Gtc.msg"))
			return false;
		if (name.equalsIgnoreCase("Gtc.wrn"))
			return false;
		if (name.equalsIgnoreCase("Gtc.lst"))
			return false;
		if (name.equalsIgnoreCase("GESSTABS.PS"))
			return false;
		if (name.equalsIgnoreCase("GESSTABS.signal"))
			return false;
		// Only the exact name var.inc is excluded here; var.inc.ser and var_tabs.inc need their
		// own checks because no prefix matching is done.
		if (name.equalsIgnoreCase("var.inc"))
			return false;
		if (name.equalsIgnoreCase("var.inc.ser"))
			return false;
		if (name.equalsIgnoreCase("var_tabs.inc"))
			return false;
		// Any name that reaches this point, including an empty one, is accepted.
		return true;
	}
}
