/*
 * Maps each question kind to an HTML view and writes the finish page and plain message pages. For
 * single, multi, numeric, single-grid and multi-grid questions, the class name that the page
 * settings give for the question's type index is lower-cased and matched against fixed names, and
 * an unknown or null name selects the default view. writeValue fills a section template with
 * finish message, errors, forward, template variables and an optional back button, then
 * substitutes the survey name. writeText sends a message as a JSON frame in JSON builds, or
 * otherwise inside the survey's error or main template.
 */
package quabedex.html.qview;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import quabedex.base.AbstractQuestion;
import quabedex.base.AssertionResult;
import quabedex.base.BaseText;
import quabedex.base.BuildConfig;
import quabedex.base.ColumnFormatter;
import quabedex.base.ConsoleWriter;
import quabedex.base.DataEntity;
import quabedex.base.FileUpload;
import quabedex.base.ForwardEntity;
import quabedex.base.LineBuffer;
import quabedex.base.Message2;
import quabedex.base.MessageReporter;
import quabedex.base.MultiQuestion;
import quabedex.base.MultiGridQuestion;
import quabedex.base.NumDatalistQuestion;
import quabedex.base.NumericValue;
import quabedex.base.OpenQuestion;
import quabedex.base.QScreen;
import quabedex.base.QuestionSource;
import quabedex.base.RessourceAccess;
import quabedex.base.ScreenBlock;
import quabedex.base.ScreenType;
import quabedex.base.SingleQuestion2;
import quabedex.base.StringValue;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TemplateData;
import quabedex.base.TextElement;
import quabedex.base.TextItem;
import quabedex.base.TextQuestion;
import quabedex.base.GridQuestion2;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.qview.HTMLTools.MultiGridQType;
import quabedex.html.qview.HTMLTools.MultiQType;
import quabedex.html.qview.HTMLTools.NumQType;
import quabedex.html.qview.HTMLTools.SingleGridQType;
import quabedex.html.qview.HTMLTools.SingleQType;
import quabedex.html.qview.graphical.ChoiceRenderer;
import quabedex.html.qview.graphical.DecisionLab;
import quabedex.html.qview.graphical.MultiGridHtml;
import quabedex.html.qview.graphical.NumQRenderer;
import quabedex.html.qview.graphical.PageGroupLayout;
import quabedex.html.qview.graphical.SingleGridHtml;
import quabedex.html.qview.graphical.SingleGridRenderer;
import quabedex.html.qview.graphical.HTMLSliderQ;
import quabedex.html.server.SurveyAdminHandler;
import quabedex.html.server.SurveyServer;

public class HtmlSurveyRenderer extends MessageReporter{

  public HtmlSurveyRenderer(ConsoleWriter cons) {
    super(cons);
  }

  @Override
  public QScreen createCommandByName(String name, QuestionSource source, Token[] def,
      Map<String, AbstractQuestion> table, SurveyScriptCompiler compiler,
      RessourceAccess alternateSystem, ScreenType kind) {
    // All arguments are handed unchanged to a new SurveyScreen.
    return new SurveyScreen(name, source, def, table, compiler, alternateSystem, kind);
  }

  @Override
  public QScreen createVariableCommand(AbstractQuestion q, SurveyScriptCompiler calc) {
   return new SurveyScreen(q,calc);
  }

  @Override
  public final ScreenBlock createFunctionCall(QScreen screen, Token[] def,
      Map<String, AbstractQuestion> table, ScreenType kind, ElementList parent) {
    return new ColumnContainerView(screen,def,table,kind,this, parent);    
  }

  @Override
  public final ScreenBlock createFunctionBlock(QScreen screen, Token[] def,
      Map<String, AbstractQuestion> table, ScreenType kind, ElementList parent) {
    return new RotateLeftAction(screen,def, table, kind, this, parent);    
  }

