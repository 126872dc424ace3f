// Stand-in for a WebCATI client model class whose real name the code never mentions (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** The phone session of the interviewer who calls the address. */
public class CATIAPIPhoneSession implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public String _id;
	public String userLogin;
	public Long gop;
}
