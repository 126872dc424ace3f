/*
 * Uploads one file as a multipart form POST. The deprecated credentials, survey name, transfer
 * type and file name go as form fields beside the file contents. The sequence number, respondent
 * id and backup flag are set through the setters before sendRequest and are added only when
 * present. The body is wrapped so that the Progress object receives upload progress. Success means
 * the whole response body equals "valid".
 */
package quabedex.base.datatransfer.requests;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import quabedex.base.datatransfer.requests.progress.ProgressListener;
import quabedex.base.datatransfer.requests.progress.ProgressRequestBody;
import quabedex.base.json.model.Progress;

public final class FileUploadRequest extends ClientRequest {
  
  private String surveyName;
  private String fileName;
  private String filePath;
  private String respondentId;
  private String sequenceNumber;
  private FileTransferType fileType;
  private Progress progress;
  private boolean backup;
  
  
  /**
   * Only the file's absolute path and name are kept; sendRequest opens the file again from that
   * path.
   */
  public FileUploadRequest(FileTransferType type, String url, String company, String clientName, String clientPass, String surveyName, File file) {
    super(url, company, clientName, clientPass);
    this.surveyName = surveyName;
    this.filePath = file.getAbsolutePath();
    this.fileName = file.getName();
    this.fileType = type;
  }
  
  public final void setProgress(Progress progress) {
    this.progress = progress;
  }
  
  public final void setSequenceNumber(String seqNumber) {
    this.sequenceNumber = seqNumber;
  }
  
  public final void setRespondentId(String respondentId) {
    this.respondentId = respondentId;
  }
  
  public final void setBackup(boolean backup) {
    this.backup = backup;
  }
  
  @Override
  @SneakyThrows
  public final boolean sendRequest(Proxy proxy) throws IOException {
    // In OkHttp a read timeout of zero means no timeout, so a slow reply after a large upload does
    // not end the call.
    OkHttpClient okHttpClient = new OkHttpClient.Builder().proxy(proxy).readTimeout(0, TimeUnit.SECONDS).build();
    
    File uploadFile = new File(filePath);
    
    // The name is URL-encoded before the type is guessed. A name whose extension is not in the JDK
    // table falls back to application/octet-stream.
    String mimeType = URLConnection.guessContentTypeFromName(URLEncoder.encode(this.fileName, "UTF-8"));
    
    if(mimeType == null)
      mimeType = "application/octet-stream";
    MediaType MEDIA_TYPE_FILE = MediaType.get(mimeType);
    
    // These credential fields come from the deprecated constructor, which is the only constructor
    // this class has.
    MultipartBody.Builder multiPartRequestBody = new MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("company", this.company)
        .addFormDataPart("clientname", this.clientName)
        .addFormDataPart("clientpass", this.clientPass)
        .addFormDataPart("surveyname", this.surveyName)
        .addFormDataPart(FileTransferType.getUrlParam(), this.fileType.getValue())
        .addFormDataPart("filename", this.fileName);
    
    if(this.sequenceNumber !=  null)
      multiPartRequestBody.addFormDataPart("lfd", this.sequenceNumber);
    
    if(this.respondentId != null)
      multiPartRequestBody.addFormDataPart("respid", this.respondentId);
    
    if(this.backup) {    
      multiPartRequestBody.addFormDataPart("backup", "backup");
    }
    
    multiPartRequestBody.addFormDataPart("file", this.fileName,
        RequestBody.create(MEDIA_TYPE_FILE, uploadFile));
 
    Request request = new Request.Builder()
        .url(this.url)
        .post(new ProgressRequestBody(multiPartRequestBody.build(), new ProgressListener(this.progress)))
        .build();
    Response response = okHttpClient.newCall(request).execute();
    try {
      if (!response.isSuccessful()) {
        response.close();
        throw new IOException("Unexpected code " + response);
      }
      else {
        // Unlike in the base class, the entire body, not just one line of it, must equal "valid".
        String firstLine = response.body().string();
        response.close();
        return (firstLine != null && firstLine.equals("valid"));
      }
    } finally {
      response.close();
    }
  }
}
