/*
 * Renderer for the end of an interview and factory for its screens. Text is written wrapped in a
 * ResponseFrame, and each created screen is a CheckedScreen. writeValue builds the final
 * JsonScreen from navigation and finish code, an optional auto-forward taken from the finish
 * forward's header, the joined level-4 messages and the study's finished message, then writes it
 * as JSON.
 */
package quabedex.screen.render;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import quabedex.base.AbstractQuestion;
import quabedex.base.AssertionResult;
import quabedex.base.BaseText;
import quabedex.base.ConsoleWriter;
import quabedex.base.ForwardEntity;
import quabedex.base.LineBuffer;
import quabedex.base.Message2;
import quabedex.base.NumericValue;
import quabedex.base.QScreen;
import quabedex.base.QuestionSource;
import quabedex.base.RessourceAccess;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.json.export.JsonScreen;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HtmlSurveyRenderer;
import quabedex.html.qview.SurveyScreen;
import quabedex.html.server.SurveyAdminHandler;

/**
 * Renderer fuer die JSON-Ausgabe der Browserscreens
 */
public final class FinishedScreenRenderer extends HtmlSurveyRenderer
	{
	// ----------------------------------------------------------------------------------------------------------------
	// Konstruktor
	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Konstruktor
	 */
	public FinishedScreenRenderer(ConsoleWriter logger)
		{
		super(logger);
		}
	
	// ----------------------------------------------------------------------------------------------------------------
	// abstract
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public final void writeText(PrintWriter out, SurveyScriptCompiler sv, String text)
		{
		// Plain text is not written directly but wrapped in a ResponseFrame and written by the
		// admin handler.
		SurveyAdminHandler.writeToWriter(out, new ResponseFrame(text));
		}
	
	@Override
	public final QScreen createVariableCommand(AbstractQuestion question, SurveyScriptCompiler compiler)
		{
		return new CheckedScreen(question, compiler);
		}
	
	@Override
	public final QScreen createCommandByName(String name, QuestionSource src, Token[] commandTokens, Map<String, AbstractQuestion> v, SurveyScriptCompiler sss, RessourceAccess access, ScreenType screenType)
		{
		return new CheckedScreen(name, src, commandTokens, v, sss, access, screenType);
		}

	@Override
	public final void writeValue(PrintWriter out, SurveyScriptCompiler sv, AssertionResult ir, NumericValue v)
		{
		final String sid = sv.getSurveyId();
		final RessourceAccess access = sv.getResourceAccess();
		// A SurveyScreen without a question serves only as the source for the JSON navigation.
		final SurveyScreen view = new SurveyScreen(null, sv);
		final JsonScreen json = new JsonScreen(view, false);
		// If navigation or the finish code fails, the stack trace is stored in the JSON instead of
		// thrown, so a response is still written.
		try
			{
			json.populateNavigation(view, true);
			json.setFinishCode(v);

			}
		catch (Exception e1)
			{
			json.setException(e1.getStackTrace());
			}
		
		final ForwardEntity finish = sv.getFinishForward();
		if (finish != null)
			{
			final String header = finish.getHeaderText();
			// An empty header text turns off auto-forward; otherwise the forward index is set and
			// the header is parsed as JSON.
			if (header.length() > 0)
				{
				json.setAutoforward(finish.getIndex());
				json.parseJson(finish.getHeaderText());
				}
			}
		
		String exceptionDisplay = "";
		if (ir != null)
			{
			// Message texts are joined with "<br>": messages "A" and "B" become "A<br>B", and no
			// error is added when there are none.
			final List<Message2> messages = ir.findMessages(4, null);
			for (final Message2 msg : messages)
				{
				if (!exceptionDisplay.isEmpty())
					{
					exceptionDisplay = exceptionDisplay.concat("<br>");
					}
				exceptionDisplay = exceptionDisplay.concat(msg.text);
				}
				
			}
		
		if (!DataUtils.isAnyEmpty(exceptionDisplay))
			{
			json.addErrorMessage(exceptionDisplay);
			}

		// The finished message is looked up for the survey id under "finished.msg"; when none is
		// found, an empty text is used.
		final LineBuffer msg = access.findLogin(sid, "finished.msg");
		final BaseText finishedMessage = sv.addEntry("_finishedmsg", (msg == null) ? "" : msg.toString());
		// The text is registered as entry "_finishedmsg" and loaded before toString, and it is put
		// into the JSON only when the result is not empty.
		finishedMessage.onLoad(sv);

		final String finishedMessageValue = finishedMessage.toString();
		if (!DataUtils.isAnyEmpty(finishedMessageValue))
			{
			json.setMessage(finishedMessageValue);
			}
		out.write(DataUtils.toJson(json));
		}

	}
