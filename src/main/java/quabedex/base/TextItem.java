package quabedex.base;

/**
 * Text item whose text is taken from its question source.
 *
 */
public final class TextItem extends OpenQuestion {

    private String text;


    /**
     * @param varsource source of the text item
     */
    public TextItem(QuestionSource varsource) {
        // The text starts as the source text, and setText can replace it later.
        super(varsource);
        text = varsource.getText();
        // The processor is created from the screen type of the source.
        this.processor = compiler.getLogger().createDefinition(this, varsource.getScreenType());
    }



    public String getText() {
        return text;
    }

    /**
     * @param text the text entered for the item (password input)
     */
    public void setText(String text) {
        this.text = text;
    }




}
