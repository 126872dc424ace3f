/*
 * Adds the survey name as a survey parameter to a list request, so subclasses inherit the
 * counted-list parsing unless they override it.
 */
package quabedex.base.datatransfer.requests.survey;

public class SurveyItemRequest extends ListRequest {
  
  private String surveyName;
  
  public SurveyItemRequest(String url, String apiAccessKey, String surveyName) {
    super(url, apiAccessKey);
    this.surveyName = surveyName;
  }
  
  @Deprecated
  public SurveyItemRequest(String url, String company, String clientName, String clientPass, String surveyName) {
    super(url, company, clientName, clientPass);
    this.surveyName = surveyName;
  }
  
  /**
   * The survey name is appended as given.
   */
  @Override
  public String buildQueryString() {
    String q = super.buildQueryString();
    q += "&survey=" + this.surveyName;
    return q;
  }
}
