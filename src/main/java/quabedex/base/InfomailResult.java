package quabedex.base;

/**
 * Information on the result of SendInfomailOnUpload().
 * 
 * 
 */
public final class InfomailResult {
    /** True, if the mail was sent. */
    private boolean success;

    /** Message to display. */
    private String message;

    /**
     * Constructor for success.
     */
    public InfomailResult() {
        // The no-argument form always means success and takes its message from the INFOMAIL_SENT
        // resource.
        success = true;
        message = Ressources.resourceMap.get("INFOMAIL_SENT");
    }

    /**
     * Constructor for failure.
     * 
     * @param errorText
     *            What to display
     */
    public InfomailResult(final String errorText) {
        // Any text given here marks failure and is returned unchanged as the message.
        success = false;
        message = errorText;
    }

    /**
     * Getter for success information
     * 
     * @return True, if mail was send successfully
     */
    public boolean getSuccess() {
        return success;
    }

    /**
     * Getter for message text that is shown to participant.
     * 
     * @return The message.
     */
    public String getMessage() {
        return message;
    }
}
