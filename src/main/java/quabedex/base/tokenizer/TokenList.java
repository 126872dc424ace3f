/*
 * Splits characters from a CharScanner into a tree of tokens. Each list reads until its closing
 * character and hands brackets, braces, quotes and words to nested TokenList, BraceBlockToken,
 * StringToken or WordToken objects, which read on from the same scanner. The kind field decides
 * which character ends a list and which stray characters raise a TokenizerException. appendChar
 * passes every character up the parent chain, but only square-bracket lists store it, so they
 * collect their raw text. toSourceText prints that text, or rebuilds the source from the tokens
 * when there is none.
 */
package quabedex.base.tokenizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.misc.DataUtils;

/**
 * Eine Tok enliste z.B. ein geschachtelter Block in Klammer.
 */
public class TokenList extends Token
{

    /**
     * Raw characters read inside a square-bracket list; it stays null for other kinds.
     */
    private String text;

    /**
     * Enclosing list, or null for a root list; appendChar and removeLastChar walk up through it.
     */
    private TokenList parent;
	/**
	 * Tokens in input order; parse creates a new list each time it runs.
	 */
	protected List<Token> tokens;

    /**
     * Art der Liste: 1 Wurzelliste, 4 runde Klammern, 5 eckige Klammern, 6 geschweifte Klammern.
     */
    private int kind;

    /**
     * Erzeugt eine neue Tok enliste.
     *
     * @param source     Die Eingabe Charquelle.
     * @param options ParseOptions (spezifische Parser Optionen)
     * @throws TokenizerException
     */
    TokenList(CharSource source, ParseOptions options) throws IOException, TokenizerException
    {
        CharScanner scanner = new CharScanner(source, options);
        // A root list over its own scanner; with parent null, recorded characters go no further
        // up.
        kind = 1;
        parent = null;
        parse(scanner);
    }
    /**
     * Erzeugt eine geschachtelte Tokenliste.
     *
     * @param scanner
     * @param kind
     * @param parent
     * @throws TokenizerException
     */
    TokenList(CharScanner scanner, int kind, TokenList parent) throws IOException, TokenizerException {
        // Shares the parent's scanner, so parse continues where the parent stopped and, after a
        // closing bracket, leaves the scanner just past it for the parent to resume.
        this.kind = kind;
        this.parent = parent;
        parse(scanner);
    }
    
    /**
     * Oeffentlicher Konstruktor.
     * Selbstaendig instanziierte Tokenlisten erhalten keine ParseOptions.
     * 
     * @param text
     * @param options
     * @throws TokenizerException
     */
    public TokenList(String text, ParseOptions options) throws IOException, TokenizerException {
    	CharSource source = new ReaderCharSource(new StringReader(text));
    	CharScanner scanner = new CharScanner(source, null);
        kind = 1;
        parse(scanner);
    }

    /**
     * @return die Token als Array.
     */
	public final Token[] getTokenArray() {
    	// Returns a new array, so changing it does not change this list.
    	return tokens.toArray(new Token[tokens.size()]);
    }

	public final List<Token> getTokens() {
    	// Returns the live list, so a caller that modifies it changes this list's tokens.
    	return tokens;
    }

	/**
	 * Passes the character to every ancestor first, then keeps it only in a square list, so a
	 * square list's text also holds everything read inside its nested lists.
	 */
	public final void appendChar(char c) {
        if (parent != null)
             parent.appendChar(c);
        if (this.kind != 5)
            return;
        if (text == null)
            text = "";
        this.text += c;
    }
    
    /**
     * Undoes one appendChar: with recursive true it strips one character from every square list up
     * the parent chain, otherwise only from this list; empty text stays empty.
     */
    private void removeLastChar(boolean recursive) {
    	if (recursive && parent != null)
    		parent.removeLastChar(recursive);
    	if (this.kind != 5)
    		return;
		if (text==null)
			text = "";
    	if (!text.isEmpty())
    		text = text.substring(0, text.length()-1);
    }

