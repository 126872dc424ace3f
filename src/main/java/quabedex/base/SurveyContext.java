/*
 * Declares what a survey offers the rest of the program. This covers its identity (name, path, id,
 * title and computer name), logging and rendering to a PrintWriter under display switches. It also
 * covers text, data and meta resource access, access by settings, the compiled script, saving and
 * the HTML server page.
 */
package quabedex.base;

import java.io.PrintWriter;

import quabedex.base.json.model.SurveySettings;

public interface SurveyContext {

	void log(String logString);

	void render(boolean print, AssertionResult aResult, boolean debug,
			boolean showHeaderFooter, boolean withDivElements,
			boolean withJavaScript, PrintWriter output);

	MessageReporter getLogger();

	String getName();

	String getPath();

	String getId();

	SurveyScriptCompiler getScript();

	RessourceAccess getTextAccess();

	RessourceAccess getDataAccess();

	RessourceAccess getMetaAccess();

	RessourceAccess getAccessFor(SurveySettings surveySettings);

	String getTitle();

	void save();

	quabedex.html.server.SurveyServer getHtmlPage();

	boolean isActive();

	String getDataDir();

	String getComputerName();

	boolean isLogEnabled();

}
