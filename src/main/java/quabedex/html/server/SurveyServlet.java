/*
 * Servlet front end that creates the survey server from the "configpath" init parameter and hands
 * GET and POST requests to it. Each request is logged through the server's request logger both on
 * arrival and after handling, with its elapsed time. A request can first be served by
 * proxyRemoteContent, then as a multipart upload, and otherwise goes to the general request
 * handler; while the server is missing or not accepting, callers get 503.
 */
package quabedex.html.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.BuildConfig;
import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;
import quabedex.html.server.a.RequestEntry;
import quabedex.html.server.a.RequestLogger;

@MultipartConfig
public class SurveyServlet extends HttpServlet {

	private static final long serialVersionUID = 8705009861145229415L;
	private SurveyServer surveyServer;
	/**
	 * Set only when the config path exists and the server has been created; doGet and destroy
	 * check it before using surveyServer.
	 */
	private boolean started = false;

	public void init() {
		String configpath = getInitParameter("configpath");

		if (configpath != null && new File(configpath).exists()) {
			started = true;

			surveyServer = new SurveyServer(configpath);
			getServletContext().setAttribute("surveyServer", surveyServer);
		}
	}

	public void destroy() {
		if (!started)
			return;

		RessourceAccess res = surveyServer.getFileRessources();
		res.logMessage(LOGLEVEL.INFO, "Survey server shutting down.");
		surveyServer.shutdown();
		try {
			Thread.sleep(500);
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		surveyServer.getFileRessources().logMessage(LOGLEVEL.INFO, "Shutdown finished.");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		doGet(req, res);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) {
		if (!started) {
			res.setStatus(503); // service not available
			return;
		}

		RequestLogger rl = surveyServer.getTemplateCache();
			// The same entry is stored on arrival and again after markDone, together with the
			// elapsed time.
			RequestEntry re = new RequestEntry(req);
			rl.storeEntry(re);
			long starttime = new Date().getTime();
			try {
				if(surveyServer==null||!surveyServer.isAccepting()) {
					res.setStatus(503); // not accepting requests
					res.setHeader("Retry-After","300");
				}
				else {
					boolean proxied;
					try {
						proxied = proxyRemoteContent(req, res);
					}
					catch (IOException ioe) {
						// A failed proxy fetch answers 500 and counts as handled, so normal
						// request handling is skipped.
						res.setStatus(500);
						proxied = true;
					}
					if(!proxied) {
						res.setContentType("text/html");
						// Requests that are not multipart, and multipart ones that handleUpload
						// does not handle, fall through to handleRequest.
						if(!SurveyServer.isMultipartRequest(req)||!surveyServer.handleUpload(req, res))
							surveyServer.handleRequest(req, res);
					}
				}					
			}
			catch (Exception e) {
				System.out.println();
				System.out.println(new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]").format(new Date()));
				e.printStackTrace();
				res.setStatus(500);
			}

		re.markDone(true);
		re.setElapsed(new Date().getTime() - starttime);
		rl.storeEntry(re);
	}
	
	public static String getClientAddress(HttpServletRequest req) {
		// The forwarded-for header is preferred over the socket address; an empty string comes
		// back when neither is present.
		String addr=req.getHeader("HTTP_X_FORWARDED_FOR");
		if(addr==null)
			addr=req.getRemoteAddr();
		
		if(addr==null)
			return "";
		
		return addr;
	}
	
	public static String getUserAgent(HttpServletRequest req) {
		String ua=req.getHeader("User-Agent");
		
		if(ua==null)
			return "";
		
		return ua;
	}
	
	/**
	 * returns proxy response
	 * @return true if handled
	 */
	private static boolean proxyRemoteContent(HttpServletRequest req, HttpServletResponse res) throws IOException {
			final String subaction="getremotecontentbyurl";
			
		String action=req.getParameter("action");
		String url=req.getParameter("url");
		
		// Only builds other than servlet builds serve this action, and the action name is matched
		// without regard to case.
		if(!BuildConfig.isServletBuild()&&action!=null&&action.equalsIgnoreCase(subaction)) {
			URL target;
			try {
				target = new URL(url);
			}
			catch(MalformedURLException mue) {
				// A malformed url gets a plain text message and is reported as handled, so no
				// other handling follows.
				res.getWriter().write("invalid url parameter");
				return true;
			}
			URLConnection urlconn=target.openConnection();
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			InputStream is=urlconn.getInputStream();
			// The whole remote body is buffered in memory through reads of up to 1000 bytes and
			// then written in one go; the first pass writes zero bytes because count starts at 0.
			byte[] data=new byte[1000];
			int count=0;
			while(count!=-1) {
				os.write(data,0,count);
				count=is.read(data);
			}
			ServletOutputStream sos=res.getOutputStream();
			sos.write(os.toByteArray());
			sos.close();

			return true;
		}
		else
			return false;
	}
}
