/*
 * Fetches a survey's version number from a one-line reply, using the access-key credentials.
 */
package quabedex.base.datatransfer.requests.survey;

import java.io.BufferedReader;
import java.io.IOException;

public final class SurveyVersionRequest extends SurveyItemRequest {

  private Long version;

  public SurveyVersionRequest(String url, String apiAccessKey, String surveyName) {
    super(url, apiAccessKey, surveyName);
  }

  @Override
  public final void parseResponse(BufferedReader reader) throws IOException {
    String line;
    line = reader.readLine();
    // A missing or non-numeric line is stored as -1. Before parseResponse has run, getVersion
    // returns null.
    try {
      this.version = Long.parseLong(line);
    }
    catch (NumberFormatException e) {
      this.version = -1L;
    }
  }
  
  @Override
  public final String buildQueryString() {
    String q = super.buildQueryString();
    q += "&action2=getsurveyversion";
    return q;
  }
  
  public final Long getVersion() {
    return this.version;
  }
}
