// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** Address and phone session of the running CATI interview (part of CatiSysVariables). */
public class CATIAPIAddressFullInfoResult implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public CATIAPIAddressQueueMembership aqm;
	public CATIAPIPhoneSession currentSession;
}
