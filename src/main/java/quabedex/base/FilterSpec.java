package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * class to store a filter definition
 *
 */
public final class FilterSpec
{
	/**
	 * A null name is allowed and counts as a name of its own in matchesName().
	 */
	private String name;
	private Expression filter;

	/**
	 * creates a filter element
	 * @param name optional name
	 * @param filterbody original filter expression string
	 * @param condition filter expression tokens
	 */
	public FilterSpec(String name, String filterbody, Token[] condition)
	{
		this.name = name;
		this.filter = new Expression(condition);
	}

	public final String getName()
	{
		return name;
	}

	/**
	 * checks, whether a filter has the supplied name
	 * @param sname name to be checked
	 * @return true, if they're the same
	 */
	public final boolean matchesName(String sname)
	{
		// Exactly one side null never matches, and both null always match. Otherwise the names are
		// compared ignoring case.
		if ((name == null) ^ (sname == null))
			return(false);
		if ((name == null) && (sname == null))
			return(true);
		return(name.equalsIgnoreCase(sname));
	}
	
	/**
	 * builds filter command
	 * @param filters list  of individual filters
	 * @param focusexpression an optional focus instruction
	 * @return an expression containing filter condition and text
	 */
	public static Expression buildFilter(List<FilterSpec> filters, Expression focusexpression)
	{
		// without any filter, the condition is always true
		if (((filters == null) || filters.isEmpty()) && focusexpression == null)
		{
			return(new Expression("true"));
		}
		
		// Filters a and b plus focus f give "flt=(a)and(b)and(f)". A focus with a progress bar
		// adds " changepbar(n)" at the end.
		StringBuilder filter = new StringBuilder("flt=");
		
		if (filters != null)
		{		
			// complex filter expression
			for (int i = 0; i < filters.size(); i++)
			{
				if (i > 0)
					filter.append("and");
				filter.append('(');
				filter.append(filters.get(i).filter.getText());
				filter.append(')');
			}
		}
		
		if (focusexpression != null)
		{
			// "and" is only written when a filter comes before the focus, so an empty list with a
			// focus gives "flt=(f)".
			if ((filters != null) && !filters.isEmpty())
				filter.append("and");
			filter.append('(');
			filter.append(focusexpression.getText());
			filter.append(')');
			if (focusexpression.getProgressBar() != null)
			{
				filter.append(" changepbar(" + focusexpression.getProgressBar().getIndex() + ")");
			}
		}
		
		return(new Expression(filter.toString()));
		
	}
}
