/*
 * Maps each transfer type to the string sent in the requesttype parameter, and looks a type up
 * again from that string.
 */
package quabedex.base.datatransfer.requests;

public enum FileTransferType {
  
  CAPI_DATAFILE("androiddatarequest"),
  COLMAP("colmap"),
  DATAFILE("surveytextrequest"),
  MEDIAFILE("surveymediarequest"),
  SURVEYZIP("surveyzip"),
  UNKNOWN("");
  
  private String pValue;
  private static String urlParam = "requesttype";
  
  private FileTransferType(String value) {
    this.pValue = value;
  }
  
  public final String getValue() {
    return this.pValue;
  }
  
  public static String getUrlParam() {
    return FileTransferType.urlParam;
  }
  
  /**
   * A value matching no constant, including null, gives UNKNOWN.
   */
  public static FileTransferType fromValue(String value) {
    for (FileTransferType o : FileTransferType.values()) {
      if (o.pValue.equals(value))
        return o;
    }
    return UNKNOWN;
  }
}
