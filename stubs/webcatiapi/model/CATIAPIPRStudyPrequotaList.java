// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** Paged request for the cells of one prequota. */
public class CATIAPIPRStudyPrequotaList extends CATIAPIPagedRequestStudyOrientedList {
	public String prequotaID;
}
