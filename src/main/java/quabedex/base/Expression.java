/*
 * Parses a tokenized condition once, in initialize, into a Condition evaluator chosen by the shape
 * of the token list. It then answers evaluate, evaluateWith and evaluateWithPair by delegating to
 * that evaluator. A leading flt keyword first makes initialize strip option tokens (noexport,
 * changepbar with its bracketed count, and a kind 3 filter text) out of the stored tokens. The
 * compiler passed to initialize supplies the logger, the viewing timer, quota groups and
 * variables. Until initialize has built an evaluator, every evaluation returns false.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenBuilder;
import quabedex.base.tokenizer.TokenList;

public final class Expression
{
    /**
     * Null until initialize runs, and it stays null when no rule matches the tokens, in which case
     * the evaluation methods return false.
     */
    private Condition evaluator;

    /**
     * Replaced by the reduced list when a flt prefix is processed, so getText afterwards omits the
     * options.
     */
    private Token[] tokens;

    private boolean initialized;

    private boolean noExport;

    /**
     * Set only by a valid changepbar option, and run by evaluate whenever the condition comes out
     * false.
     */
    private CounterRule progressBar;

    /**
     * Text of a kind 3 token found after flt. Outside debug mode a later one overwrites it.
     */
    private String filterText;

    /**
     * While false, building a VariableCondition in initialize also reports a debug error, so it
     * must be set before initialize to have an effect.
     */
    private boolean logInvalid;

    public Expression(Token[] tokens)
    {
        // The array is kept as given, and nothing is parsed until initialize.
        this.tokens = tokens;
    }

    public Expression(String expr)
    {
        this(Token.tokenize(expr));
    }

    public final void initialize(SurveyScriptCompiler sc)
    {
        // The flag is set before any parsing, so later calls return at once even when no evaluator
        // could be built.
        if (initialized)
        {
            return;
        }

        this.initialized = true;

        MessageReporter rep = sc.getLogger();

        // The viewing timer is only used if a changepbar counter rule is built.
        Counter cc = sc.getViewingTimer();

        rep.printDebugObject("Init condition: " + getText());

        Token[] t;

        this.evaluator = null;

        t = tokens;

        if (t.length > 0)
        {
            // CounterRule wird nur bei explizitem 'changepbar' gesetzt
            this.progressBar = null;

            this.filterText = null;
            this.noExport = false;

            Token tk;

            // The option scan needs flt plus at least two more tokens, and shorter lists skip it.
            if (t.length >= 3)
            {
                if (t[0].getKind() == 2)
                {
                    tk = t[0];

                    if (tk.getText().toLowerCase().equals("flt"))
                    {
                        // Filtertext gewünscht

                        // neues Array
                        List<Token> neu = new LinkedList<Token>();

                        // t[2] und folgende
                        for (int i = 2; i < t.length; i++)
                        {
                            // The scan starts at index 2, so flt and the token after it are always
                            // dropped. Tokens recognised as options set flag and are left out of
                            // the rebuilt list, while all others keep their order.
                            boolean flag = false;

                            switch (t[i].getKind())
                            {
                            case 2:
                                tk = t[i];
                                if (tk.getText().toLowerCase().equals("noexport"))
                                {
                                    flag = true;
                                    // A repeated noexport is only reported in debug mode, and the
                                    // flag stays true either way.
                                    if (this.noExport && rep.isDebug())
                                    {
                                        rep.reportError("noexport defined several times");
                                    }
                                    this.noExport = true;
                                }
                                else
                                {
                                    tk = t[i];
                                    if (tk.getText().toLowerCase().equals("changepbar"))
                                    {
                                        flag = true;

                                        // loggen, wenn schon mal ein
                                        // changepbar vorher kam
                                        if ((this.progressBar != null) && rep.isDebug())
                                        {
                                            rep.reportError("changepbar defined several times");
                                        }
                                        else
                                        {
                                            // changepbar must be followed by a kind 4 list holding
                                            // exactly one token after Token.filterTokens, and its
                                            // text with spaces removed is parsed as an int count.
                                            // A missing next token, another kind or a non-numeric
                                            // value leaves ok false and only logs a debug error.
                                            boolean ok = false;
                                            try
                                            {
                                                // anschliessend [xxx]
                                                tk = t[i + 1];
                                                if (tk.getKind() == 4)
                                                {
                                                    TokenList tn = (TokenList) tk;
                                                    Token[] ta = tn.getTokenArray();
                                                    Token[] stripped = Token.filterTokens(ta);

                                                    if (stripped.length == 1)
                                                    {
                                                        int reload = Integer.parseInt(Token.join(ta).replaceAll(" ", ""));

                                                        // The counter rule always gets the constant
                                                        // condition true, built from literal text, together
                                                        // with the parsed count and the viewing timer.
                                                        Token[] tlc = (new TokenBuilder("true", null)).getTokens();

                                                        this.progressBar = new CounterRule(tlc, reload, cc);

                                                        // kompilieren!
                                                        this.progressBar.execute(sc);

                                                        ok = true;
                                                    }
                                                }
                                            }
                                            catch (Exception ex)
                                            {
                                                // Parserfehler
                                            }

                                            if (!ok)
                                            {
                                                rep.reportDebugError("invalid changepbar statement");
                                            }

                                            // This skips the token after changepbar even when
                                            // parsing failed, so the bracket list never reaches
                                            // the rebuilt expression.
                                            i++;
                                        }
                                    }
                                }
                                break;

                            case 3:
                                // In debug mode a second kind 3 token is reported and kept as part
                                // of the expression, otherwise the last one wins.
                                if ((this.filterText != null) && rep.isDebug())
                                {
                                    rep.reportError("filter text defined several times");
                                }
                                else
                                {
                                    flag = true;
                                    this.filterText = t[i].getText();
                                }
                                break;
                            }

                            if (flag == false)
                            {
                                neu.add(t[i]);
                            }
                        }

                        // The stored tokens and the working array now hold only the non-option
                        // tokens. For example, flt, its next token, noexport, a, eq, 1 leaves a,
                        // eq, 1.
                        this.tokens = neu.toArray(new Token[0]);
                        t = neu.toArray(new Token[0]);
                    }
                }
            }

            // tokenList entpacken
            while ((t.length == 1) && (t[0].getKind() == 4))
            {
                // A lone kind 4 token is replaced by its contents until that no longer holds, so
                // ((a eq 1)) is handled as a eq 1.
                TokenList tn = (TokenList) t[0];
                t = tn.getTokenArray();
            }

            // Funktionsbedingungen
            if (t.length == 2)
            {
                // Two tokens whose first names a function and whose second is a kind 4 list become
                // a function condition on that list. Other two-token shapes, such as not with a
                // list, fall through to the later checks.
                tk = t[0];

                if (tk.getText().toLowerCase().equals("containstext"))
                {
                    if (t[1].getKind() == 4)
                    {
                        TokenList tn = (TokenList) t[1];
                        this.evaluator = new ContainsTextCondition(this, tn.getTokenArray(), sc);
                    }
                }
                else if (tk.getText().toLowerCase().equals("exists"))
                {
                    if (t[1].getKind() == 4)
                    {
                        TokenList tn = (TokenList) t[1];
                        this.evaluator = new ExistsStatement(this, tn.getTokenArray(), sc);
                    }
                }
                else if (tk.getText().toLowerCase().equals("haslabel"))
                {
                    if (t[1].getKind() == 4)
                    {
                        TokenList tn = (TokenList) t[1];
                        this.evaluator = new HasLabelCondition(this, tn.getTokenArray(), sc);
                    }
                }
                else if (tk.getText().toLowerCase().equals("nodeexists"))
                {
                    if (t[1].getKind() == 4)
                    {
                        TokenList tn = (TokenList) t[1];
                        this.evaluator = new NodeExistsCondition(this, tn.getTokenArray(), sc);
                    }
                }
            }

            // einfache Bedingung
            if (t.length == 1)
            {
                // A single token is matched case-insensitively against true, false and
                // validquotavars. Otherwise its original spelling is looked up first as a quota
                // group and then as a variable, so a quota group shadows a variable of the same
                // name.
                tk = t[0];
                String ts = tk.getText();
                String tls = ts.toLowerCase();

                if (tls.equals("true"))
                {
                    this.evaluator = new TrueCondition(this);
                }
                else if (tls.equals("false"))
                {
                    this.evaluator = new FalseCondition(this);
                }
                else if (tls.equals("validquotavars"))
                {
                    this.evaluator = new QuotaCheckCondition(this);
                    // Of the single-token evaluators, only this one is attached to the compiler
                    // here.
                    this.evaluator.attach(sc);
                }
                else
                {
                    // Quotengruppe oder Variable mit diesem Namen suchen
                    String ID = ts;

                    QuotaRule rule = sc.getQuotaGroup(ID);

                    if (rule != null)
                    {
                        this.evaluator = rule;
                    }
                    else
                    {
                        // Variable suchen
                        Question f = sc.getVariable(ID);
                        if (f != null)
                        {
                            this.evaluator = new VariableCondition(this, f);
                            // The variable condition is kept as the evaluator even when the debug
                            // error is reported.
                            if (!this.logInvalid)
                                rep.reportDebugError("Invalid condition #1: " + this.getText());
                        }
                    }
                }
            }

            // Keyword splits are tried in a fixed order: and, or, xor, not, then comparisons. Each
            // scan takes the first matching kind 2 token at this level, and bracketed parts stay
            // inside kind 4 lists, so they are not split here. For a or b and c the and split
            // wins, with a or b on the left and c on the right.
            if (this.evaluator == null)
            {
                // statement weiter entpacken
                while ((t.length == 1) && (t[0].getKind() == 4))
                {
                    TokenList tl = (TokenList) t[0];
                    t = tl.getTokenArray();
                }

                // ('A and B')
                for (int i = 0; i < t.length; i++)
                {
                    if (t[i].getKind() == 2)
                    {
                        tk = t[i];
                        String ID = tk.getText().toLowerCase();
                        if (ID.equals("and"))
                        {
                            Token[] t1 = Token.tokensBefore(t, i);
                            Token[] t2 = Token.tokensAfter(t, i);
                            this.evaluator = new AndCondition(this, t1, t2, sc);
                            break;
                        }
                    }
                }

                // ('A or B')
                if (this.evaluator == null)
                {
                    // This is reached only when no and exists at this level. For example, a eq 1
                    // or b eq 2 splits at index 3 into a eq 1 and b eq 2.
                    for (int i = 0; i < t.length; i++)
                    {
                        if (t[i].getKind() == 2)
                        {
                            tk = t[i];
                            String ID = tk.getText().toLowerCase();
                            if (ID.equals("or"))
                            {
                                Token[] t1 = Token.tokensBefore(t, i);
                                Token[] t2 = Token.tokensAfter(t, i);
                                this.evaluator = new OrCondition(this, t1, t2, sc);
                                break;
                            }
                        }
                    }
                }

                // ('A xor B')
                if (this.evaluator == null)
                {
                    for (int i = 0; i < t.length; i++)
                    {
                        if (t[i].getKind() == 2)
                        {
                            tk = t[i];
                            String ID = tk.getText().toLowerCase();
                            if (ID.equals("xor"))
                            {
                                Token[] t1 = Token.tokensBefore(t, i);
                                Token[] t2 = Token.tokensAfter(t, i);
                                this.evaluator = new XorCondition(this, t1, t2, sc);
                                break;
                            }
                        }
                    }
                }

                // not (xyz)
                if (this.evaluator == null)
                {
                    // not must be followed by exactly one kind 4 list, so not a without brackets
                    // gets no NotCondition.
                    if (t.length == 2)
                    {
                        tk = t[0];
                        String ID = tk.getText().toLowerCase();
                        if (ID.equals("not"))
                        {
                            tk = t[1];
                            if (tk.getKind() == 4)
                            {
                                TokenList tn = (TokenList) tk;
                                this.evaluator = new NotCondition(this, tn.getTokenArray(), sc);
                            }
                        }
                    }
                }

                // Variablenvergleich: ('age eq 1', '... ge ...', ...)
                if (this.evaluator == null)
                {
                    // The first comparison keyword from the left decides the operator, with the
                    // tokens before and after it as operands. For example, age ge 18 gives a
                    // GreaterEqualCondition with age and 18.
                    for (int i = 0; i < t.length; i++)
                    {
                        if (t[i].getKind() == 2)
                        {
                            tk = t[i];
                            String ID = tk.getText().toLowerCase();
                            // gleichheit
                            if (ID.equals("eq"))
                            {
                                Token[] t1 = Token.tokensBefore(t, i);
                                Token[] t2 = Token.tokensAfter(t, i);
                                this.evaluator = new EqualCondition(this, t1, t2, sc);
                                break;
                            }
                            // ungleichheit
                            if (ID.equals("ne"))
                            {
                                Token[] t1 = Token.tokensBefore(t, i);
                                Token[] t2 = Token.tokensAfter(t, i);
                                this.evaluator = new NotEqualCondition(this, t1, t2, sc);
                                break;
                            }
                            // kleiner-gleich
                            if (ID.equals("le"))
                            {
                                Token[] t1 = Token.tokensBefore(t, i);
                                Token[] t2 = Token.tokensAfter(t, i);
                                this.evaluator = new LessEqualCondition(this, t1, t2, sc);
                                break;
                            }
                            // kleiner
                            if (ID.equals("lt"))
                            {
                                Token[] t1 = Token.tokensBefore(t, i);
                                Token[] t2 = Token.tokensAfter(t, i);
                                this.evaluator = new LessThanCondition(this, t1, t2, sc);
                                break;
                            }
                            // groesser-gleich
                            if (ID.equals("ge"))
                            {
                                Token[] t1 = Token.tokensBefore(t, i);
                                Token[] t2 = Token.tokensAfter(t, i);
                                this.evaluator = new GreaterEqualCondition(this, t1, t2, sc);
                                break;
                            }
                            // groesser
                            if (ID.equals("gt"))
                            {
                                Token[] t1 = Token.tokensBefore(t, i);
                                Token[] t2 = Token.tokensAfter(t, i);
                                this.evaluator = new GreaterThanCondition(this, t1, t2, sc);
                                break;
                            }
                            // in
                            if (ID.equals("in"))
                            {
                                Token[] t1 = Token.tokensBefore(t, i);
                                Token[] t2 = Token.tokensAfter(t, i);
                                this.evaluator = new InCondition(this, t1, t2, sc);
                                break;
                            }
                            // inlistfile (number.dat)
                            if (ID.equals("inlistfile") && t.length == 3)
                            {

                                // inlistfile applies only to exactly three tokens, taking the text
                                // of the first as the variable and the text of the third as the
                                // file name.
                                String variable = t[0].getText();
                                String filename = t[2].getText();
                                this.evaluator = new ResourceCondition(this, variable, filename, sc);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // report a condition that could not be resolved
        if (evaluator == null)
        {
            // This is also reached for an empty token list, since every branch above is skipped
            // when t.length is zero.
            rep.reportDebugError("Invalid condition #2: " + this.getText());
        }
    }

    public final boolean isExportable()
    {
        // This is false only when a noexport option was seen after flt.
        if (this.noExport)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public final boolean evaluate()
    {
        // Returns the evaluator result, or false without an evaluator. The changepbar counter rule
        // runs only on a false result, which includes the case where no evaluator exists.
        boolean need_reload = false;

        if (this.evaluator != null)
        {
            need_reload = this.evaluator.evaluate();
        }

        // 'changepbar' nur ausführen, wenn die Bedingung false ist
        if (this.progressBar != null && !need_reload)
        {
            this.progressBar.run();
        }

        return need_reload;
    }

    public final boolean evaluateWith(NumericValue min)
    {
        boolean res = false;

        // Delegates to the evaluator's matches, and returns false when initialize built no
        // evaluator.
        if (this.evaluator != null)
        {
            res = this.evaluator.matches(min);
        }

        return res;
    }

    public final boolean evaluateWithPair(NumericValue min, NumericValue max)
    {
        boolean res = false;

        // Delegates to isWithin with both bounds, and returns false without an evaluator.
        if (this.evaluator != null)
        {
            res = this.evaluator.isWithin(min, max);
        }

        return res;
    }

    public final String getText()
    {
        // Joins the current tokens, so after a flt prefix has been processed the options no longer
        // appear.
        if (this.tokens == null)
        {
            return null;
        }
        else
        {
            return Token.join(this.tokens);
        }
    }

    public final String getFilterText()
    {
        return this.filterText;
    }

    public final boolean isLogInvalid()
    {
        return this.logInvalid;
    }

    public final void setLogInvalid(boolean fNew)
    {
        this.logInvalid = fNew;
    }

    public final String getConditionText()
    {
        // Cuts the text from the character before changepbar onward, then rewrites each name
        // followed by a bracketed number into a quoted form. For example, age [ 3 ] eq 1 becomes
        // "age $3" eq 1.
        String cond = getText();

        // entferne changepbar
        int i = cond.indexOf("changepbar");
        if (i > 0)
        {
            cond = cond.substring(0, (i - 1));
        }

        // var[3] -> "var $3"
        cond = cond.replaceAll("([^\\s\\(\\)]+)\\s*\\[\\s*(\\d+)\\s*\\]", "\"$1 \\$$2\"");

        return cond;
    }

    public final String getTextWithoutChangepbar()
    {
        String cond = getText();

        // This is the same cut as in getConditionText, without the bracket rewrite. A changepbar
        // at index 0 is kept, because only positive indexes are cut.
        int i = cond.indexOf("changepbar");
        if (i > 0)
        {
            cond = cond.substring(0, (i - 1));
        }

        return cond;
    }

    public final CounterRule getProgressBar()
    {
        return this.progressBar;
    }
}
