/*
 * Adds the survey name to the base query as a survey parameter, appended as given. The
 * constructors are package-private, so it is created through subclasses or code in this package.
 */
package quabedex.base.datatransfer.requests;

public class SurveyRequest extends ClientRequest {

  private String surveyName;
  
  SurveyRequest(String url, String apiAccessKey , String surveyName) {
    super(url, apiAccessKey);
    this.surveyName = surveyName;
  }
  
  @Deprecated
  SurveyRequest(String url, String company, String clientName, String clientPass, String surveyName) {
    super(url, company, clientName, clientPass);
    this.surveyName = surveyName;
  }
  
  @Override
  public String buildQueryString() {
    String q = super.buildQueryString();
    q += "&survey=" + this.surveyName;
    return q;
  }
}
