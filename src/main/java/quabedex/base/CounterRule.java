/*
 * Couples an Expression built from tokens with a shared Counter: execute must first initialize the
 * expression against the compiler, and each later run adds this rule's index to the counter
 * whenever the expression evaluates true.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class CounterRule implements Action
{
	private Counter counter;
	private Expression rule;
	private int index;
	
	CounterRule(Token[] tokens, int index,Counter counter)
	{
		this.counter=counter;
		rule=new Expression(tokens);
		this.index=index;
	}
	
	@Override
	public final void execute(SurveyScriptCompiler survey)
	{
		rule.initialize(survey);
	}
	
	@Override	
	public final void run()
	{
		if (rule.evaluate())
		{
			counter.add(index);
		}
	}
	
	public final int getIndex()
	{
		return index;
	}
	
}
