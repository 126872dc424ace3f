// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** Paged request within one study (limit -1 = all). */
public class CATIAPIPagedRequestStudyOrientedList {
	public String customerID;
	public String studyID;
	public int limit;
	public int start;
}