  @Override
  public final ScreenBlock createExpression(SingleQuestion2 q, ScreenType kind2,
      SurveyScriptCompiler calc) {
    // The page renderer holds per-type view class names, looked up by the question's type index.
    QViewSettings handler = calc.getPageRenderer();
    String check=handler.getSingleQClass(q.getTypeIndex());
    // A missing class name becomes empty so the lower-casing and comparison below select the
    // default view.
    if(check==null)
      check="";
    SingleQType kind=SingleQType.DEFAULT;
    // Lower-casing makes the match case-insensitive, so "GSingleQ" selects GRAPHICAL.
    check=check.toLowerCase();
    if(check.equals("gsingleq"))
      kind=SingleQType.GRAPHICAL;
    switch(kind)
    {
    case DEFAULT:
      return new ChoiceQuestionView(q, kind2);
    case GRAPHICAL:
      return new ChoiceRenderer(q, kind2);
    default:
      return null;
    }       
  }

  @Override
  public final ScreenBlock createCondition(MultiQuestion q, ScreenType kind2,
      SurveyScriptCompiler calc) {
    QViewSettings handler = calc.getPageRenderer();
    String check=handler.getMultiQClass(q.getTypeIndex());
    if(check==null)
      check="";
    MultiQType kind=MultiQType.DEFAULT;
    check=check.toLowerCase();
    // The checks are independent, but the names are distinct, so at most one of them changes kind.
    if(check.equals("gmultiq"))
      kind=MultiQType.GRAPHICAL;
    if(check.equals("packagingq"))
      kind=MultiQType.PACKAGING;
    if(check.equals("decisionlab"))
      kind=MultiQType.DECISIONLAB;
    
    switch(kind)
    {
    case DEFAULT:
      return new CheckboxGroupView(q, kind2);
    case GRAPHICAL:
      return new SingleGridHtml(q, kind2);
    case PACKAGING:
      return new PageGroupLayout(q, kind2);
    case DECISIONLAB:
      return new DecisionLab(q,kind2,calc);
    default:
      return null;
    }    
  }

  @Override
  public final ScreenBlock createLoop(OpenQuestion q, ScreenType kind) {
    return new OpenQuestionView(q, kind);   
  }

  @Override
  public final ScreenBlock createAssignment(TextQuestion q, ScreenType kind) {
    return new TextQuestionView(q,kind);
  }

  @Override
  public final ScreenBlock createOutput(NumDatalistQuestion q, ScreenType kind2,
      SurveyScriptCompiler calc) {
    QViewSettings handler = calc.getPageRenderer();
    String check=handler.getNumQClass(q.getTypeIndex());
    if(check==null)
      check="";
    NumQType kind=NumQType.DEFAULT;
    check=check.toLowerCase();
    if(check.equals("gnumq"))
      kind=NumQType.GNUMQ;
    if(check.equals("sliderq"))
      kind=NumQType.SLIDER;
    // RANKING has no case of its own in the switch below, so it reaches default and gets a
    // NumericQuestionView, as any unknown name does.
    if(check.equals("rankingq"))
      kind=NumQType.RANKING;
    switch(kind)
    {
    case GNUMQ:
      return new NumQRenderer(q,kind2, calc);
    case SLIDER:
      return new HTMLSliderQ(q, kind2, calc); 
    default:
      return new NumericQuestionView(q,kind2);
    }
  }

  @Override
  public final ScreenBlock createStatement(GridQuestion2 q, ScreenType kind2, SurveyScriptCompiler calc) {
    QViewSettings handler = calc.getPageRenderer();
    String check=handler.getSingleGridQClass(q.getTypeIndex());
    if(check==null)
      check="";
    SingleGridQType kind=SingleGridQType.DEFAULT;
    check=check.toLowerCase();
    if(check.equals("gsinglegridq"))
      kind=SingleGridQType.GRAPHICAL;
    switch(kind)
    {
    case DEFAULT:
      return new TableView(q, kind2, calc);
    case GRAPHICAL:
      return new SingleGridRenderer(q, kind2);
    default:
      return null;      
    }
  }

