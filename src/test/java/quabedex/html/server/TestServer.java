/*
 * Runs the web app in Jetty inside the test JVM on 127.0.0.1. Each instance works on its own temp
 * copies of sample and root, so tests can write files freely. The constructor prepares those
 * files, picks a port, points the servlet's configpath at the copied server.properties through an
 * override descriptor, and then starts Jetty. get and postMultipart build requests and pass them
 * to send, which adds and updates the single cookie the instance holds, so all calls on one
 * instance share one session. close only stops Jetty and leaves the temp folder in place.
 */
package quabedex.html.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web app in-process, as JettyServer does, on a free port, with a copy of the
 * sample settings and survey and of the served root folder in a temp folder; keeps the session cookie between requests.
 */
public final class TestServer implements AutoCloseable {

	public final Path folder;
	public final int port;
	private final Server server;
	/**
	 * The name=value part of the last Set-Cookie received; null until the server sets one.
	 */
	private String cookie;

	/** @param settings extra lines for the copied server.properties (key=value) */
	public TestServer(String... settings) throws Exception {
		folder = Files.createTempDirectory("qserver");
		// Source paths are relative to the working directory, so tests must run from the project
		// root.
		copy(Path.of("sample"), folder.resolve("sample"));
		copy(Path.of("root"), folder.resolve("root"));
		// The leading newline keeps the first extra setting off the file's last line when that
		// line has no line break; with no settings only two newlines are added.
		Files.writeString(folder.resolve("sample/server.properties"), "\n" + String.join("\n", settings) + "\n",
				java.nio.file.StandardOpenOption.APPEND);
		// Jetty applies this on top of WEB-INF/web.xml, adding the configpath init parameter to
		// SurveyServlet.
		Path override = folder.resolve("override-web.xml");
		Files.writeString(override, "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\"><servlet>"
				+ "<servlet-name>SurveyServlet</servlet-name><init-param><param-name>configpath</param-name><param-value>"
				+ folder.resolve("sample/server.properties") + "</param-value></init-param></servlet></web-app>");
		// Binding port 0 lets the OS choose a free port; the socket is closed at once so Jetty can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new Server();
		SocketConnector connector = new SocketConnector();
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext();
		webapp.setDescriptor("WebContent/WEB-INF/web.xml");
		webapp.setOverrideDescriptor(override.toString());
		webapp.setResourceBase(folder.resolve("root").toString());
		webapp.setContextPath("/");
		// Classes are taken from the test classpath first, so the app and the tests share the same
		// loaded classes.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	/** copies a folder tree */
	public static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			// The cast lets for-each walk the stream; Files.walk yields a directory before its
			// contents, so createDirectories runs before any file is copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				// Resolving by string lets the target live on a different file system than the
				// source.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** GET /SurveyServlet with the given name/value pairs */
	public Response get(String... params) throws IOException {
		StringBuilder query = new StringBuilder();
		// Values are URL-encoded but names are not, and a trailing name without a value is
		// dropped.
		for (int i = 0; i + 1 < params.length; i += 2)
			query.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/SurveyServlet?" + query).openConnection();
		return send(con);
	}

	/** POST a multipart form; a part whose value is a File is sent as a file */
	public Response postMultipart(Object... params) throws IOException {
		// nanoTime makes a boundary that is unlikely to occur in the part contents.
		String boundary = "----qtest" + System.nanoTime();
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/SurveyServlet").openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Set here because the header must be in place before the body is written; send sees it
		// and does not add it again.
		if (cookie != null)
			con.setRequestProperty("Cookie", cookie);
		try (var out = con.getOutputStream()) {
			for (int i = 0; i + 1 < params.length; i += 2) {
				out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
				if (params[i + 1] instanceof File) {
					File f = (File) params[i + 1];
					out.write(("Content-Disposition: form-data; name=\"" + params[i] + "\"; filename=\"" + f.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					out.write(Files.readAllBytes(f.toPath()));
				}
				else
					out.write(("Content-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1])
							.getBytes(StandardCharsets.UTF_8));
				// Every part ends with CRLF before the next boundary line.
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// The boundary followed by "--" closes the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		return send(con);
	}

	private Response send(HttpURLConnection con) throws IOException {
		if (cookie != null && con.getRequestProperty("Cookie") == null)
			con.setRequestProperty("Cookie", cookie);
		int status = con.getResponseCode();
		// Only the name=value part is kept, dropping attributes such as Path, so it can be sent
		// back as is.
		String setCookie = con.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.split(";")[0];
		// For 4xx and 5xx the body sits in the error stream, which can be null; that case gives an
		// empty body.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		byte[] body = in == null ? new byte[0] : in.readAllBytes();
		return new Response(status, con.getContentType(), body);
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}

	/**
	 * Keeps the raw bytes for binary answers such as zips, and body as their UTF-8 text.
	 */
	public static final class Response {
		public final int status;
		public final String contentType;
		public final byte[] bytes;
		public final String body;

		Response(int status, String contentType, byte[] bytes) {
			this.status = status;
			this.contentType = contentType;
			this.bytes = bytes;
			this.body = new String(bytes, StandardCharsets.UTF_8);
		}
	}
}
