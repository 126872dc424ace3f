// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** A prequota cell: full when currentWithSuccess >= totalWanted. */
public class CATIAPIStudyPreQuotaCell {
	public String value;
	public long currentWithSuccess;
	public long totalWanted;
}
