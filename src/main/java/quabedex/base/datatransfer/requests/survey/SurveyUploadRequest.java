/*
 * Asks whether a survey may be uploaded. It reads one line of reply into a single-entry buffer,
 * which getUploadCode turns into an SU_RETURN_CODE constant.
 */
package quabedex.base.datatransfer.requests.survey;

import java.io.BufferedReader;
import java.io.IOException;

import quabedex.base.LineBuffer;
import quabedex.base.Ressources.SU_RETURN_CODE;

public final class SurveyUploadRequest extends SurveyItemRequest {

  private LineBuffer result;

  public SurveyUploadRequest(String url, String company, String clientName, String clientPass, String surveyName) {
    super(url, company, clientName, clientPass, surveyName);
  }

  @Override
  public final void parseResponse(BufferedReader reader) throws IOException {
    this.result = new LineBuffer();
    String line;
    line = reader.readLine();
    
    // An empty reply is stored as NACK, so getUploadCode still has a line to convert.
    if(line == null) {
      this.result.addLine(SU_RETURN_CODE.NACK.toString());
      return;
    }
    
    this.result.addLine(line);
  }

  @Override
  public final String buildQueryString() {
    String q = super.buildQueryString();
    q += "&action2=requestsurveyupload";
    return q;
  }
  
  @Override
  public final LineBuffer getResult() {
    return this.result;
  }
  
  /**
   * parseResponse must have run first, since result is null before then. A line that names no
   * constant makes valueOf throw IllegalArgumentException.
   */
  public final SU_RETURN_CODE getUploadCode() {
    String item = null;
    if(this.result.count() > 0)
      item = this.result.getLine(0);
    if(item == null)
      return SU_RETURN_CODE.NACK;
    return SU_RETURN_CODE.valueOf(item);
  }
}
