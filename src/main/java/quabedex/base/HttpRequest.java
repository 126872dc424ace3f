/*
 * Fetches data over HTTP and imports the response as JSON into the session. execute reads url and
 * data settings from key-value token triples; run opens the connection, sends data as an encoded
 * form body when set, reads the reply as UTF-8 and hands it to QJSONDataParser.
 */
package quabedex.base;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import quabedex.base.json.QJSONDataParser;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

final class HttpRequest implements Action {
  private BaseText url;
  private BaseText data;
  private Token[] tokens;
  private SurveyScriptCompiler session;

  HttpRequest(Token[] tarr) {
    tokens = tarr;
  }

@Override
public final void run() {
	BufferedReader reader;
	OutputStreamWriter writer=null;
	String text="";
	String separator="";
	StringBuilder res=new StringBuilder();
	try{
	  URL url2=new URL(url.toString());
	  URLConnection connction=url2.openConnection();
	  // Enabling output makes an HTTP connection send a POST; without data the request stays a
	  // plain GET.
	  if(data!=null) {
	    connction.setDoOutput(true);
	    writer=new OutputStreamWriter(connction.getOutputStream(),Charset.forName("UTF-8"));
	    writer.write(encodeForm(data.toString()));
	    writer.flush();
	  }
	  reader=new BufferedReader(new InputStreamReader(connction.getInputStream(),Charset.forName("UTF-8")));
	  // lines are joined by line breaks, without a trailing one
	  while((text=reader.readLine())!=null) {
	    res.append(separator).append(text);
	    separator="\n";
	    }
	  if(writer!=null) writer.close();
	  reader.close();
	  QJSONDataParser.importData(res.toString(), session);
	  return; 
	  }
	catch(Exception e){
	  // Any exception, such as a bad URL or a refused connection, ends run with nothing imported.
	  return;
	  }
	}

  /**
   * Encodes each &-separated pair, splitting only at the first '='; for example "a b=x=y" gives
   * "a+b=x%3Dy". The -1 limit keeps empty pairs, so a trailing & survives.
   */
  private static String encodeForm(String s) throws java.io.UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    String[] pairs = s.split("&", -1);
    for (int i = 0; i < pairs.length; i++) {
      if (i > 0) sb.append('&');
      int eq = pairs[i].indexOf('=');
      if (eq < 0) {
        sb.append(URLEncoder.encode(pairs[i], "UTF-8"));
      } else {
        sb.append(URLEncoder.encode(pairs[i].substring(0, eq), "UTF-8")).append('=')
          .append(URLEncoder.encode(pairs[i].substring(eq + 1), "UTF-8"));
      }
    }
    return sb.toString();
  }

  @Override
  public final void execute(SurveyScriptCompiler ss) {
    session = ss;
    Token[] lst;
    String key;
    for (int i = 0; i < tokens.length; i++) {
      lst = ((TokenList) tokens[i]).getTokenArray();
      // Only triples with kinds 8 and 3 at positions 1 and 2 count; keys are case-insensitive, and
      // a later url or data replaces an earlier one.
      if (lst.length != 3 || lst[1].getKind() != 8 || lst[2].getKind() != 3) {
        continue;
      }
      
      key= lst[0].getText().toLowerCase();

      if (key.equals("url")) {
        url = session.addEntry(null, lst[2].getText());
        url.onLoad(ss);
      } else if (key.equals("data")) {
        data = session.addEntry(null, lst[2].getText());
        data.onLoad(ss);
      }
    }
  }
}
