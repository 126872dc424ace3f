package quabedex.base;

import java.util.List;

/**
 * Question for file uploads.
 * 
 */
public final class FileViolationCheck extends OpenQuestion {

    /**
     * text named <c>&lt;name&gt;_fileviolation</c>
     * 
     * @see #getFileViolation()
     * 
     */
    private BaseText fileViolation;

    /** maximal number of files */
    private int maxCount;

    /** file types from the definition */
    private List<String> files;

    /** as the name says */
    public FileViolationCheck(final QuestionSource ml) {

        super(ml);


        this.maxCount = ml.getMaxFiles();
        this.files = ml.getFileTypes();

        // The text is registered under the question name plus "_fileviolation", for example
        // "q5_fileviolation".
        this.fileViolation = 
                        this.compiler.addEntry(this.getName() + "_fileviolation", 
                                                                      ml.getFileViolationText());
    }

    /**
     * Adds the missing check for required uploads and
     * creates the cell of the question.
     * 
     */
    @Override
    public final void initField(final QuestionSource ml) {

        final String qid = this.getName();

        /* missing check */
        if (ml.isRequired()) {

            // For question "q5" this gives (num(q5) ge 1 AND hasMediaUpload(q5) eq 1) "missing
            // text", with the missing text inserted as it is.
            String cond = 
                    String.format("(num(%s) ge 1 AND hasMediaUpload(%s) eq 1) \"%s\"", qid, qid, ml.getMissingText());
            Assertion query = 
                    new Assertion(qid + "_assrt_nomiss",
                                  cond,
                                  this.compiler,
                                  1,
                                  qid,
                                  1);
            // The check goes ahead of any assertion that is already in the list.
            this.assertions.addFirst(query);
        }

        // The cell is created only here, so it stays null until initField runs.
        this.cell = new StringVariable(qid, this.compiler);
        this.cell.attach(this);

        this.compiler.addVariable(this.cell, true);
    }

    /**
     * Returns the file violation text.
     * 
     * @return the file violation text
     */
    public final BaseText getFileViolation() {

        return this.fileViolation;
    }

    /**
     * Gets maximal number of files.
     * 
     * @return maximal number of files
     */
    public final int getMaxCount() {

        return this.maxCount;
    }

    /**
     * Gets the file types from the definition.
     * 
     * @return file types
     */
    public final List<String> getFiles() {

        return this.files;
    }

}
