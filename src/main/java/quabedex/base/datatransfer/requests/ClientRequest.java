/*
 * Sends a request to a server as an HTTP GET whose query string carries the credentials, then
 * hands the reply to a subclass parser. Subclasses append to buildQueryString and override
 * parseResponse and getResult. sendRequest builds the query, fetches the URL, lets parseResponse
 * read its lines, then reads one more line and reports success only if that line is "valid". The
 * credentials are either an API access key or the deprecated company, client name and password,
 * depending on the constructor used.
 */
package quabedex.base.datatransfer.requests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import quabedex.base.LineBuffer;
import quabedex.base.misc.DataUtils;

public abstract class ClientRequest {

  protected String url;
  @Deprecated
  protected String company;
  @Deprecated
  protected String clientName;
  @Deprecated
  protected String clientPass;
  private String apiAccessKey;
  
  
  public ClientRequest(String url, String apiAccessKey) {
    this.url = url;
    this.apiAccessKey = apiAccessKey;
  }
  
  @Deprecated
  public ClientRequest(String url, String company, String clientName, String clientPass) {
    this.url = url;
    this.company = company;
    this.clientName = clientName;
    this.clientPass = clientPass;
  }
  
  
  /**
   * Only non-empty credentials are added, each URL-encoded; with only an access key set the result
   * is action=clientrequest&apiAccessKey=<encoded key>.
   */
  public String buildQueryString() {
    String q = "action=clientrequest";
    if(!DataUtils.isAnyEmpty(this.apiAccessKey))
      q += "&apiAccessKey=" + enc(this.apiAccessKey); 
    if (!DataUtils.isAnyEmpty(this.company))
      q += "&company=" + enc(this.company);
    if (!DataUtils.isAnyEmpty(this.clientName))
      q += "&clientname=" + enc(this.clientName);
    if (!DataUtils.isAnyEmpty(this.clientPass))
      q += "&clientpass=" + enc(this.clientPass);
    return q;
  }
  
  /**
   * UTF-8 support is required of every Java platform, so the checked exception is rethrown
   * unchecked instead of being declared.
   */
  private static String enc(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * 
   * @param reader An already opened BufferedReader
   * @throws IOException
   */
  public void parseResponse(BufferedReader reader) throws IOException {}
  
  /**
   * Reads time out after 60 seconds. A non-success status raises an IOException, and the finally
   * block closes the response on every path.
   */
  @SneakyThrows
  public boolean sendRequest(Proxy proxy) throws IOException {
    OkHttpClient okHttpClient = new OkHttpClient.Builder().proxy(proxy).readTimeout(60, TimeUnit.SECONDS).build();
    String serviceUrl = this.url;
    String qStr = this.buildQueryString();
    if(!DataUtils.isAnyEmpty(qStr))
      serviceUrl += "?"+qStr;
    Request request = new Request.Builder()
        .url(serviceUrl)
        .build();
    Response response = okHttpClient.newCall(request).execute();
    try {
      if (!response.isSuccessful())
        throw new IOException("Unexpected code " + response);
      InputStream iStream = response.body().byteStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
      parseResponse(reader);
      // the line after the parsed payload tells whether the request was accepted
      String firstLine = reader.readLine();
      reader.close();
      iStream.close();
      return (firstLine != null && firstLine.equals("valid"));
    } finally {
      response.close();
    }
  }
  
  /**
   * Returns null here; subclasses that parse a result override it.
   */
  public LineBuffer getResult() {
    return null;
  }
}
