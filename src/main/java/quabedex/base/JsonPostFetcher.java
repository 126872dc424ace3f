/*
 * Fetches text from a URL and passes it to QJSONDataParser.importData together with the compiler
 * given to execute. execute must be called before run: it builds url from the first token and body
 * from the third token as entries of that compiler, loading each one. run sends a POST with the
 * body as UTF-8 JSON when body is non-null, otherwise a plain GET, which is the HttpURLConnection
 * default, and then reads the whole response.
 */
package quabedex.base;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import quabedex.base.json.QJSONDataParser;
import quabedex.base.tokenizer.Token;

/**
 * Fetches JSON from a URL (posting a body if one is given) and hands it to the JSON data parser.
 *
 */
final class JsonPostFetcher implements Action{

	private BaseText url;
	private BaseText body;
	private SurveyScriptCompiler callback;
	private Token tokens[];
	
	JsonPostFetcher(Token tokens[]) 
	{
		this.tokens = tokens;
	}
	
	
	@Override
	public void run() {
		HttpURLConnection connection;
		DataOutputStream wr = null;
		BufferedReader in = null;
		String urlParameters;
		URL surl;
		try {
			surl = new URL(url.toString());
			connection = (HttpURLConnection)surl.openConnection();
			if(this.body != null) {
				urlParameters = body.toString();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf8");
				connection.setUseCaches(false);
				connection.setDoOutput(true);

				//Send request
				byte[] postData = urlParameters.getBytes("UTF-8");
				connection.setRequestProperty("Content-Length", Integer.toString( postData.length ));
				wr = new DataOutputStream(connection.getOutputStream());
				wr.write( postData, 0, postData.length );
				wr.close();
			}
			
			in = new BufferedReader( new InputStreamReader( connection.getInputStream(), Charset.forName("UTF-8") ));
			// Lines are joined with "\n" between them but none after the last, so a response
			// "a\nb\n" becomes "a\nb".
			String urlString = "";
			String current;
			String sep = "";
			while((current = in.readLine()) != null) {
				urlString += sep + current;
				sep = "\n";
			}
			String jsonS = urlString;
			QJSONDataParser.importData(jsonS, callback);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (wr != null)
					wr.close();
				if (in != null)
					in.close();
			}catch(IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public void execute(SurveyScriptCompiler callback) 
	{
		this.callback = callback;
		url = callback.addEntry(null,this.tokens[0].getText());
		url.onLoad(callback);
		body = callback.addEntry(null,this.tokens[2].getText());
		body.onLoad(callback);
	}


}
