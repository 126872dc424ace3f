/*
 * A named text fragment that keeps its raw source text next to a parsed TextSegment. The segment
 * supplies the rendered string, resolves references on load and reports its named pieces.
 */
package quabedex.base;

import java.util.List;

/**
 * Textbaustein
 */
public final class TextExpression extends BaseText {

    private String text;
    private TextSegment parts;

    TextExpression(String name, String text, SurveyScriptCompiler comp)
    {
        this(name,text, comp, false);
    }
    
    TextExpression(String name, String text, SurveyScriptCompiler comp,boolean ok)
    {
        super(name);
        this.text = text;
        parts = new TextSegment(text,comp,ok);
    }

    @Override
    public final String getBody() {
        return text;
    }

    @Override
    public final String toString() {
        return parts.toString();
    }

    @Override
    public final void applyAnswer(String res, SurveyScriptCompiler comp) {
        // An answer replaces both the raw text and the parsed segment, using the TextSegment
        // constructor without the flag.
        this.text = res;
        parts = new TextSegment(res,comp);
    }
    
    @Override
    public final void onLoad(SurveyScriptCompiler comp) {
        parts.resolveAll(comp);
    }

    @Override 
    public final void collectItems(List<NamedExpression> l) {
        parts.collectPieces(l);
    }
}
