/*
 * Captures a snapshot of the server and JVM at construction time; the fields are never updated
 * afterward, so a fresh instance is needed for current figures.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.lang.management.ManagementFactory;

import quabedex.base.BuildConfig;
import quabedex.html.server.SurveyServer;

/**
 * Angaben zum laufenden Server (Lizenz, Laufzeitumgebung, Speicher, Interviews), als Daten eines ResponseFrame.
 */
public class ServerInfo implements Serializable {
	private static final long serialVersionUID = 7253180469381286734L;

	private boolean licensed;
	private String licensee;
	private boolean clientBuild;
	private String javaVersion;
	private String os;
	private int processors;
	/**
	 * Memory figures are in bytes, as Runtime reports them: free and total refer to the currently
	 * allocated heap, and max is the limit the heap may grow to.
	 */
	private long freeMemory;
	private long totalMemory;
	private long maxMemory;
	private long uptimeSeconds;
	private int runningInterviews;

	public ServerInfo(SurveyServer server) {
		Runtime rt = Runtime.getRuntime();

		this.licensed = server.isLicensed();
		this.licensee = server.getLicensee();
		this.clientBuild = BuildConfig.isClientBuild();
		this.javaVersion = System.getProperty("java.version");
		// The result has the form "name version (arch)", built from the three standard system
		// properties.
		this.os = System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
		this.processors = rt.availableProcessors();
		this.freeMemory = rt.freeMemory();
		this.totalMemory = rt.totalMemory();
		this.maxMemory = rt.maxMemory();
		// The JVM uptime in milliseconds is divided as integers, so 90500 ms becomes 90 seconds.
		this.uptimeSeconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
		// Counts the interviews in the registry at this moment.
		this.runningInterviews = server.getInterviewRegistry().size();
	}
}
