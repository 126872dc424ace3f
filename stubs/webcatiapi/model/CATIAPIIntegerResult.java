// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** A single number (ChangeSessionTimeout: the timeout, 0 = none). */
public class CATIAPIIntegerResult extends CATIAPIGeneralResult {
	private static final long serialVersionUID = 1L;

	public Long value;
}
