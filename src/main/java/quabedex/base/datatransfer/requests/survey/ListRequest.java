/*
 * Parses a counted list reply: the first line gives the number of entries, and that many following
 * lines are collected for getResult.
 */
package quabedex.base.datatransfer.requests.survey;

import java.io.BufferedReader;
import java.io.IOException;

import quabedex.base.LineBuffer;
import quabedex.base.datatransfer.requests.ClientRequest;

public class ListRequest extends ClientRequest {

  private LineBuffer items; 
  
  public ListRequest(String url,  String apiAccessKey) {
    super(url, apiAccessKey);
  }
  
  @Deprecated
  public ListRequest(String url, String company, String clientName, String clientPass) {
    super(url, company, clientName, clientPass);
  }
  
  @Override
  public void parseResponse(BufferedReader reader) throws IOException {
    int amount, i;
    items = new LineBuffer();
    String line;
    line = reader.readLine();
    // A first line that is missing or not a number throws NumberFormatException; a count of 0
    // gives an empty buffer.
    amount = Integer.parseInt(line);
    for(i = 0; i < amount; i++) {
      line = reader.readLine();
      items.addLine(line);
    }
  }
  
  @Override
  public LineBuffer getResult() {
    return items;
  }
}
