/*
 * A cell that carries a fixed text and sets its kind to 9.
 */
package quabedex.base;

public abstract class TextCell extends SwapPair
{
    private String text;
    
     public TextCell(int first, int second, String text)
     {
        super(first, second);
        this.text = text;
        this.kind = 9;
     }

     public final String getText()
     {
         return text;
     }
}
