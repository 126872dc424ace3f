/*
 * Downloads a survey archive to a local file. sendRequest POSTs the query string as the request
 * body over HttpURLConnection, through the proxy when one is passed, and saveZip streams the reply
 * into filePath. The query extends the survey query with the archive action and an optional
 * interviewer, which must be set before sending. The result tells whether archive data arrived,
 * not whether the server answered "valid".
 */
package quabedex.base.datatransfer.requests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import lombok.SneakyThrows;
import quabedex.base.misc.DataUtils;

public final class ZipDownloadRequest extends SurveyRequest {

  private String filePath;
  private String interviewer;
  
  
  public ZipDownloadRequest(String url, String apiAccessKey, String surveyName, String filePath) {
    super(url, apiAccessKey, surveyName);
    this.filePath = filePath;
  }
  
  @Deprecated
  public ZipDownloadRequest(String url, String company, String clientName, String clientPass, String surveyName, String filePath) {
    super(url,  company, clientName, clientPass, surveyName);
    this.filePath = filePath;
  }
  
  public final void setInterviewer(String interviewer) {
    this.interviewer = interviewer;
  }
  
  @Override
  @SneakyThrows
  public final boolean sendRequest(Proxy proxy) throws IOException {
    String query = this.buildQueryString();
    URL url = new URL(this.url);
    HttpURLConnection connection;
    if (proxy != null)
      connection = (HttpURLConnection) url.openConnection(proxy);
    else
      connection = (HttpURLConnection) url.openConnection();
    // Connecting may take up to 10 seconds, and each read up to 30 seconds.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setUseCaches (false);
    OutputStream out = connection.getOutputStream();
    byte[] postData = query.getBytes();

    out.write(postData, 0, postData.length);
    out.close(); 

    InputStream in = connection.getInputStream();
    boolean s = saveZip(in);
    in.close();
    return s;
  }
  
  /**
   * The first read decides the outcome. If it yields at most one byte, the method returns false
   * and no file is touched. Otherwise any existing file is deleted and replaced, and the stream is
   * copied in chunks of up to 2048 bytes until a read returns no bytes.
   */
  private boolean saveZip(InputStream in) throws IOException {
    int bytesRead;
    byte[] buffer = new byte[2048];
    if((bytesRead = in.read(buffer)) > 1) {
      File f = new File(this.filePath);
      if(f.exists())
        f.delete();
      OutputStream out = new FileOutputStream(this.filePath);
      while (bytesRead > 0) {
        out.write(buffer, 0, bytesRead);
        bytesRead = in.read(buffer);
      }
      out.close();
      return true;
    }
    else {
      return false;
    }
  }
  
  @Override
  public final String buildQueryString() {
    String q = super.buildQueryString();
    q += "&action2=getandroidsurveyzip";
    if (!DataUtils.isAnyEmpty(this.interviewer))
      q += "&interviewer=" + this.interviewer;
    return q;
  }
}
