// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** A log notice attached to a domain object (e.g. an addressQueueMembership). */
public class CATIAPILogNotice {
	public int _rev;
	public Long domainGop;
	public String domObjectType;
	public String noticeType;
	public String userLogin;
	public String text;
}
