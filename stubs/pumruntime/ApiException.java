// Stand-in for pumruntime.ApiException, the exception of the generated WebCATI client runtime
// (not published anywhere this project can fetch it from). Only what de.jalvivan.q.webcati uses.
package pumruntime;

/**
 * A failed API call: the server answered with an error, or could not be reached.
 */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	private final long code;

	public ApiException(long code, String message) {
		super(message);
		this.code = code;
	}

	/** error code of the server, -1 if the server could not be reached */
	public long getCode() {
		return code;
	}
}
