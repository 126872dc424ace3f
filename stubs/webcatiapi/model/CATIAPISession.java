// Stand-in for a WebCATI client model class whose real name the code never mentions (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** An API session (element of CATIAPISessionResultList.sessions). */
public class CATIAPISession {
	public String _id;
}