  @Override
  public final ScreenBlock createBlock(MultiGridQuestion q, ScreenType kind2, SurveyScriptCompiler calc) {
    QViewSettings handler = calc.getPageRenderer();
    String check=handler.getMultiGridQClass(q.getTypeIndex());
    if(check==null)
      check="";
    MultiGridQType kind=MultiGridQType.DEFAULT;
    check=check.toLowerCase();
    if(check.equals("gmultigridq"))
      kind=MultiGridQType.GRAPHICAL;
    switch(kind)
    {
    case DEFAULT:
      return new MultiGridView(q, kind2, calc);
    case GRAPHICAL:
      return new MultiGridHtml(q, kind2);
    default:
      return null;      
    }
  }

  @Override
  public final ScreenBlock createDefinition(TextItem q, ScreenType kind) {
    return new PasswordQuestionView(q,kind);
  }

  @Override
  public final ScreenBlock createResult(FileUpload q, ScreenType kind) {
    return new FileUploadView(q,kind);
  }

  @Override
  public void writeValue(PrintWriter pw, SurveyScriptCompiler compiler, AssertionResult result, NumericValue code) {
    String name=compiler.getSurveyId();    
    RessourceAccess access=compiler.getResourceAccess();
    // A missing "finished.msg" resource leaves the message empty.
    LineBuffer line=access.findLogin(name, "finished.msg");
    String msgtxt="";
    if(line!=null)
      msgtxt=line.toString();
    // The message is registered as the "_finishedmsg" entry and loaded through the compiler; its
    // resulting text replaces the raw resource text.
    BaseText lfdfin=compiler.addEntry("_finishedmsg", msgtxt);
    lfdfin.onLoad(compiler);
    msgtxt=lfdfin.toString();
    
    // Android builds append a script that calls the app bridge's finished() only when
    // window.Android exists.
    if(BuildConfig.isAndroid())
    {
      msgtxt+="\r\n<script type=\"text/javascript\">\r\n";
      msgtxt+="  if(window.Android != undefined){\r\n";
      msgtxt+="    window.Android.finished();\r\n";
      msgtxt+="  }\r\n";
      msgtxt+="</script>\r\n";      
    }

    String errlist="";
    if(result!=null)
    {
      List<Message2> dlist = result.findMessages(4, null);
      for(Message2 msg : dlist)
      {
        // Messages are joined with "<br>" and no separator precedes the first.
        if(!errlist.isEmpty())
          errlist+="<br>";
        errlist+=msg.text;
      }
    }
    // A screen with no question is created only to reach the page settings, their type index and
    // the section template used for the finish page.
    SurveyScreen screen=new SurveyScreen(null, compiler);
    QViewSettings settings= (QViewSettings) screen.getScreenType();
    int index=settings.getTypeIndex();
    SectionTemplate clist=settings.getHandler();   

    TemplateData data=new TemplateData();
    // When enabled, variables template1 to template20 are copied into placeholders @tt1 to @tt20;
    // each must be a TextElement or the cast fails.
    if(compiler.isTemplatesOnFinish())
    {  for(int i=1;i<=20;i++)
       {
         TextElement ent=(TextElement) compiler.getVariable("template"+i);
         DataEntity ent2=new DataEntity("@tt"+i,ent.getText());
         data.add(ent2);         
       } 
       
    }  
    ForwardEntity fward=compiler.getFinishForward();
    // A meta refresh is added only when the forward has a non-empty header text. Example: index 5
    // and url "next.html" give content='5; url=next.html'.
    if(fward!=null && !fward.getHeaderText().isEmpty())
    {
      String url=fward.getHeaderText();
      int lfd=fward.getIndex();
      String text="<meta http-equiv='refresh' content='"+lfd+"; url="+url+"'>";
      DataEntity ent=new DataEntity("@forward", text);
      data.add(ent);
    }
    
    // @error and an empty @end_error are added only when there are error messages.
    if(!DataUtils.isAnyEmpty(errlist))
    {
      String ergtxt=QuestionnaireView.wrapInTag(HTMLTag.DIV, errlist, CSSClass.QERROR);
      DataEntity ent=new DataEntity("@error", ergtxt);
      data.add(ent);
      ent=new DataEntity("@end_error", "");
      data.add(ent);
    }        
    LineBuffer b = new LineBuffer();
    // The finish code travels as a hidden field, followed by the message and, whenever a forward
    // exists, its text value even if its header text is empty.
    b.addLine("<input type='hidden' name='qfinishcode' value='"+code+"'>");      
    b.addLine(msgtxt);
    if(fward!=null)
      b.addLine(fward.getTextValue());
    DataEntity ent=new DataEntity("@input", b.toString());
    data.add(ent);
    ent=new DataEntity("@dummy", "");
    data.add(ent);

    ent=new DataEntity("@surveyname",name);
    data.add(ent);
    
    // The back button is a separate form that posts action "revive" with the current screen,
    // survey name and transformed study id; a non-empty button source replaces the default submit
    // input.
    if(compiler.isBackButtonOnFinish())
    {
      StringBuilder builder=new StringBuilder();
      builder.append("<form action=\"SurveyServlet\" enctype=\"multipart/form-data\" method=\"POST\" name=\"test\" novalidate>");
      builder.append("<input type=\"hidden\" name=\"action\" value=\"revive\">");
      builder.append("<input type=\"hidden\" name=\"atscreen\" value=\""+compiler.getCurrentScreen()+"\">");
      builder.append("<input type=\"hidden\" name=\"survey\" value=\""+name+"\">");
      builder.append("<input type=\"hidden\" name=\"lfd\" value=\""+SurveyServer.transformLfd(compiler.getStudyId(),name)+"\">");
      String txt="<input type=submit value=\""+settings.getBackButtonText(index)+"\" id=\"backbutton\">";
      String src=settings.getBackButtonSrc(index);
      if(!DataUtils.isAnyEmpty(src))
        txt=src;        
      builder.append(txt);


      builder.append("</form>");        

      ent=new DataEntity("@back", builder.toString());        
      data.add(ent);
      ent=new DataEntity("@end_back", "");
      data.add(ent);        
    }
    // The section template is rendered first; then a second pass replaces "$surveyname" in the
    // rendered lines.
    b=clist.render(data);

    data=new TemplateData();
    ColumnFormatter form=new ColumnFormatter("$surveyname",new StringValue(null, name));
    data.add(form);
    LineBuffer b2=b.filterBy(data);
    b2.printTo(pw);       
  }


