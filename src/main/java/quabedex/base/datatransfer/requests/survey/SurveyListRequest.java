/*
 * Requests the list of surveys with the deprecated credentials, adding action2=getsurveylist to
 * the query.
 */
package quabedex.base.datatransfer.requests.survey;

import java.io.BufferedReader;
import java.io.IOException;

import quabedex.base.LineBuffer;

public final class SurveyListRequest extends ListRequest {

  /**
   * Holds its own buffer, filled by this class's parseResponse and returned by its getResult,
   * separate from the one in ListRequest.
   */
  private LineBuffer items;
  
  @Deprecated
  public SurveyListRequest(String url, String company, String clientName, String clientPass) {
    super(url, company, clientName, clientPass);
  }

  @Override
  public final void parseResponse(BufferedReader reader) throws IOException {
    int amount = 0, i = 0;
    this.items = new LineBuffer();
    String line;
    line = reader.readLine();
    // A missing or unreadable count leaves amount at 0, so the result is an empty buffer instead
    // of an exception.
    try {
      amount = Integer.parseInt(line);
    }
    catch (NumberFormatException e) {}
    for(i = 0; i < amount; i++) {
      line = reader.readLine();
      this.items.addLine(line);
    }
  }
  
  @Override
  public final String buildQueryString() {
    String q = super.buildQueryString();
    q += "&action2=getsurveylist";
    return q;
  }
  
  @Override
  public final LineBuffer getResult() {
    return this.items;
  }
}
