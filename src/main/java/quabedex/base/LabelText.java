/*
 * A placeholder whose string form is the fixed text given at construction.
 */
package quabedex.base;

/**
 * Holds a fixed text (internal)
 */
final class LabelText extends Placeholder
{
    private String text;

    LabelText(String aText)
    {
        text = aText;
    }

    @Override
    public final String toString()
    {
        return text;
    }
}
