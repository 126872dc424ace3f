/*
 * Holds a fixed list of text entries addressed by a 1-based key. The list is built either from a
 * single token list, registering each token's text with the compiler, or from an existing text
 * array. formatValue and containsElement read the texts, and setting a value has no effect.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

final class TextArrayElement extends IndexedVariable2
{

    private BaseText[] elements;    

    TextArrayElement(String name, Token[] tokens, SurveyScriptCompiler c)
    {
        super(name, c);
        range = null;
        // Only a single TokenList token is read, and with any other token count elements stays
        // null. Each entry is registered as textarray_<name>_<i> counting from 0, e.g.
        // textarray_days_0.
        if (tokens.length == 1)
        {
            TokenList tl = (TokenList) tokens[0];
            List<Token> l = tl.getTokens();
            elements = new BaseText[l.size()];
            int i = 0;
            for (Token t : l)
            {
                elements[i] = c.addEntry("textarray_"+name+"_"+i,t.getText());
                i++;
            }

        }
    }

    TextArrayElement(String name, BaseText[] source,
            SurveyScriptCompiler c)
    {
        super(name, c);
        range = null;
        // An empty source leaves elements null. Otherwise the array is copied, but the BaseText
        // objects themselves are shared.
        if (source.length > 0)
        {
            elements = new BaseText[source.length];
            for (int i=0; i<source.length; i++) {
                elements[i] = source[i];
            }
        }
    }

    @Override
    public final boolean isValidIndex(int n)
    {
        return n > 0 && n <= (1 + elements.length);
    }

    /**
     * Assignments are ignored, so the entries change only through construction.
     */
    @Override
    public final void setValue(NumericValue v, int key)
    {
    }

    @Override
    public final boolean isSelectable()
    {
        return true;
    }

    @Override 
    public final String formatValue(int key) {
        String s = "";
        // Keys are 1-based: key 2 returns elements[1], and out-of-range keys give an empty string.
        int i = key - 1;
        if (i >= 0 && i < elements.length) {
            s = elements[i].toString();
        }
        return s;
    }
       
    public final boolean containsElement(String element) {
        boolean b = false;
        for (int i=0;i<elements.length;i++) {
            // Entries are compared by their rendered toString text, and the search stops at the
            // first match.
            if ( elements[i].toString().equals(element)) {
                b = true;
                break;
            }
        }
        return b;
    }
}
