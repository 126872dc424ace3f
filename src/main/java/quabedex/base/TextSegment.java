package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QViewSettings;

/**
 *
 * Textteile mit evtl. "@insert"
 */
final class TextSegment
{

    private String prefix;
    private ActionBase content;
    private TextSegment next;

    TextSegment(String s, SurveyScriptCompiler c) {
        this(s,c,false);
    }
    
    TextSegment(String s, SurveyScriptCompiler c, boolean ok)
    {
        MessageReporter r = c.getLogger();
        prefix = "";
        content = null;
        int i;
        // With ok set, an "@save" that comes before the first "@insert" is handled by the "@save"
        // branch instead.
        if ((i = s.indexOf("@insert")) >= 0 && !(ok && s.indexOf("@save") >= 0 && s.indexOf("@save") < i))
        {
            // At least two characters must follow "@insert" (7 chars). The one at i+7 must be the
            // opening bracket, and content starts at i+8.
            if (s.length() > i + 8)
            {
                prefix = s.substring(0, i);
                char[] ca = s.toCharArray();
                int inext = findClosingBracket(ca,i + 7);
                int ibeg= 1 + i + 7;
                if (inext < 0 || ibeg > inext - 1)
                {
                    // An unclosed or empty bracket keeps the whole string as literal text.
                    prefix = s;

                    if (c.getLogger().isDebug())
                    {
                        if (inext < 0)
                        {
                            r.reportError(Ressources.resourceMap
                                    .getText("ERR_AT_INSERT_BRACKET")
                                    + s);
                        } else
                        {
                            r.reportError(Ressources.resourceMap
                                    .getText("ERR_AT_INSERT_SYNTAX")
                                    + s);
                        }

                    }
                }

                if (inext > 0)
                {
                    boolean elemFound = false;
                    String sc = s.substring(ibeg, inext);
                    // "select <question>" with exactly two tokens refers to a question. An
                    // unsuitable question type is reported in debug mode but still used.
                    if (sc.length() > 6 && sc.substring(0, 6).toLowerCase().equals("select"))
                    {
                        Token[] stl = Token.tokenize(sc);
                        if (stl.length == 2)
                        {
                            AbstractQuestion q = c.getQuestion(stl[1].getText());
                            if ( q != null) {
                                QViewSettings v = (QViewSettings) q.getScreenType();
                                if (!(q instanceof SingleQuestion2) || v.getSingleQFormat(q.getTypeIndex()) != 3) {
                                    r.reportDebugError("@insert(select "+q.getName()+"): "+Ressources.resourceMap.getText("ERR_INSERT_SELECT"));
                                }
                                content = new ElementNameSource(q);
                                elemFound = true;
                            }
                        }
                    }

                    if (!elemFound)
                    {
                        content = new VariableTextSource(sc);
                    }

                    if (s.length() > inext + 1)
                    {
                        next = new TextSegment(s.substring(inext + 1), c,ok);
                    }
                }
            } else
            {
                if ( c.getLogger().isDebug()) {
                    c.getLogger().reportError(Ressources.resourceMap.getText("ERR_AT_INSERT")+s);
                }
            }
        } else if ( ok && (i = s.indexOf("@save"))>= 0) {
            // Same layout as "@insert": "@save" is 5 chars, the bracket is at i+5 and content
            // starts at i+6.
            int slen = 5;
            if (s.length() > i + slen + 1)
            {
                prefix = s.substring(0, i);
                char[] ca = s.toCharArray();
                int inext = findClosingBracket(ca,i + slen);
                int ibeg= 1 + i + slen;
                if (inext < 0 || ibeg > inext - 1) {
                    prefix = s;
                    if (c.getLogger().isDebug())
                       {
                           if (inext < 0)
                           {
                               c.getLogger().reportError(Ressources.resourceMap
                                       .getText("ERR_AT_SAVE_BRACKET")
                                       + s);
                           } else
                           {
                               c.getLogger().reportError(Ressources.resourceMap
                                       .getText("ERR_AT_SAVE_SYNTAX")
                                       + s);
                           }

                    }
                }
                if (inext>0) {
                    content = new SaveCommand(s.substring(ibeg, inext));
                    if (s.length() > inext + 1) {
                        next = new TextSegment(s.substring(inext + 1), c,ok);
                    }
               }
            } else if (c.getLogger().isDebug()) {
                c.getLogger().reportError(Ressources.resourceMap.getText("ERR_AT_SAVE")+s);
            }
        } else {
            prefix = s;
        }
    }

    /**
     * Gegenklammer finden, ggfs mit Verschachtelungen (z.B. "@insert(select
     * (frage1 3))" )
     */
    private static int findClosingBracket(char[] as,
            int start)
    {
        int barray,
                iarray;
        if (as == null)
        {
            return -1;
        }
        if (start >= as.length)
        {
            return -1;
        }
        char c0 = as[start];
        switch (c0)
        {
            case '{':
                barray = '}';
                break;
            case '(':
                barray = ')';
                break;
            case '[':
                barray = ']';
                break;
            case '"':
                barray = '"';
                break;
            case '\'':
                barray = '\'';
                break;
            default:
                iarray = -1;
                return iarray;
        }
        int i = start,
                level = 1;
        while (level > 0)
        {
            if (++i >= as.length)
            {
                return -1;
            }
            char c1 = as[i];
            if (c1 == barray)
            {
                level--;
            } else
            {
                if (c1 == c0)
                {
                    level++;
                }
            }
        }
        iarray = i;
        return iarray;
    }

    public final void collectPieces(List<NamedExpression> l) {
        if ( content != null) {
            if (content.isOptional()) {
                DelegatingStringVariable dsv = (DelegatingStringVariable) content;
                l.add(null);
            }
        }
        if (next != null) {
            next.collectPieces(l);
        }
    }

    /**
     * Iterative walk, so long chains do not deepen the call stack.
     */
    public final void resolveAll(SurveyScriptCompiler c) {
        TextSegment p = this;
        while (true) {
            if (p.content != null) {
                p.content.init(c);
            }
            if (p.next == null) {
                break;
            } else {
                p = p.next;
            }
        }

    }
    
    @Override
    public String toString() {
        // Concatenates prefix, placeholder name and the remaining chain; a placeholder without a
        // name adds nothing.
        String s = prefix;
        String content2 = null;
        if (content != null) {
            content2 = content.getName();
        }
        if (content2 != null) {
            s += content2;
        }
        if ( next != null) {
            s += next.toString();
        }
        return s;
    }
}
