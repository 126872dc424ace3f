// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** An address label; the code only keeps arrays of them (AddressLabels), it reads no field. */
public class CATIAPIAddressLabel implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
}
