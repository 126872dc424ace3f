/*
 * Dispatches CATI administration requests, chosen by the "action" parameter, to JSON-producing
 * handlers for quotas, screens, survey lists, finish codes, running interviews, project
 * connections, case deletion and post-editing of single screens. handleRequest first turns the
 * action into a WEBCATI_ACTION, then parses the body into an action-specific RequestFrame, then
 * checks for an admin login, and only then switches to the handler. Screen-related actions go
 * through fetchInterviewResult, which locks the survey/case session, reuses a registered interview
 * or loads it from its datafile, and unlocks again. The SurveyServer and its file RessourceAccess,
 * both set once in the constructor, are the state all handlers share.
 */
package de.jalvivan.q.webcati;

import de.jalvivan.q.webcati.enums.WEBCATI_ACTION;
import de.jalvivan.q.webcati.model.Interview;
import de.jalvivan.q.webcati.model.Quota;
import de.jalvivan.q.webcati.model.Screen;
import de.jalvivan.q.webcati.model.Survey;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.map.LinkedMap;

import quabedex.base.AssertionResult;
import quabedex.base.BuildConfig;
import quabedex.base.DataEntityMap;
import quabedex.base.LoginID;
import quabedex.base.QScreen;
import quabedex.base.QuotaEntity;
import quabedex.base.RequestParams;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Sorting;
import quabedex.base.SurveyInfo;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.DeleteCasesPage;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.http.RequestFrame;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.SurveyAdminHandler;
import quabedex.html.server.SurveyServer;

/**
 * CATI administration interface.
 * 
 */
public final class WebCatiRequestHandler {

   /**
    * Supplies the interview registry, session locking, case creation and address label lists; set
    * only by the constructor.
    */
   private SurveyServer       server;

   /**
    * Taken from server.getFileRessources() in the constructor; used for quotas, survey settings,
    * reporting config, datafiles and logging.
    */
   private RessourceAccess    resourceAccess;

   /**
    * Parses the request body as JSON into the frame subclass the action needs. Returns null for
    * actions without a case here, for an empty body that yields null, and whenever parsing throws,
    * since the outer catch only prints the trace. handleRequest treats null as a bad request, so
    * only actions listed here can reach their handlers.
    */
   private static RequestFrame parseRequestFrame( HttpServletRequest request, WEBCATI_ACTION action )
      {
         RequestFrame requestFrame = null;
      
         try
            {
            // getcurrentinterviews, getsurveylist and getfinishcodes need no extra fields and
            // share the base RequestFrame.
            switch( action )
               {
                  case changequota :
                     requestFrame = (RequestFrame) DataUtils.fromJson( request.getReader(), ChangeQuotaRequestFrame.class );
                     break;
                  case connectprojects :
                     requestFrame = (RequestFrame) DataUtils.fromJson( request.getReader(), ConnectProjectsRequestFrame.class );
                     break;
                  case deletecasesbyrespid :
                     requestFrame = (RequestFrame) DataUtils.fromJson( request.getReader(), DeleteCasesByRespidRequestFrame.class );
                     break;
                  case discardaddresslabels :
                     requestFrame = (RequestFrame) DataUtils.fromJson( request.getReader(), DiscardAddressLabelsRequestFrame.class );
                     break;
                  case getcurrentinterviews :
                  case getsurveylist :
                     requestFrame = DataUtils.fromJson( request.getReader(), RequestFrame.class );
                     break;
                  case getquota :
                     requestFrame = (RequestFrame) DataUtils.fromJson( request.getReader(), GetQuotaRequestFrame.class );
                     break;
                  case getscreen :
                     requestFrame = (RequestFrame) DataUtils.fromJson( request.getReader(), GetScreenRequestFrame.class );
                     // The parameter fallback runs only when fromJson returns null; if it throws,
                     // the outer catch is reached and null is returned instead.
                     if( requestFrame == null )
                        {
                           // Fall back to plain request parameters
                           String survey = request.getParameter( "survey" );
                           String caseId = request.getParameter( "caseid" );
                           String screen = request.getParameter( "screen" );
                           // All three parameters are required; if any is empty the still-null
                           // frame is returned and the caller answers with a bad-request error.
                           if( DataUtils.isAnyEmpty( new String[] {survey} ) || DataUtils.isAnyEmpty( new String[] {caseId} ) || DataUtils.isAnyEmpty( new String[] {screen} ) )
                              return requestFrame;
                           requestFrame = new GetScreenRequestFrame( survey );
                           ( (GetScreenRequestFrame) requestFrame ).setScreen( screen );
                           ( (GetScreenRequestFrame) requestFrame ).setCaseid( caseId );
                        }
                     break;
                  case getscreenlist :
                     requestFrame = (RequestFrame) DataUtils.fromJson( request.getReader(), GetScreenlistRequestFrame.class );
                     break;
                  case getfinishcodes :
                     requestFrame = DataUtils.fromJson( request.getReader(), RequestFrame.class );
                     break;
                  case postedit :
                     // postedit reads its real inputs from request parameters in handleRequest, so
                     // a body that is missing or fails to parse is swallowed here instead of
                     // rejecting the request.
                     try
                        {
                           requestFrame = DataUtils.fromJson( request.getReader(), RequestFrame.class );
                        }
                     catch( Exception ignored )
                        {
                        }
                     // Guarantees postedit never yields null, so it always gets past the parse
                     // check in handleRequest.
                     if( requestFrame == null )
                        requestFrame = new RequestFrame();
                     break;
                  default :
                     break;
               }
            }
         catch( Exception e )
            {
               e.printStackTrace();
            }
         return requestFrame;
      }

