/*
 * Builds JSON reports for a survey server as text in a LineBuffer, one line per addLine call.
 * buildReport picks one private builder by report type string and returns null for an unknown
 * type. The quota, statistics and list reports are assembled by string concatenation, placing a
 * comma before an element only when another one follows. The data and content reports load a
 * questionnaire view through the owning server and serialize model objects with DataUtils.toJson.
 * Five of the eight builders catch exceptions, print the stack trace and return whatever was
 * buffered up to that point.
 */
package quabedex.base.json;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.DataIdentifier;
import quabedex.base.Expression;
import quabedex.base.HitCounter;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.QuotaEntity;
import quabedex.base.Question;
import quabedex.base.RessourceAccess;
import quabedex.base.SurveyInfo;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.SurveyStats;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.reporting.JAbstractBlock;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.json.reporting.JInterview;
import quabedex.base.json.reporting.JVar;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.SurveyServer;

public class JSONCreator {

    /**
     * Keeps the owner's file resource accessor; every builder reads survey files through it, and
     * the view-based builders also call back into owner.
     */
    public JSONCreator(SurveyServer inOwner)  {
        owner = inOwner;
        ressourceAccess = owner.getFileRessources();
    }
    
    /**
     * The survey argument is the project for every builder except surveylist, which works from the
     * login. For surveydata and rawdata, survey is passed on as the file name and filename is
     * passed on as the respondent id.
     */
    public final LineBuffer buildReport(String survey, String ptype, String filename, String filter, String variables, String order, LoginID loginId) {
        LineBuffer ret = null;
        String userId = loginId.getId();
        // Only the quota summary uses this right to decide whether per-user quota assignments
        // restrict its output.
        boolean hasReportRight = loginId.hasRight(USERRIGHT.viewreporting);
        
        if (ptype.equals("surveystats"))    {
            ret = surveyStats(survey, userId, hasReportRight); 
        } else if (ptype.equals("quotasummary")) {
            ret = buildQuotaSummary(survey, userId, hasReportRight);  
        } else if (ptype.equals("surveylist"))  {
            ret = buildSurveyList(loginId);
        } else if (ptype.equals("datalist"))  {
            ret = buildDataList(survey);
        } else if (ptype.equals("filtereddatalist"))  {
            ret = buildFilteredDataList(survey, filter);
        } else if (ptype.equals("surveycontent"))  {
            ret = buildSurveyContent(survey, order);
        } else if (ptype.equals("surveydata"))  {
            ret = buildSurveyData(survey, filename, variables);
        } else if (ptype.equals("rawdata")) {
            ret = buildRawData(survey, filename);
        }
        
        return(ret);
    }
          
