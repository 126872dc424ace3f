// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** One field of an address record. */
public class CATIAPIAddressQueueMembershipRecordData {
	public String columnName;
	public String recordValue;
}
