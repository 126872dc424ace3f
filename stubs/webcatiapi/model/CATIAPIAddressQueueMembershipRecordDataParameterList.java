// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** Parameter of AddressSingleRecordUpdate: the changed fields of the address the phone session (sessionGop) works on. */
public class CATIAPIAddressQueueMembershipRecordDataParameterList {
	public CATIAPIAddressQueueMembershipRecordData[] recordDatas;
	public Long sessionGop;
}