    /**
     * Writes an object holding a quota array of groups, each with entries carrying current and
     * target counts. Group layout comes from quotagroups.lst; without that file, one default group
     * lists every visible quota. An exception leaves a partial, possibly unclosed buffer.
     */
    private LineBuffer buildQuotaSummary(String survey, String userId, boolean hasReportRight)   {
        LineBuffer ret = new LineBuffer();
        
        try {
            ret.addLine("{");
            Set<String> allowedQuotas = null;
            // Each line of the QSR list starts with a quota id followed by the user ids it is
            // assigned to; for example, line "q1 u1 u2" with userId "u2" adds q1 to allowedQuotas.
            LineBuffer login = ressourceAccess.readQsrList(survey);
            if (login != null)  {
                allowedQuotas = new HashSet<String>();
                for (login.rewind(); login.hasNext();)  {
                    String line = login.next();
                    Token[] tok = Token.tokenize(line);
                    if (tok.length > 0)  {
                        String id = tok[0].getText();
                        if (tok.length > 1)   {
                            // remaining tokens are the users the quota is assigned to
                            for (int i = 1; i < tok.length; i++) {
                                if (tok[i].getText().equals(userId))   {
                                    allowedQuotas.add(id);
                                }
                            }
                        }
                    }
                }
            }
            // quotaLayout is null when no group file exists, which switches to the default layout
            // built below.
            LinkedList<QuotaEntity> llq = ressourceAccess.listAllQuotas(survey);
            LineBuffer quotaLayout = ressourceAccess.findLogin(survey, "quotagroups.lst");
            
            int lsize = llq.size();
            // With no quotas at all, the result is just the two braces of an empty object.
            if (lsize > 0) {
                String quotaList = "";
                // Lookup by quota name for the layout entries; a later quota with a duplicate name
                // replaces an earlier one.
                Map<String, QuotaEntity> map = new TreeMap<String, QuotaEntity>();
                for (QuotaEntity qe : llq)   {                    
                    // A quota is hidden only when the user has the report right, a QSR list exists
                    // and the quota is not assigned to them, so users without the right see every
                    // quota. allowedQuotas is reached only when login is non-null, which is when
                    // the set was created.
                    if ((!hasReportRight) || (login == null) || allowedQuotas.contains(qe.getName())) {
                        map.put(qe.getName(), qe);
                        if (quotaLayout == null)    {
                            // The default layout keeps the order listAllQuotas returned, each name
                            // prefixed by a space.
                            quotaList += " " + qe.getName();
                        }
                    }       
                }
                
                if (quotaLayout == null)    {
                    quotaLayout = new LineBuffer();
                    // Builds a layout line of group name, quoted title and quota names, so it goes
                    // through the same QuotaGroup parsing as lines from the file.
                    quotaLayout.addLine("default \"default\"" + quotaList);
                }
                
                ret.addLine("   \"quota\":");
                ret.addLine("   [");
                for (quotaLayout.rewind(); quotaLayout.hasNext();)  {
                    String line = quotaLayout.next();
                    QuotaGroup group = new QuotaGroup(line);
                    
                    ret.addLine("      {");                    
                    ret.addLine("         \"name\": \"" + jsonEscape(group.name) + "\",");
                    ret.addLine("         \"title\": \"" + jsonEscape(group.title) + "\",");
                    ret.addLine("         \"hint\": \"" + jsonEscape(group.hint) + "\",");

                    ret.addLine("         \"entries\":");                
                    ret.addLine("         [");

                    // pending holds the previous entry, so a comma is written only once a later
                    // visible entry exists. For example, layout names a, x, b with x not visible
                    // yield "a," then "b" and no trailing comma.
                    String pending = null;
                    for (group.entries.rewind(); group.entries.hasNext();)  {
                        String gname = group.entries.next();
                        QuotaEntity entity = map.get(gname);
                        if (entity == null)    {
                            continue;
                        }
                        // jsonEscape passes null through and concatenation would then write the
                        // text null, so a missing description becomes an empty string.
                        String desc = "";
                        if (entity.desc != null)    {
                            desc = entity.desc;
                        }                            
                        // current and target are written unquoted, as JSON numbers.
                        line = "            { \"label\": \"" + jsonEscape(entity.name) + "\", \"description\": \"" + jsonEscape(desc) + "\", \"current\": " + entity.current + ", \"target\": " + entity.target + " }";
                        if (pending != null)  {
                            ret.addLine(pending + ",");
                        }
                        pending = line;
                    }
                    if (pending != null)  {
                        ret.addLine(pending);
                    }
                    ret.addLine("         ]");
                    
                    line = "      }";
                    // Every layout line produces a group object even when all its entries are
                    // hidden, so the separator depends only on whether another layout line
                    // follows.
                    if (quotaLayout.hasNext())  {
                        line += ",";
                    }
                    ret.addLine(line);
                }
                ret.addLine("   ]");
            } 
            ret.addLine("}");               
        } catch (Exception ex) {
           ex.printStackTrace();
        } 
        return(ret);
    }  
    
