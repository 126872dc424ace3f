/*
 * Screen that answers requests with JSON. The data render builds a JsonScreen with navigation,
 * marks the screen as rendered and adds assertion messages, and reportAssertion sends errors there
 * or to the template's exit output. Both request methods first check that the request's qname
 * names this screen and that _rpass matches the context's random pass. After that, render reads
 * the request data and moves to the next step, while renderAfter only renders the page again. A
 * wrong name produces an error page, and a wrong pass is logged and the writer is closed.
 */
package quabedex.screen.render;

import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import quabedex.base.AbstractQuestion;
import quabedex.base.AssertionResult;
import quabedex.base.DataEntityMap;
import quabedex.base.Message2;
import quabedex.base.MessageReporter;
import quabedex.base.NumericValue;
import quabedex.base.QScreen;
import quabedex.base.QuestionSource;
import quabedex.base.RequestParams;
import quabedex.base.RessourceAccess;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.JsonScreen;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QViewSettings;
import quabedex.html.qview.TableContainerView;

/**
 * Implementierung fuer ein Screen an diesem Objekt
 */
public final class CheckedScreen extends QScreen
	{
	/**
	 * Logger taken from the compiler and used for failed pass checks and for errors while closing
	 * the writer.
	 */
	private MessageReporter exceptionLogger;

	// ----------------------------------------------------------------------------------------------------------------
	// Konstruktor
	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Konstruktor aus einer Variablen
	 */
	public CheckedScreen(AbstractQuestion v, SurveyScriptCompiler sv)
		{
		super(v, sv);
		this.exceptionLogger = sv.getLogger();
		}
	
	/**
	 * Normale Objekterzeugung
	 */
	public CheckedScreen(String _name, QuestionSource v, Token[] commandTokens, Map<String, AbstractQuestion> h, SurveyScriptCompiler c, RessourceAccess access, final ScreenType screenType)
		{
		super(_name, v, commandTokens, h, c, screenType);
		this.exceptionLogger = c.getLogger();
		}
	
	// ----------------------------------------------------------------------------------------------------------------
	// Render
	// ----------------------------------------------------------------------------------------------------------------
	@Override
	public final void reportAssertion(AssertionResult ir, PrintWriter out)
		{
		// The exitRequested flag chooses between an error page for this screen and the template's
		// exit output.
		if (!ir.exitRequested)
			{
			this.render(out, ir, SCREENRENDERREASON.error, null);
			}
		else
			{
			template.renderExit(out, ir);
			}
		}
	
	@Override
	public final void render(PrintWriter out, AssertionResult ir, SCREENRENDERREASON render, NumericValue survey)
		{
		super.render(out, ir, render, survey);

		// So unschoen!
		final QViewSettings qvs = (QViewSettings) this.screenType;
		// The per-element setting picks the message level passed to findMessages: 2 when
		// individual errors are shown, otherwise 4. The cast requires screenType to be a
		// QViewSettings.
		final boolean displayMessages = qvs.isShowIndividualErrors(this.elementIndex);

		/* Seitenansicht */
		final JsonScreen view = new JsonScreen(this, false);		
		view.populateNavigation(this, false);
		
		setRendered(true);

		if (ir != null)
			{
			// Messages are filtered by level and by this screen's name; with no assertion result
			// none are added.
			final List<Message2> liste = ir.findMessages(displayMessages ? 2 : 4, name);
			for (final Message2 msg: liste)
				{
				view.addErrorMessage(msg.text);
				}
			}

		out.write(DataUtils.toJson(view));
		}
	
	// ----------------------------------------------------------------------------------------------------------------
	// Private
	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * Prueft, ob der Request fuer diesen Screen bestimmt ist;
	 * sonst wird eine Fehlermeldung ausgegeben
	 */
	private boolean verifyQname(String qname, PrintWriter out)
		{
		// The names must match exactly, so a request without a qname, where firstValue gives null,
		// also fails.
		final boolean result = name.equals(qname);
		if (!result)
			{
			final AssertionResult ir = new AssertionResult();
			ir.active = false;
			ir.exitRequested = false;
			// The browser message is added at level 1, and reportAssertion renders it as an error
			// page because exitRequested is false.
			ir.messages.add(new Message2(getContext().getBrowserMessage().getFormatted(false, true), 1, name));
			/* Ausgabe */			
			reportAssertion(ir, out);
			}
		return result;
		}
	
	@Override
	public final void onLoad()
		{
		// Passes this screen's lastCount to the table container as the progress position.
		TableContainerView.setProgressPosition(lastCount);
		}
	
	@Override
	public final void render(final PrintWriter out, final DataEntityMap dataSource, final DatabaseAccess access, final RequestParams http)
		{
		super.render(out, dataSource, access, http);

		/* on-load Daten laden */
		onLoad();

		/*
		 * Der Befehl war nicht fuer mich???
		 */
		if (verifyQname(dataSource.firstValue("qname"), out))
			{
			// The _rpass value from the request is compared with the context's random pass below;
			// a missing value never matches.
			final String code = dataSource.firstValue("_rpass");

			/*
			 * Nur wenn der Random-Pass dem Code im Request
			 * entspricht, wird der Request akzeptiert
			 */
			if (context.getRandomPass().equals(code))
				{
				/* Einlesen aller Daten */
				applyJsonData(dataSource);
				// Request data is applied before this call, so the next step works with the
				// answers just submitted.
				renderNextStep(out, this.exceptionLogger, access, http);
				}
			else
				{
				// On a failed pass nothing is rendered: the failure is logged and the writer is
				// closed, and any error from close is logged instead of thrown.
				this.exceptionLogger.printObject("\n"+"-- random pass check failed --");
				try
					{
					out.close();
					}
				catch (Exception e)
					{
					this.exceptionLogger.printException(e);
					}
				}
			}
		}
	
	@Override
	public final void renderAfter(PrintWriter out, DataEntityMap dataSource, DatabaseAccess access, RequestParams http)
		{
		if (verifyQname(dataSource.firstValue("qname"), out))
			{
			final String code = dataSource.firstValue("_rpass");

			/*
			 * Nur wenn der Random-Pass dem Code im Request
			 * entspricht, wird der Request akzeptiert
			 */
			if (context.getRandomPass().equals(code))
				{

				// Called with no assertion result, so the page is rendered again without error
				// messages and with the reason "other".
				render(out, null, SCREENRENDERREASON.other, null);
				}
			else
				{
				this.exceptionLogger.printObject("\n"+"-- random check failed --");
				try
					{
					out.close();
					}
				catch (Exception e)
					{
					this.exceptionLogger.printException(e);
					}
				}
			}
		}
	}
