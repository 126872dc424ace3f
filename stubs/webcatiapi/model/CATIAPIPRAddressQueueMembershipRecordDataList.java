// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** Paged request for the record (address fields) of one queue membership. */
public class CATIAPIPRAddressQueueMembershipRecordDataList extends CATIAPIPagedRequestStudyOrientedList {
	public String queueID;
	public String aqmID;
}