   /**
    * Runs the checks in a fixed order: action name, body parse, admin login, then the per-action
    * handler. Each failing check writes an error ResponseFrame and returns, so exactly one
    * response is written per request.
    */
   public final void handleRequest( HttpServletRequest request, HttpServletResponse response, LoginID loginId )
      {
         String actionName = request.getParameter( "action" );
         WEBCATI_ACTION action;
         try
            {
               // A missing action makes toLowerCase throw and an unknown name makes valueOf throw;
               // both end in the bad-request response below. Lower-casing lets "GetQuota" match
               // getquota.
               action = WEBCATI_ACTION.valueOf( actionName.toLowerCase() );
            }
         catch( Exception e )
            {
               SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
               return;
            }
         RequestFrame requestFrame;
         if( ( requestFrame = parseRequestFrame( request, action ) ) == null )
            {
               SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
               return;
            }
         // Only logins reporting isAdmin may use any action; the body has already been parsed by
         // this point.
         if( ( loginId == null ) || ( !loginId.isAdmin() ) )
            {
               SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_LOGIN_INCORRECT" ) ) );
               return;
            }
         switch( action )
            {
          
               case getscreen :
                  {
                     GetScreenRequestFrame screenRequestFrame = (GetScreenRequestFrame) requestFrame;
                  
                     // When no interview could be obtained, page is null and the first collected
                     // message is sent back instead of a screen.
                     CatiPageState pageState = fetchInterviewResult( request, screenRequestFrame.getSurvey(), screenRequestFrame.getCaseid() );
                 
                     if( pageState.page != null )
                        {
                           // The screen is rendered with no assertion result, i.e. without
                           // validation messages.
                           QScreen screen = pageState.page.getScript().getScreen( screenRequestFrame.getScreen() );
                           writePostEditScreen( response, screen, null );
                        }
                     else
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( pageState.entries.get( 0 ) ) );
                        }
                     break;
                  }
               case getscreenlist :
                  writeScreenList( request, response, (GetScreenlistRequestFrame) requestFrame );
                  break;
             