    /**
     * Writes summary, cancelled and completed arrays of counts with percentages from the records
     * of loadLoginByKey and the reporting configuration. If either is missing, the buffer stays
     * completely empty rather than holding an empty object.
     */
    private LineBuffer surveyStats(String survey, String userId, boolean hasReportRight)   {
        LineBuffer ret = new LineBuffer();
        LineBuffer cancelled = ressourceAccess.loadLoginByKey(survey);
        ReportingConfig reportingConfig = ressourceAccess.loadReportingConfig(survey);
        if ((reportingConfig != null) && (cancelled != null)) {
            SurveySettings ss = ressourceAccess.loadSurveySettings(survey);
            SurveyStats    ssi = new SurveyStats(reportingConfig);
            ssi.loadRecords(cancelled);
     
            ret.addLine("{");
            ret.addLine("   \"project\": \"" + jsonEscape(survey) + "\",");
            ret.addLine("   \"title\": \"" + ((ss == null) ? ("") : jsonEscape(ss.getTitle()) ) + "\",");

            ret.addLine("   \"summary\": [");
            int tot = ssi.getTotalCount();
            Iterator<HitCounter> itrc = ssi.iterateLines();
            while (itrc.hasNext())   {
                HitCounter rc = itrc.next();
                String lKey = rc.getKey();
                                     
                int stat = rc.getCount();
                // Percentage of the overall total; for example, 25 of 200 gives 12.5.
                float ratio = ((float)stat) / ((float)tot) * 100;
                String line = "      { \"key\": \"" + jsonEscape(lKey) + "\", \"label\": \"" + jsonEscape(rc.getLabel()) + "\", \"abs\": " + stat + ", \"prz\": " + ratio + " }";
                if (itrc.hasNext())  {
                    line += ",";
                }
                ret.addLine(line);
            }
            ret.addLine("   ],");      
            
            // The embedded newline only adds a blank line between sections.
            ret.addLine("\n   \"cancelled\": [");
            // Percentages in this section are relative to the cancelled count, not the overall
            // total.
            tot = ssi.getCancelledCount();
            itrc = ssi.iterateCancelCounters();
            while (itrc.hasNext())   {
                HitCounter rc = itrc.next();                                
                int stat = rc.getCount();
                float ratio = ((float)stat) / ((float)tot) * 100;
                String line = "      { \"label\": \"" + jsonEscape(rc.getLabel()) + "\", \"abs\": " + stat + ", \"prz\": " + ratio + " }";
                if (itrc.hasNext())  {
                    line += ",";
                }
                ret.addLine(line);
            }
            ret.addLine("   ],");            
            
            ret.addLine("\n   \"completed\": [");           
            // Percentages here are relative to the completed count.
            tot = ssi.getCompletedCount();
            itrc = ssi.iterateCompletedCounters();
            while (itrc.hasNext())  {
                HitCounter rc = itrc.next();
                int stat = rc.getCount();
                float ratio = ((float)stat) / ((float)tot) * 100;
                String line = "      { \"label\": \"" + jsonEscape(rc.getLabel()) + "\", \"abs\": " + stat + ", \"prz\": " + ratio + " }";
                if (itrc.hasNext())  {
                    line += ",";
                }
                ret.addLine(line);
            }
            ret.addLine("   ]");      
            ret.addLine("}");   
        }
        return(ret);
    }
    
    /**
     * Puts the survey names from the login's file, in file order, into one single-line array; with
     * no file, the result is an empty object.
     */
    private LineBuffer buildSurveyList(LoginID loginid)   {
        LineBuffer ret = new LineBuffer();
        ret.addLine("{");
        LineBuffer sf = ressourceAccess.loadLogin(loginid);
        if (sf != null) {
            StringBuilder line = new StringBuilder();
            for (sf.rewind(); sf.hasNext();) {
                String studyName = sf.next();
                line.append("\"");
                line.append(jsonEscape(studyName));
                line.append("\"");
                
                if (sf.hasNext()) {
                    line.append(", "); 
                }
            }
            ret.addLine("   \"surveys\": [ " + line.toString() + " ]");
        }
        ret.addLine("}");
        return(ret);
    }
    
    /**
     * Writes one object per stored record with respid, lfd and date, each as a quoted string,
     * without escaping. A null list gives an empty object and an empty list gives an empty data
     * array.
     */
    private LineBuffer buildDataList(String projButtonId)   {
        LineBuffer bf = new LineBuffer();
        bf.addLine("{");
        
        List<DataIdentifier> rit = ressourceAccess.listIdentifiers(projButtonId);
        if (rit != null) {
            String line = "";
            // Records are joined with a comma and newline, so the last record gets neither.
            for (Iterator<DataIdentifier> it = rit.iterator(); it.hasNext();)    {
                DataIdentifier ri = it.next();           
                line += "      { ";
                line += "\"respid\": \"" + ri.respid + "\", ";
                line += "\"lfd\": \"" + ri.lfd + "\", ";
                line += "\"date\": \"" +  ri.date + "\"";
                line += " }";
                if (it.hasNext())   {
                    line += ",\n";
                }
            }
            bf.addLine("   \"data\": [\n" + line + "\n   ]");
        }
        bf.addLine("}");
        return(bf);
    }
    
