/*
 * An assertion that reports only while a second condition holds. The constructors split the tokens
 * into that condition and the assertion arguments, bindContext initializes both, and report checks
 * the condition before delegating.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

public final class ConditionalItem extends Assertion
{
    private Expression condition2;

    /**
     * t[1] must be a TokenList holding the sub-condition, and the tokens after position 2 become
     * the assertion arguments.
     */
    ConditionalItem(String line, Token[] t, SurveyScriptCompiler sc, int error_limit, String qccError, int qccFlag)
    {
        Token[] condition = Token.tokensAfter(t, 2);

        setCondition(line, ((TokenList) t[1]).getTokenArray(), condition, sc, error_limit, qccError, 2);
    }

    ConditionalItem(String line, Token[] t, String item, String condition, SurveyScriptCompiler sc, int error_limit, String qccError, int qccFlag)
    {
        // The arguments are the item followed by the quoted condition text, so item x with
        // condition a eq 1 gives x "a eq 1", while t becomes the sub-condition.
        String composite = item + " \"" + condition + "\"";

        Token[] caux = Token.tokenize(composite);

        setCondition(line, t, caux, sc, 1, qccError, 1);
    }

    private void setCondition(String line, Token[] condition, Token[] caux, SurveyScriptCompiler sc, int error_limit, String qccError, int qccFlag)
    {
        // the assertion is only checked while this sub-condition is fulfilled
        this.condition2 = new Expression(condition);
        parseArguments(line, caux, sc, error_limit, qccError, qccFlag);
    }

    @Override
    public final void report(AssertionResult container)
    {
        // If bindContext never ran, the expression has no evaluator and this is false, so nothing
        // is reported.
        boolean ok = this.condition2.evaluate();

        if (ok)
        {
            super.report(container);
        }
    }

    @Override
    public final void bindContext(SurveyScriptCompiler sc)
    {
        super.bindContext(sc);
        if (this.condition2 != null)
        {
            this.condition2.initialize(sc);
        }
    }

    /*---------- Getter ----------*/

    public final Expression getCondition2()
    {
        return this.condition2;
    }
}
