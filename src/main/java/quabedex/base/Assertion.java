/*
 * Holds one compiled check of a survey script: a condition expression, an optional message, and
 * options for a screen-out exit and for retry attempts. parseArguments splits the header tokens
 * into these parts. bindContext then initializes the condition against a compiler context, and
 * report evaluates it and writes any failure into an AssertionResult. Each failing report call
 * decrements the attempts counter, so the same instance behaves differently over repeated
 * evaluations.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

public class Assertion
{
	private Expression condition;
	private BaseText text;
	private int exitCode;
	private boolean exitEnabled;
	private SurveyScriptCompiler context;
	private int line;
	/**
	 * Remaining tolerated failures; Integer.MAX_VALUE means no limit, so every failure blocks at
	 * once.
	 */
	private int attempts;
	private int scope;
	private String message;

	/**
	 * Object constructor
	 */
	Assertion()
	{
		exitEnabled = false;
	} // Assertion

	/**
	 * Object constructor
	 */
	Assertion(String name, String body, SurveyScriptCompiler context, int line, String message, int scope)
	{
		this(name, Token.tokenize(body), context, line, message, scope);
	} // Assertion

	/**
	 * Object constructor
	 */
	Assertion(final String name, final Token[] hdr, SurveyScriptCompiler context, int line, String message, int scope)
	{
		parseArguments(name, hdr, context, line, message, scope);
	} // Assertion

	protected final void parseArguments(final String name, final Token[] hdr, SurveyScriptCompiler context, int line_,
			String message_, int scope_)
	{
		boolean hasCondition = true;
		Token t;
		int i;
		String s;
		int optParam;
		boolean errOptParamBad = false;
		List<Token> lCond = new LinkedList<Token>();
		this.context = context;
		MessageReporter logger = context.getLogger();
		line = line_;
		message = message_;
		scope = scope_;

		exitCode = 0;
		attempts = Integer.MAX_VALUE;
		// Tokens before the first quoted-text token form the condition, that token becomes the
		// message, and everything after it is read as options. Without a quoted token, all tokens
		// go to the condition and text stays null.
		for (i = 0; i < hdr.length; i++)
		{
			t = hdr[i];
			if (hasCondition)
			{
				// token type 3: quoted text, the assertion message
				if (t.getKind() == 3)
				{ // message text
					hasCondition = false;
					text = context.addEntry(name, t.getText());
					if (logger.isDebug() && lCond.isEmpty())
					{
						errOptParamBad = true;
						logger.reportError("[assert] missing condition before error message");
					}
					else if (logger.isDebug() && hdr.length - i - 1 > 4)
					{
						errOptParamBad = true;
						logger.reportError("[assert] too many parameters");
					}
				}
				else
				{ // condition
					lCond.add(t);
				}
			}
			else if (!errOptParamBad)
			{ // options
				// token type 2: simple text, the option name
				if (t.getKind() == 2)
				{
					s = t.getText().toLowerCase();
					i++;
					if (s.equals("exit") || s.equals("attempts"))
					{
						if (i >= hdr.length)
						{
							if (logger.isDebug())
								logger.reportError("[assert] " + s + " missing belonging value");
						}
						else
						{
							optParam = 0;
							try
							{
								optParam = Integer.parseInt(hdr[i].getText());
							}
							catch (NumberFormatException ex)
							{
								// Setting the flag stops all further option parsing, but it is
								// only set in debug mode.
								if (logger.isDebug())
								{
									errOptParamBad = true;
									logger.reportError(String.format("[assert] number belonging to %s invalid (%s)", s, hdr[i]
											.getText()));
								}
							}
							if (!errOptParamBad)
							{
								if (s.equals("exit"))
								{
									exitEnabled = true;
									exitCode = optParam;
								}
								else if (s.equals("attempts"))
								{
									attempts = optParam;
								}
							}
						}
					}
					else if (logger.isDebug())
					{
						logger.reportError("[assert] unknown parameter " + s);
					}
				}
				else if (logger.isDebug())
				{
					logger.reportError("[assert] unknown parameter " + t.getText());
				}
			}
		}
		condition = new Expression(lCond.toArray(new Token[lCond.size()]));
	} // parseArguments

	/**
	 * Binds this to the specified context.
	 * 
	 * @param context The context.
	 */
	public void bindContext(SurveyScriptCompiler context)
	{
		// Instances from the no-argument constructor have no condition, so nothing is bound.
		if (condition != null)
			condition.initialize(context);
	} // bindContext

	/**
	 * Reports this.
	 */
	public void report(AssertionResult result)
	{
		// Non-global assertions are skipped when the context ignores assertions, and global ones
		// are skipped when isIgnoreNoMissing is set.
		if (!isGlobal() && context.isIgnoreAssert())
			return;
		if (isGlobal() && context.isIgnoreNoMissing())
			return;
		if (!condition.evaluate())
		{
			boolean reported = true;
			// With unlimited attempts, every failure deactivates the result and passes on the exit
			// settings.
			if (attempts == Integer.MAX_VALUE)
			{
				result.exitRequested = exitEnabled;
				result.exitCode = exitCode;
				result.active = false;
			}
			else
			{
				// Example with attempts 2: the first failure leaves 1 and deactivates the result
				// with a message. The second failure reaches 0; without exit, the result stays as
				// it was and no message is added, while with exit the exit request is set and the
				// result is deactivated. A parsed value of 0 or below takes the last-attempt
				// branch on the first failure.
				boolean lastAttempt = false;
				if (attempts > 0)
				{
					attempts--;
				}
				if (attempts <= 0)
				{
					if (exitEnabled)
					{
						result.exitRequested = exitEnabled;
						result.exitCode = exitCode;
					}
					else
					{
						lastAttempt = true;
						reported = false;
					}
				}
				if (!lastAttempt)
				{
					result.active = false;
				}
			}
			
			// Checks the result's state, so a result already deactivated by an earlier assertion
			// still gets this message when reported is true.
			if (!result.active && reported)
			{
				StringBuilder sb = new StringBuilder();
				// When the context disables exit on assertions, the exit code moves into the
				// message prefix and the exit request is cleared.
				if (exitEnabled && context.isExitOnAssertDisabled())
				{
					sb.append("[Screenout ");
					sb.append(exitCode);
					sb.append("] ");
					result.exitRequested = false;
					result.exitCode = 0;
				}
				if (text != null)
					sb.append(text.toString());
				result.messages.add(new Message2(sb.toString(), line, message));
			}

		}
	} // report

	/**
	 * Returns the condition expression
	 * 
	 * @return Condition expression
	 */
	public final Expression getCondition()
	{
		return condition;
	} // getCondition

	/**
	 * Returns the exit code
	 * 
	 * @return Exit code
	 */
	public final int getExitCode()
	{
		return exitCode;
	} // getExitCode

	/**
	 * Returns if is global
	 * 
	 * @return true if is global, false otherwise
	 */
	public final boolean isGlobal()
	{
		if (scope == 1)
			return true;
		return false;
	} // isGlobal

	/**
	 * Returns if is exit enabled
	 * 
	 * @return true if is exit enabled, false otherwise
	 */
	public final boolean isExitEnabled()
	{
		return exitEnabled;
	} // isExitEnabled

	/**
	 * Returns the text
	 * 
	 * @return text
	 */
	public final BaseText getText()
	{
		return text;
	} // getText

	/**
	 * Returns the scope
	 * 
	 * @return scope
	 */
	public final int getScope()
	{
		return scope;
	} // getScope

	@Override
	public String toString()
	{
		return new StringBuilder("Assertion ").append(condition.getText()).append(" ").append(text).toString();
	} // toString

	/**
	 * Returns the number of remaining attemps
	 * 
	 * @return Number of remaining attemps
	 */
	public final int getAttempts()
	{
		return attempts;
	} // getAttempts
}
