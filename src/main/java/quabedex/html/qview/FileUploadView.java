/*
 * Stores a file uploaded for a question and keeps its file name as the answer. processInput looks
 * for a multipart part named after the question plus "f"; without one it copies the hidden field
 * ending in "o" back as the value. A part with no file name keeps the old value only while its
 * stored media file is still synced; a named file is checked against the accepted types and
 * imported with the size limit, and any failure resets the answer. renderContent writes the hidden
 * field, and renderAfter registers limits and extensions with the client script object
 * QDot.fileupload.
 */
package quabedex.html.qview;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.Part;

import quabedex.base.DataEntityMap;
import quabedex.base.FileUpload;
import quabedex.base.LineBuffer;
import quabedex.base.OpenQuestion;
import quabedex.base.RessourceAccess;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.html.qview.graphical.SliderHtmlBuilder;
import quabedex.html.server.SurveyServer;

final class FileUploadView extends QuestionView {

    public FileUploadView(OpenQuestion question, ScreenType ds) {
        super(question,(QViewSettings)ds);
    }

    @Override
    protected void processInput(DataEntityMap input, SurveyScriptCompiler scon) {
        FileUpload fup=(FileUpload) question;
        String name=question.getName();
        Part part=null;
        // Any exception from getPart is printed and handled as if no part were sent.
        try { 
           part=input.getSource().getRequest().getPart(question.getName()+"f");
        } catch(Exception e) {
            e.printStackTrace();
        }
         
        if (part==null) {
           // A missing field sets the value to the empty string.
           String v=input.firstValue(question.getName()+"o");
           if (v==null) {
              v="";
           }
           fup.setValue(v);
           return;
        }
        
        RessourceAccess access=scon.environment.getDataAccess();
        String sid=scon.getSurveyId();
        String stid=scon.getStudyId();
        String project=scon.environment.getName();
        String filename=SurveyServer.getUploadFileName(part);
          
        if (DataUtils.isAnyEmpty(filename)) {
            // no new file: drop the stored value if its file is gone
            if (!fup.getValueText().isEmpty() && !access.isSynced(sid, stid, FileUtils.buildMediaPath(MEDIA_TYPE.misc,project,stid,name)+FileUtils.toSafeName(fup.getValueText()))) {
                fup.resetValues();   
            }
            return;
        }
       
        // The safe name is used for storage while the value keeps the file name as uploaded.
        String safename=FileUtils.toSafeName(filename);     
        boolean ok=true;
        List<String> acceptedTypes=fup.getAcceptedTypes();
                
        // An empty accepted-type list accepts every file; otherwise some entry must equal the safe
        // name.
        if (!acceptedTypes.isEmpty()) {
            ok=false;
            for (String extname : acceptedTypes) {
                if (extname.equals(safename)) {
                    ok=true;
                }
            }
        }

        boolean transferSuccess=false;
       
        if (ok) {
            String mfile=FileUtils.buildMediaPath(MEDIA_TYPE.misc, project,stid,name)+safename;
            InputStream is=null;
            // If the stream cannot be opened it stays null and is still handed to importMedia.
            try {
                is=part.getInputStream();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
         
            // The import result is kept so a rejected or failed upload falls through to the reset
            // below.
            if ((transferSuccess=access.importMedia(is, sid, stid, name, mfile, fup.getMaxSize()))) {
                fup.setValue(filename);
            }
        }
        
        if (!transferSuccess) {
            fup.resetValues();
            access.hasMediaFile(sid, stid, name);
        }
    }

    @Override
    public void renderBefore(LineBuffer buf) {
        QViewSettings qvset=this.settings;
        if (SliderHtmlBuilder.isKiActive(qvset, ownerIndex)) {
            SliderHtmlBuilder.writeRowsScript(buf, question.getName(), "openq", null);
        }
    }
   
    @Override
    protected void renderContent(LineBuffer buf, boolean edit, boolean print, SurveyScriptCompiler scon) {
        super.renderTitleArea(buf, this.settings);
        if (showText) {
            OpenQuestion oq=(OpenQuestion) question;
            // Double quotes become &quot; so the value fits inside the attribute's quotes.
            String value=oq.getValueText().replaceAll("\"", "&quot;");
            buf.addLine("<input type=\"hidden\" name=\""+question.getName()+"o\" value=\""+value+"\">");
        }
    }

    @Override
    public void renderAfter(SurveyScriptCompiler scon, LineBuffer buf) {
        FileUpload fup=(FileUpload) question;
        String allowed="";
        List<String> acceptedTypes=fup.getAcceptedTypes();
        
        // Types are joined with commas, e.g. pdf and png give "pdf,png".
        for (int i=0;i<acceptedTypes.size();i++) {
            allowed=allowed.concat(acceptedTypes.get(i));
            if (i+1<acceptedTypes.size()) {
                allowed=allowed.concat(",");
            }
        }
        
        buf.addLine("  <script type='text/javascript'>"); 
        buf.addLine("    QDot.fileupload.maxSizes[\""+this.question.getName()+"\"] = "+fup.getMaxSize()+";");
        buf.addLine("    QDot.fileupload.txtFileViolation[\""+this.question.getName()+"\"] = \""+fup.getViolationText().getFormatted(false,true).replaceAll("\"", "&quot;")+"\";");
        
        if (!DataUtils.isAnyEmpty(allowed)) {
            buf.addLine("    QDot.fileupload.extensions[\""+question.getName()+"\"] = \""+allowed+"\";");
        }
        
        buf.addLine("    QDot.fileupload.create(\""+question.getName()+"\");");
        // When text is hidden the value reaches the hidden field by script, through the form named
        // "test".
        if (!showText) { 
            buf.addLine("    "+wrapScript("document.test."+question.getName()+"o.value=\""+toJsStringContent(((OpenQuestion)question).getValueText())+"\";"));
        }
        
        buf.addLine("  </script>");
    } 

    private static String toJsStringContent(String s) {
        StringBuilder sb=new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c=='\\' || c=='"' || c=='\'' || c=='<' || c=='>' || c=='&' || c<0x20 || c==0x2028 || c==0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
