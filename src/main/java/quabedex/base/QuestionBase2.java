package quabedex.base;

import java.util.List;

import quabedex.base.enums.POSTEDIT;

/**
 * Base class for questions holding a single cell.
 * 
 * @see AbstractQuestion
 * @see Question
 * 
 */
public abstract class QuestionBase2 extends AbstractQuestion {
    
    /**
     * common wrapper around the value stored
     * for the current question
     */
    protected Question cell;

    /**
     * defines if input is required
     * 
     * @see QuestionSource#isRequired()
     */
    private boolean required;

    /**
     * Default constructor.
     * @param ml definition details
     * 
     * @see QuestionSource
     * 
     */
    QuestionBase2(final QuestionSource ml) {
        
        super(ml);

        this.required = ml.isRequired();
        // Post editing is on if the question asks for it or the compiler setting is POSTEDIT.all.
        this.postEdit = ml.isPostEdit()
                        || getCompiler().getPostEdit() == POSTEDIT.all;
    }

    /**
     * Gets info about required fields.
     * 
     * @return <code>true</code> if an answer is required; 
     *         <code>false</code> otherwise
     * 
     */
    public final boolean isRequired() {

        return this.required;
    }
    
    /**
     * Value labels written with the exported variable, as "code text" entries.
     * 
     * @return the labels; none for a question without value labels
     */
    protected String[] getLabelArray() {

        // Subclasses with value labels override this; the default is an empty array, never null.
        return new String[0];
    }

    /**
     * Adds the {@link Question} cell of the current
     * {@link QuestionBase2}, if any, to <c>dst</c>.
     * 
     * @param dst List that shall receive the {@link Question}
     * 
     * @see #cell
     * 
     */
    @Override
    public void collectQuestions(final List<Question> dst) {
        
        // The cell stays null until a subclass creates it, and then nothing is added.
        if (this.cell != null) {
            
            dst.add(this.cell);
        }
    };
}
