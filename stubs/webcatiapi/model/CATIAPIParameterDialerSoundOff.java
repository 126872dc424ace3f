// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** Parameter of DialerPlaybackOff / DialerRecordOff; sessionID is the phone session of the interviewer. */
public class CATIAPIParameterDialerSoundOff {
	public String aqmID;
	public String customerID;
	public String sessionID;
	public String studyID;
}