    /**
     * Gibt den gelesenen Text dieser Tok enlist zurueck.
     * @return <code>String</code>.
     */
    public final String getText() {
    	return text;
    }

    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("TokenList ( ");
		// Yields e.g. "TokenList ( a;b; )" for two tokens that print as a and b.
		for (Token t : tokens) {
	    	builder.append(t.toString());
	    	builder.append(';');
		}
        builder.append(' ');
    	builder.append(')');
    	return builder.toString();
    }

    @Override
	public int getKind() {
		return kind;
	}

    /**
     * @return die Anzahl der Token in der Liste.
     */
    public final int getTokenCount() {
    	return tokens.size();
    }

    protected void parse(CharScanner scanner) throws IOException, TokenizerException {
        int c;
        this.tokens = new LinkedList<Token>();

        while ((c = scanner.read())!='\uffff') {
            if (c==')') {
            	// Root and square lists reject ')'.
            	if (kind==1 || kind==5)
            		throw new TokenizerException(Ressources.resourceMap.getText("ERR_NOT_ALLOWED_BRACKET_C"));
            }
            if (c==']') {
            	// ']' is accepted only inside a square list.
            	if (kind!=5)
            		throw new TokenizerException(Ressources.resourceMap.getText("ERR_NOT_ALLOWED_SQ_BRACKET_C"));
            }
            if (c=='}') {
            	// '}' is allowed only in a root-kind list whose parent is a curly list; it is
            	// pushed back unconsumed so the caller can read it, and parse returns at once.
            	if (kind!=1 || parent==null || parent.getKind()!=6)
            		throw new TokenizerException(Ressources.resourceMap.getText("ERR_NOT_ALLOWED_BR_BRACKET_C"));
            	scanner.unread();
            	removeLastChar(false);
                return;
            }
            if (c==';') {
            	// Semicolons may not appear inside round or square brackets.
            	if (kind==4 || kind==5)
            		throw new TokenizerException(Ressources.resourceMap.getText("ERR_NOT_ALLOWED_SEMICOLON"));
            }
            // Each accepted character is recorded before the closing check, so the closing bracket
            // also reaches the ancestors' text.
            appendChar((char)c);
            // The matching closing character ends this list; a root list stops after its first
            // ';'.
            if ((kind == 4 && (char)c == ')') ||
                (kind == 5 && (char)c == ']') ||
                    (kind == 6 && (char)c == '}') ||
            (kind == 1 && ((char)c) == ';')) {
                break;
            }
            // Characters accepted by isOperatorChar are kept only in the text and produce no token
            // here.
            if (isOperatorChar((char)c))
            	continue;

            switch((char)c) {
				case '(':
	                // The nested list reads from the same scanner up to its closing bracket; this
	                // loop then resumes after it.
	                tokens.add(new TokenList(scanner, 4, this));
					break;
	            case '[':
	               tokens.add(new TokenList(scanner, 5, this));
	               break;
	            case '{':
	               tokens.add(new BraceBlockToken(scanner, this));
	               break;

	            case '"':
	                tokens.add(new StringToken(scanner, this));
	                break;

	           case ',':
	                tokens.add(new CommaToken());
	                break;

	          case ':':
	                tokens.add(new ColonToken());
	                break;

	            case '=':
	                tokens.add(new EqualsToken());
	                break;

	            case '+':
	                tokens.add(new PlusToken());
	                break;

	            case '-':
	                tokens.add(new MinusToken());
	                break;

	            case '*':
	            	tokens.add(new StarToken());
	            	break;

	            case '/':
	            	tokens.add(new SlashToken());
	            	break;

	            case '%':
	            	tokens.add(new PercentToken());
	            	break;

	            default:
	            	// Any other character starts a word: it goes back to the scanner and its
	            	// append is undone along the whole parent chain, since WordToken reads it
	            	// again.
	            	scanner.unread();
	            	removeLastChar(true);
	                tokens.add(new WordToken(scanner, this));
            }
        }
        // Drops the last character of a square list's own text, the ']' appended before the break,
        // while ancestors keep it; e.g. a square list that reads only ']' ends with empty text.
        removeLastChar(false);
    }

	@Override
	public final String toSourceText() {
        StringBuilder builder = new StringBuilder();
        // Root lists (kind 1) get no surrounding brackets.
        if (kind == 4)
            builder.append('(');
        else if (kind == 5)
            builder.append('[');
        else if (kind == 6) {
            builder.append('{');
        }
        // Without own text the source is rebuilt from the tokens; a square list with text prints
        // it verbatim between brackets, e.g. text "a+b" gives "[a+b]".
        if (DataUtils.isAnyEmpty(new String[] { text } )) {
	        for (Iterator<Token> it = tokens.iterator(); it.hasNext();) {
	        	Token t = it.next();
	        	String txt = t.toSourceText();
			// Zeichenketten-Token wieder in Anfuehrungszeichen setzen
			if (t.getKind() == 3)
				txt = '"'+txt+'"';
	            builder.append(txt);
		        // Tokens are separated by one space, except after the last one and after a token
		        // whose text is "num" in any letter case, which joins directly to the next.
		        if (it.hasNext() && !txt.equalsIgnoreCase("num"))
		            builder.append(' ');
		    }
        }
	    else
	        builder.append(text);

		    if (kind==4)
		    builder.append(')');
		else if (kind==5)
		    builder.append(']');
		else if (kind==6)
		    builder.append('}');
	    return builder.toString();
	}
}