               case getfinishcodes :
                  writeReportingConfig( response, requestFrame );
                  break;
               case getsurveylist :
                  writeSurveyList( response );
                  break;
               case postedit :
                  {
                     // Form values are read straight from the request parameters, independent of
                     // the parsed frame.
                     RequestParams requestValues = new RequestParams( request );
                                    
                     DataEntityMap data = new DataEntityMap( requestValues );

                     String lfd = request.getParameter( "lfd" );
                     String surveyName = request.getParameter( "survey" );
                     // qname comes from the posted form data, while lfd (the case id) and survey
                     // are read as raw parameters.
                     String qname = data.firstValue( "qname" );
                                    
                     if( DataUtils.isAnyEmpty( new String[] {lfd} ) || DataUtils.isAnyEmpty( new String[] {surveyName} ) || DataUtils.isAnyEmpty( new String[] {qname} ) )
                        { 
                           writeJsonResponse( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
                           return;
                        }
                 
                     // The case id passed to fetchInterviewResult is the lfd parameter.
                     CatiPageState pageState = fetchInterviewResult( request, surveyName, lfd );
                 
                     if( pageState.page != null )
                        {
                           SurveyScriptCompiler script = pageState.page.getScript();
                           QScreen screen = script.getScreen( qname );
                           AssertionResult assertionResult;
                  
                           if( screen != null )
                              {
                                 // The visit is registered before the posted data is applied and
                                 // checked.
                                 screen.registerVisit();
                                 // Result is not used here.
                                 BuildConfig.isPreviewMode();
                                 // Applies the posted form values to the screen's elements so the
                                 // following assertion check sees the edited answers.
                                 screen.getRootElement().applyInputData( data, script, true );
                                 assertionResult = screen.getBlock().checkAssertions();
                                 // Cleared so that either branch below treats the result as a
                                 // plain check outcome with no request to end the interview.
                                 assertionResult.exitRequested = false;
                                                                                        
                                 // When the result is not active the screen is rendered again with
                                 // the assertion result; otherwise only a success frame is sent.
                                 if( !assertionResult.active )
                                    {
                                       writePostEditScreen( response, screen, assertionResult );
                                       return;
                                    }
                                 else
                                    {
                                       // Both branches return at once, so the break after this
                                       // block is reached only on the error paths.
                                       writeJsonResponse( response, new ResponseFrame( true ) );
                                       return;
                                    }
                              }
                           else
                              {
                                 // A qname that names no screen in the script counts as a bad
                                 // request.
                                 writeJsonResponse( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
                              }
                        }
                     else
                        {
                           // These postedit responses go through writeJsonResponse, so an HTML
                           // build wraps them in a script page.
                           writeJsonResponse( response, new ResponseFrame( pageState.entries.get( 0 ) ) );
                        }
               
                     break;
                  }
               case changequota :
                  {
                     // Applies the posted quota changes to the survey's stored quotas: current is
                     // changed by a delta, target and desc are replaced.
                     ChangeQuotaRequestFrame changeQuotaRequestFrame = (ChangeQuotaRequestFrame) requestFrame;
                     String survey = changeQuotaRequestFrame.getSurvey();
                     if( DataUtils.isAnyEmpty( new String[] {survey} ) )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
                           return;
                        }
                     // Keyed by quota name, so a quota changed in several fields is reported and
                     // saved once.
                     Map<String, QuotaEntity> changedQuotas = new HashMap<String, QuotaEntity>();
                     // Only quotas that already exist in the survey can be changed; posted entries
                     // with unknown names are ignored.
                     LinkedList quotaList = this.resourceAccess.listAllQuotas( survey );
                     int failed = 0;
                     String errorMessage = null;
                     Iterator iterator = quotaList.iterator();
                     while( iterator.hasNext() )
                        {
                           QuotaEntity entity = (QuotaEntity) iterator.next();
                           int index;
                           // The posted entry is found with indexOf, comparing the stored quota
                           // against a Quota built from the stored entity's name alone.
                           if( ( index = changeQuotaRequestFrame.getData().indexOf( new Quota( entity.getName() ) ) ) >= 0 )
                              {
                                 Quota quota = changeQuotaRequestFrame.getData().get( index );
                                 String desc;
                                 Integer value;
                                 // current is a delta, not a new value: with current 5, a posted 3
                                 // gives 8 and a posted -7 gives -2, which fails the range check
                                 // below. Null or 0 leaves it unchanged.
                                 if( ( ( value = quota.getCurrent() ) != null ) && ( value.intValue() != 0 ) )
                                    {
                                       entity.current += value.intValue();
                                       if( entity.current < 0 )
                                          {
                                             // The entity stays changed in memory, but the loop
                                             // stops after this entity and the save below is
                                             // skipped.
                                             failed = 1;
                                             errorMessage = String.format( "%s [%s -> current]", Ressources.resourceMap.getText( "ERR_RANGE_LOWER_0" ), entity.getName() );
                                          }
                                       changedQuotas.put( entity.name, entity );
                                    }
                                 // target is an absolute value and counts as a change only when it
                                 // differs from the stored one.
                                 if( ( ( value = quota.getTarget() ) != null ) && ( value.intValue() != entity.target ) )
                                    {
                                       // A negative target is reported only if current did not
                                       // already fail, so the first error message is kept.
                                       if( ( failed == 0 ) && ( value.intValue() < 0 ) )
                                          {
                                             failed = 1;
                                             errorMessage = String.format( "%s [%s -> target]", Ressources.resourceMap.getText( "ERR_RANGE_LOWER_0" ), entity.getName() );
                                          }
                                       entity.target = value.intValue();
                                       changedQuotas.put( entity.name, entity );
                                    }
                                 // A non-null desc replaces the stored one when they differ or
                                 // nothing is stored yet.
                                 if( ( ( desc = quota.getDesc() ) != null ) && ( ( entity.desc == null ) || ( !entity.desc.equals( desc ) ) ) )
                                    {
                                       entity.desc = desc;
                                       changedQuotas.put( entity.name, entity );
                                    }
                              }
                           // Stops at the first entity that failed; quotas after it are not
                           // touched.
                           if( failed != 0 )
                              break;
                        }
                     if( failed != 0 )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( errorMessage ) );
                           return;
                        }
                     // The changes are stored through addLoginQuotas under this login only when
                     // something changed and nothing failed.
                     if( !changedQuotas.isEmpty() )
                        this.resourceAccess.addLoginQuotas( loginId, survey, changedQuotas );
                     // Replies with the changed quotas, an empty collection when nothing differed.
                     SurveyAdminHandler.writeJson( response, new ResponseFrame( changedQuotas.values() ) );
                     break;
                  }

               case connectprojects :
                  {
                     // Binds the survey to a CATI project by storing CatiSettings built from the
                     // request in the survey's settings.
                     ConnectProjectsRequestFrame connectProjectsRequestFrame = (ConnectProjectsRequestFrame) requestFrame;
                     Long customerGop = connectProjectsRequestFrame.getCustomerGop();
                     String customerId = connectProjectsRequestFrame.getCustomerId();
                     Boolean isPapi = connectProjectsRequestFrame.getIsPapi();
                     String qServ = connectProjectsRequestFrame.getQServ();
                     Long studyGop = connectProjectsRequestFrame.getStudyGop();
                     String studyId = connectProjectsRequestFrame.getStudyId();
                     String survey = connectProjectsRequestFrame.getSurvey();
                     String url = connectProjectsRequestFrame.getUrl();
                  
                     // All fields but overwrite are required
                     if( DataUtils.isAnyEmpty( new String[] {survey, customerId, qServ, studyId, url} ) || ( studyGop == null ) || ( customerGop == null ) || ( isPapi == null ) )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
                           return;
                        }
                     // Survey existence is checked before its settings are loaded, so the two
                     // cases give distinct error messages.
                     if( !this.resourceAccess.existsSurvey( survey ) )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( String.format( "%s [%s]", Ressources.resourceMap.getText( "ERR_SURVEY_UNKNOWN" ), survey ) ) );
                           return;
                        }
                     SurveySettings surveySettings;
                     if( ( surveySettings = this.resourceAccess.loadSurveySettings( survey ) ) == null )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( String.format( "%s [%s]", Ressources.resourceMap.getText( "ERR_READ_FILE" ), "config.json" ) ) );
                           return;
                        }
                     // Existing CATI settings are replaced only when overwrite is set; otherwise
                     // the request fails with ERR_ASSIGNED naming the survey.
                     if( ( !connectProjectsRequestFrame.getOverwrite() ) && ( surveySettings.getCatiSettings() != null ) )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( String.format( "%s [%s]", Ressources.resourceMap.getText( "ERR_ASSIGNED" ), survey ) ) );
                           return;
                        }
                     // Every CatiSettings field is filled from the request; the survey's earlier
                     // CATI settings are not merged in.
                     CatiSettings catiSettings = new CatiSettings();

                     catiSettings.setCustomerGop( customerGop );
                     catiSettings.setCustomerId( customerId );
                     catiSettings.setIsPapi( isPapi );
                     catiSettings.setQServ( qServ );
                     catiSettings.setStudyGop( studyGop );
                     catiSettings.setStudyId( studyId );
                     catiSettings.setUrl( url );
                     if( !this.resourceAccess.saveCatiSettings( survey, catiSettings ) )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_UNKNOWN" ) ) );
                           return;
                        }
                     SurveyAdminHandler.writeJson( response, new ResponseFrame( true ) );
                     break;
                  }
               case deletecasesbyrespid :
                  {
                     DeleteCasesByRespidRequestFrame deleteCasesRequestFrame = (DeleteCasesByRespidRequestFrame) requestFrame;
                     if( deleteCasesRequestFrame == null )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
                           return;
                        }
                     // prepareDeleteCases works out the deletion for the given respids under this
                     // login; on success the whole page object is returned, otherwise only its
                     // message.
                     DeleteCasesPage deleteCasesPage = this.resourceAccess.prepareDeleteCases( loginId, deleteCasesRequestFrame.getSurvey(), deleteCasesRequestFrame.getRespids() );
                     ResponseFrame responseFrame;
                     if( deleteCasesPage.getSuccess() )
                        responseFrame = new ResponseFrame( deleteCasesPage );
                     else
                        responseFrame = new ResponseFrame( deleteCasesPage.getMsg() );
                     SurveyAdminHandler.writeJson( response, responseFrame );
                     break;
                  }
               case discardaddresslabels :
                  {
                     // Drops the address label list held by the server for one study, identified
                     // by its study number.
                     DiscardAddressLabelsRequestFrame discardRequestFrame = (DiscardAddressLabelsRequestFrame) requestFrame;
                     Long studyGop;
                     if( ( studyGop = discardRequestFrame.getStudyGop() ) == null )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
                           return;
                        }
                     AddressLabels labels = this.server.getAddressLabellists().removeLabels( studyGop );
                     ResponseFrame responseFrame = new ResponseFrame( true );
                     // removeLabels returns null when no labels were held for the study, which
                     // gives "no"; otherwise "1".
                     responseFrame.setData( String.format( "Addresslabels from %s study discarded", labels == null ? "no" : "1" ) );
                     SurveyAdminHandler.writeJson( response, responseFrame );
                     break;
                  }
               case getcurrentinterviews :
                  // Lists every interview currently held by the server's interview registry.
                  writeCurrentInterviews( response );
                  break;
              
               case getquota :
                  writeQuotas( response, (GetQuotaRequestFrame) requestFrame );
                  break;

               default :
                  SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
                  break;
            }
      }

   /**
    * Builds and writes quota information frame.
    */
   private void writeQuotas( HttpServletResponse response, GetQuotaRequestFrame requestFrame )
      {
         String survey = requestFrame.getSurvey();
         String query = requestFrame.getQuery();
         String state = requestFrame.getState();
         Integer limit = requestFrame.getLimit();
         Integer page = requestFrame.getPage();
         Sorting[] sortings = requestFrame.getSort();
         // state "open" keeps only quotas under target and "closed" only those at or above it; any
         // other value, or none, applies no state filter.
         boolean onlyOpen = false;
         boolean onlyClosed = false;
         if( state != null )
            {
               onlyOpen = state.equals( "open" );
               onlyClosed = state.equals( "closed" );
            }
         // page is 1-based and limit is the page size; both must be present and positive.
         if( ( DataUtils.isAnyEmpty( new String[] {survey} ) ) || ( page == null ) || ( limit == null ) || ( page.intValue() <= 0 ) || ( limit.intValue() <= 0 ) )
            {
               SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
               return;
            }
         LinkedList<QuotaEntity> allQuotas = this.resourceAccess.listAllQuotas( survey );
         List<QuotaEntity> quotas = new LinkedList<QuotaEntity>();
         Iterator<QuotaEntity> iterator = allQuotas.iterator();
         while( iterator.hasNext() )
            {
               QuotaEntity entity = iterator.next();
               int include = 1;
               if( onlyOpen && ( !entity.isUnderTarget() ) )
                  include = 0;
               if( onlyClosed && ( entity.isUnderTarget() ) )
                  include = 0;
               // The query matches case-insensitively against name and desc joined with no
               // separator, so for name "AB" and desc "CD" the query "bc" matches.
               if( query != null )
                  {
                     String text = entity.name;
                     if( entity.desc != null )
                        text = text.concat( entity.desc );
                     if( !text.toLowerCase().contains( query.toLowerCase() ) )
                        include = 0;
                  }
               if( include != 0 )
                  quotas.add( entity );
            }
         if( ( sortings != null ) && ( sortings.length > 0 ) )
            {
               for( int n = 0; n < sortings.length; n++ )
                  {
                     Sorting sorting = sortings[n];
                     // Every sorting needs both a direction and a property; one incomplete entry
                     // rejects the whole request before anything is sorted.
                     if( ( sorting.getDirection() == null ) || ( sorting.getProperty() == null ) )
                        {
                           SurveyAdminHandler.writeJson( response, new ResponseFrame( Ressources.resourceMap.getText( "ERR_BAD_REQUEST" ) ) );
                           return;
                        }
                  }
               // The comparator applies the sortings in array order and moves to the next one only
               // when the earlier ones compare equal.
               Collections.sort( quotas, new QuotaEntityComparator( this, sortings ) );
            }
         // total is the count after filtering but before paging, so the client can work out how
         // many pages exist.
         int total = quotas.size();
         if( limit.intValue() > 0 )
            {
               // With limit 2: page 1 gives 0..2 and page 3 gives 4..6, trimmed to 4..5 for 5
               // quotas, so one item is returned. Page 4 gives from 6 beyond to 5, so the list is
               // emptied.
               int from = ( page.intValue() - 1 ) * limit.intValue();
               int to = page.intValue() * limit.intValue();
               if( to > quotas.size() )
                  to = quotas.size();
               if( from > to )
                  quotas.clear();
               else
                  quotas = quotas.subList( from, to );
            }
         ResponseFrame responseFrame = new ResponseFrame( quotas );
         responseFrame.setTotal( Integer.valueOf( total ) );
         SurveyAdminHandler.writeJson( response, responseFrame );
   }

   /**
    * Lists surveys with title, active flag and CATI settings.
    */
   private void writeSurveyList( HttpServletResponse response )
      {
         List<Survey> surveys = new LinkedList<Survey>();
         LoginID login;
         ( login = new LoginID() ).setRole( USERROLE.full );
    
         for( String surveyName : this.resourceAccess.loadLogin( login ).toList() )
            {
               Survey survey = new Survey( surveyName );
               SurveySettings surveySettings;
          
               // Surveys whose settings cannot be loaded are left out of the list entirely.
               if( ( surveySettings = this.resourceAccess.loadSurveySettings( surveyName ) ) != null )
                  {
                     String title = surveySettings.getTitle();
                     // The title is set only when non-empty; otherwise the Survey keeps whatever
                     // its constructor gives it.
                     if( !DataUtils.isAnyEmpty( new String[] {title} ) )
                        survey.setTitle( title );
                     survey.setActive( surveySettings.isActive() );
                     survey.setCatiStudy( surveySettings.getCatiSettings() );
                     surveys.add( survey );
                  }
            }
         SurveyAdminHandler.writeJson( response, new ResponseFrame( surveys ) );
      }

   
   /**
    * Renders the given screen for post-edit.
    */
   private static void writePostEditScreen( HttpServletResponse response, QScreen screen, AssertionResult assertionResult )
      {
         try
            {
               screen.finishRootElement();
               screen.render( response.getWriter(), assertionResult, SCREENRENDERREASON.postedit, null );
            }
         catch( Exception e )
            {
               SurveyAdminHandler.writeJson( response, new ResponseFrame( "Unexpected exception." ) );
            }
   } 
      
   /**
    * Builds and writes screen selection options frame.
    */
   private void writeScreenList( HttpServletRequest request, HttpServletResponse response, GetScreenlistRequestFrame requestFrame )
      {
         // Lists the screens of the case's script, optionally filtered to visited and/or
         // error-tagged screens.
         CatiPageState pageState = fetchInterviewResult( request, requestFrame.getSurvey(), requestFrame.getCaseid() );
           
         if( pageState.page != null )
            {
               List<Screen> screens = new LinkedList<Screen>();
               SurveyScriptCompiler script = pageState.page.getScript();
               // Screens are listed in the iteration order of the script's screen map values.
               Iterator iterator = script.getScreenMap().values().iterator();
               while( iterator.hasNext() )
                  {
                     QScreen screen = (QScreen) iterator.next();
                     int include = 1;
                     // With visited set only rendered screens stay; with tagged set only screens
                     // with errors stay; with both, a screen must meet both.
                     if( ( requestFrame.getVisited() ) && ( screen.isRendered() == false ) )
                        include = 0;
                     if( ( requestFrame.getTagged() ) && ( screen.hasErrors() == false ) )
                        include = 0;
                     if( include != 0 )
                        screens.add( new Screen( screen.getName(), screen.getQuestionText() ) );
                  }
               SurveyAdminHandler.writeJson( response, new ResponseFrame( screens ) );
            }
          else
            {
               SurveyAdminHandler.writeJson( response, new ResponseFrame( pageState.entries.get( 0 ) ) );
            }
      }

   /**
    * Writes the survey's finish codes from its reporting config, with ranges expanded.
    */
   private void writeReportingConfig( HttpServletResponse response, RequestFrame requestFrame )
      {
         ReportingConfig reportingConfig;
         if( ( reportingConfig = this.resourceAccess.loadReportingConfig( requestFrame.getSurvey() ) ) == null )
            {
               SurveyAdminHandler.writeJson( response, new ResponseFrame( String.format( "%s [%s]", Ressources.resourceMap.getText( "ERR_READ_FILE" ), "reporting.json" ) ) );
               return;
            }
         // LinkedMap keeps keys in the order they are read from the config's finished map.
         LinkedMap finishCodes = new LinkedMap();
         Iterator iterator = reportingConfig.getFinished().keySet().iterator();
         String ranges;
         while( iterator.hasNext() )
            {
               String key = (String) iterator.next();
               if( !DataUtils.isAnyEmpty( new String[] { ranges = reportingConfig.getFinished().get( key ) } ) )
                  {
                     // expandRanges turns the range text into the expanded codes sent for this
                     // key.
                     Object expanded = ReportingConfig.expandRanges( ranges );
                     finishCodes.put( key, expanded );
                  }
            }
         SurveyAdminHandler.writeJson( response, new ResponseFrame( finishCodes ) );
      }

   /**
    * Each registered QuestionnaireView is turned into an Interview summary; the registry items are
    * cast without checks.
    */
   private void writeCurrentInterviews( HttpServletResponse response )
      {
         List<Interview> interviews = new LinkedList<Interview>();
         Iterator iterator = this.server.getInterviewRegistry().getInterviews().iterator();
         while( iterator.hasNext() )
            {
               QuestionnaireView questionnaireView = (QuestionnaireView) iterator.next();
               
               interviews.add( new Interview( questionnaireView ) );
            }
         SurveyAdminHandler.writeJson( response, new ResponseFrame( interviews ) );
      }

   /**
    * Used only by the postedit branch. In an HTML build the frame is embedded as a page whose
    * script assigns it to webcatiresponse, otherwise it is written as plain JSON.
    */
   private static void writeJsonResponse( HttpServletResponse response, ResponseFrame responseFrame )
   {

   if( BuildConfig.isHtmlBuild() )
      {
          StringBuilder html;
          ( html = new StringBuilder() ).append( "<!DOCTYPE html>" );
          html.append( "<html>" );
          html.append( "  <body>" );
          html.append( "    <script type='text/javascript'>" );
          // Escape "</" so the JSON cannot close the script element
          html.append( new StringBuilder( "      webcatiresponse = " ).append( DataUtils.toJson( responseFrame ).replace( "</", "<\\/" ) ).append( ";" ).toString() );
          html.append( "    </script>" );
          html.append( "  </body>" );
          html.append( "</html>" );
          SurveyAdminHandler.writeText( response, html.toString() );
      }
      else
      {
         SurveyAdminHandler.writeJson( response, responseFrame );
      }
   }
     
   /**
    * Gets or loads a specified interview.
    */
   private CatiPageState fetchInterviewResult( HttpServletRequest request, String survey, String caseId )
      {
         CatiPageState pageState = null;
         try
            {
               this.server.lockSession( survey, caseId );
               String sessionId = request.getSession().getId();
               ( pageState = new CatiPageState() ).page = this.server.getInterviewRegistry().findInterview( survey, caseId, sessionId );
               if( pageState.page != null )
               {
                  // A reused interview has its trace and duration variables reset before it is
                  // edited.
                  pageState.page.resetTrace();
                  pageState.page.getScript().resetDurationVar();
                  pageState.page.getScript().resetPostProcDurationVar();
               }
               else
               {
                  // loadInterview adds its own error messages to entries whenever it returns null.
                  pageState.page = loadInterview( request, survey, caseId, pageState.entries );
               }
            }
         catch( Exception e )
            {
               // The exception is logged under the survey, and the message is also put into
               // entries so the caller can send it back.
               String msg = "Unexpected exception occured during WebCatiRequestHandler.fetchPostEditInterview(). See application server console logs for details.";
               pageState.entries.add( msg );
               this.resourceAccess.logDetail( LOGLEVEL.ERROR, survey, msg );
               System.out.println( Ressources.COMPACT_TIMESTAMP_FORMAT.format( new Date() ) );
               e.printStackTrace();
            }
         finally
            {
               this.server.unlockSession( survey, caseId );
            }
         return pageState;
      }

   /**
    * Tries to load the selected interview.
    */
   private QuestionnaireView loadInterview( HttpServletRequest request, String survey, String caseId, List<String> errors )
      {
         String sessionId = request.getSession().getId();
         RequestParams requestParams = new RequestParams( request );
         // The current request's parameters are passed to restoreState as the data map.
         DataEntityMap data = new DataEntityMap( requestParams );
         SurveyInfo surveyInfo;
         // A null SurveyInfo means the survey has no datafile for this case id.
         if( ( surveyInfo = this.resourceAccess.getDataFile( survey, caseId ) ) == null )
            {
               errors.add( "Case doesn't exist." );
               return null;
            }
         String respid = surveyInfo.getRespId();
         // Retry opening the datafile with the first flag cleared if the first attempt fails
         if( this.resourceAccess.openDataFile( survey, respid, caseId, true, false ) == null )
            this.resourceAccess.openDataFile( survey, respid, caseId, false, false );
         // The stored defines text is tokenized and each token's text becomes one define passed to
         // createCase.
         Token[] tokens = Token.tokenize( surveyInfo.getDefines() );
         String[] defines = new String[tokens.length];
         QuestionnaireView questionnaireView;
         for( int i = 0; i < tokens.length; i++ )
            defines[i] = tokens[i].getText();
         questionnaireView = this.server.createCase( request, survey, surveyInfo.getRespId(), caseId, sessionId, defines, surveyInfo.getWhitelist(), false, true );
         try
            {
              // Restores the saved answers into the new view; a failure here gives the "Couldn't
              // load" message and the view is not returned.
              questionnaireView.restoreState( surveyInfo, data, true, false );
            }
         catch( Exception e )
            {
               errors.add( "Couldn't load case's datafile." );
               return null;
            }
         SurveyScriptCompiler script = questionnaireView.getScript();
         // Runs after the state restore so screen init sees the restored data.
         script.runScreenInit( requestParams, false, false );
         // Viewing times are recorded from here on for this loaded interview.
         script.setWriteViewingTimes( true );
         return questionnaireView;
      }

   /**
    * resourceAccess is read once from the server, so both fields stay fixed for the life of this
    * handler.
    */
   public WebCatiRequestHandler( SurveyServer server )
      {
         this.server = server;
         this.resourceAccess = server.getFileRessources();
      }

}
