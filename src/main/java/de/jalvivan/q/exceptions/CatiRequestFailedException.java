package de.jalvivan.q.exceptions;

import quabedex.base.SurveyScriptCompiler;

/**
 * Extended {@link RuntimeException} that is thrown when
 * a request of the Cati communication could not be answered
 * properly.
 */
public class CatiRequestFailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The interview may be null; the constructor stores whatever it is given, unchecked.
	 */
	private SurveyScriptCompiler interview;
	
	/**
	 * Creates a {@link RuntimeException}
	 * with a given {@link SurveyScriptCompiler} interview
	 * instance as link and the exception
	 * @param interview
	 * @param message
	 */
	public CatiRequestFailedException(SurveyScriptCompiler interview, String message) {
		super(message);
		this.interview = interview;
	}
	
	/**Returns the link to the parsed interview
	 * object instance.
	 * @return
	 */
	public final SurveyScriptCompiler getInterview() {
		return this.interview;
	}
	
	/**Returns the error encapsulated in this
	 * {@link RuntimeException} formatted to
	 * an html error body with a general
	 * Cati communication error title line.
	 * 
	 * @return
	 */
	public final String getErrorHtml() {
		// The message follows the heading directly, with no separator; a null message is appended
		// as the text "null".
		StringBuilder buffer = new StringBuilder();
		buffer.append("<h1>");
		buffer.append("Acme Cati communication error");
		buffer.append("</h1>");
		buffer.append(this.getMessage());
		return buffer.toString();
	}
}
