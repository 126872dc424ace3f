/*
 * Settings for response ids; the id field defaults to respid.
 */
package quabedex.base;

public final class ResponseIdOptions {
  public boolean strict = false;
  public boolean useRespId = false;
  public String respIdField = "respid";

  public ResponseIdOptions() {}
}
