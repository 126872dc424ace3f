// Stand-in for a WebCATI client model class whose real name the code never mentions (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** Error of a failed call: code and text. */
public class CATIAPIError implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public long code;
	public String errorText;

	public CATIAPIError() {
	}

	public CATIAPIError(long code, String errorText) {
		this.code = code;
		this.errorText = errorText;
	}
}
