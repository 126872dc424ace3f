// Stand-in for the WebCATI client model class of the same name (generated code of the CATI server,
// not to be had here): only the public fields de.jalvivan.q.webcati and quabedex.base read and write.
package webcatiapi.model;

/** Parameter of DialerPlaybackOn / DialerRecordOn; sessionID is the phone session of the interviewer. */
public class CATIAPIParameterDialerSoundOn {
	public String aqmID;
	public String customerID;
	public String filename;
	public String sessionID;
	public String studyID;
}