  @Override
  public void writeText(PrintWriter out, SurveyScriptCompiler compiler, String text) {
    // With no compiler there is no survey context or template, so the text is written as is.
    if(compiler==null)
    {
      out.write(text);
      return;
    }
    
    String text2 = text;
    PrintWriter pw = out;
    SurveyScriptCompiler res=compiler;
    
    // JSON builds wrap the text in a response frame instead of an HTML template.
    if(BuildConfig.isJsonBuild())      
    {
      ResponseFrame frame=new ResponseFrame(text2);
      SurveyAdminHandler.writeToWriter(pw, frame);
      return;
    }
    
    RessourceAccess access=res.getResourceAccess();
    // The error template takes precedence; "template.html" is the fallback, and with neither the
    // bare text is printed.
    LineBuffer b=access.findLogin(res.getSurveyId(), "template_error.html");   
    if(b==null)
      b=res.getResourceAccess().findLogin(res.getSurveyId(), "template.html");
    if(b==null)
    {
      pw.println(text2);
      return;
    }
    // "$surveyname" is substituted before the lines are parsed as a section template, then @input
    // receives the text and @dummy an empty value.
    ColumnFormatter form=new ColumnFormatter("$surveyname",new StringValue(null, res.getSurveyId()));
    TemplateData data=new TemplateData();
    data.add(form);
    LineBuffer b2=b.filterBy(data);
    SectionTemplate clist = new SectionTemplate(b2);
    TemplateData data2 = new TemplateData();
    DataEntity oldentry2=new DataEntity("@input", text2);
    data2.add(oldentry2);
    DataEntity oldentry3=new DataEntity("@dummy", "");
    data2.add(oldentry3);

    LineBuffer b3 = clist.render(data2);
    b3.printTo(pw);    
  }

}
