// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** Result of LogNoticeListCreate. */
public class CATIAPILogNoticeResultList extends CATIAPIGeneralResult {
	private static final long serialVersionUID = 1L;
}