    /**
     * Keeps the identifiers whose record satisfies the filter expression. The expression is set up
     * once against the view's script, then each record is imported into that same script and
     * evaluated. An exception stops the scan, but the identifiers matched so far are still
     * serialized.
     */
    private LineBuffer buildFilteredDataList(String projButtonId, String filter)   {
        LineBuffer bf = new LineBuffer();        
        List<DataIdentifier> ret = new LinkedList<DataIdentifier>();
        
        try {
            if (projButtonId != null)   {
                QuestionnaireView qv = owner.createView(null, projButtonId, null, null, false);
                List<DataIdentifier> rit = ressourceAccess.listIdentifiers(projButtonId);
                
                if (qv != null) {
                    if (rit != null) {

                        Expression exp = new Expression(filter);
                        // evaluate is called right after each importData, so each result reflects
                        // the record just imported.
                        exp.initialize(qv.getScript());

                        for (Iterator<DataIdentifier> it = rit.iterator(); it.hasNext();)    {
                            DataIdentifier ri = it.next();
                            SurveyInfo si = ressourceAccess.openFile(projButtonId, ri.lfd, true);
                            // Records that cannot be opened are skipped rather than failing the
                            // whole list.
                            if (si != null) {
                                qv.getScript().importData(si, null);
                                if (exp.evaluate()) {
                                    ret.add(ri);
                                }
                            }
                        }
                    } 
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String jsonData = DataUtils.toJson(ret, true);
        bf.addLine(jsonData);
        return(bf);
    }
    
    /**
     * Serializes the questionnaire's routing tree: it loads the view, applies order through
     * loadRow, converts the main block and wraps it in a JInterview. The buffer stays empty if the
     * view cannot be created.
     */
    private LineBuffer buildSurveyContent(String filename, String order)   {
        LineBuffer bf = new LineBuffer();
        
        try {
            if (filename != null)   {
                QuestionnaireView qv = owner.createView(null, filename, null, null, false);
                if (qv != null) {
                    // loadRow runs before the main block is converted.
                    qv.getScript().loadRow(order);
                    SurveyScriptCompiler surveyScriptCompiler = qv.getScript();
                    JInterview ji = new JInterview();
                    JAbstractBlock qb = surveyScriptCompiler.mainBlock.toJson();
                    ji.setRouting(qb);

                    String jsonData = DataUtils.toJson(ji, true); 
                    bf.addLine(jsonData);
                }      
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return(bf);
    }
    
    /**
     * Imports one respondent's record into a case view and serializes the script's JSON object.
     * Each space-separated name in variables that resolves to a question is added to its vars with
     * the question's text value, and unknown names are skipped.
     */
    private LineBuffer buildSurveyData(String filename, String respid, String variables) {
        LineBuffer bf = new LineBuffer();
        
        try {
            if ((filename != null) && (respid != null))   {
                QuestionnaireView qv = owner.createCase(null, filename, respid, null, null, null, null, false, false);
                SurveyInfo si = ressourceAccess.openFile(filename, respid, true);
                if (si != null) {
                    qv.getScript().importData(si, null);
                    JDataObject ji = qv.getScript().getJsonObject();
                    if (variables != null)  {
                        // For example, "age gender" requests two variables.
                        Token[] tokens = Token.tokenize(variables, ' ');
                        for (int i = 0; i < tokens.length; i++) {
                            Question q = qv.getScript().getVariable(tokens[i].getText());
                            if (q != null)  {
                                JVar jv = new JVar();
                                jv.setName(q.getName());
                                jv.setValue(q.toText());
                                ji.getVars().add(jv);
                            }
                        }    
                    }
                    String jsonData = DataUtils.toJson(ji, true); 
                    bf.addLine(jsonData);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return(bf);
    }
    
    /**
     * Takes the same loading steps as buildSurveyData, but serializes the script's data entities
     * instead of its JSON object.
     */
    private LineBuffer buildRawData(String filename, String respid)  {
        LineBuffer bf = new LineBuffer();
        
        try {
            if ((filename != null) && (respid != null))   {
                QuestionnaireView qv = owner.createCase(null, filename, respid, null, null, null, null, false, false);
                SurveyInfo si = ressourceAccess.openFile(filename, respid, true);
                if (si != null) {
                    qv.getScript().importData(si, null);
                    String jsonData = DataUtils.toJson(qv.getScript().getDataEntities(), true); 
                    bf.addLine(jsonData);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return(bf);
    }
  
    /**
     * Puts a backslash before quote and backslash, and writes characters below 0x20 as a
     * backslash-u escape with four hex digits; for example, newline (0x0A) becomes backslash, u,
     * 000a. Every other character, including non-ASCII, passes through unchanged, and null is
     * returned as null.
     */
    private static String jsonEscape(String s) {
        if (s == null) {
            return(s);
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c == '"') || (c == '\\')) {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return(sb.toString());
    }

    /**
     * Creates questionnaire views and cases for the data and content reports.
     */
    private SurveyServer owner;
    /**
     * Source of every survey file, quota list and setting the builders read.
     */
    private RessourceAccess ressourceAccess;
}
