package quabedex.base;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenizerException;

/**
 * a single data field in the scripting language
 */

public final class SingleQuestion extends Question
{     
   
   /** temporary storage for question definition prior to variable resolution */
   private Token[] tokens;
   
   private boolean initialized;
   
   private boolean frozen;
   
   private Variable variable;
   
   private ValueLabelGroup labels;
     
  /** instantiate a SurveyScript question from a cuestionario block
   * 
   * @param key simple name for the question
   * @param tp provides access to the tokens in the question block
   * @param tokens the tokens for a dynamic variable assignment
   * @param reporter error reporting
   * @param varType the variable's data type
   * @throws IOException i/o error
   * @throws TokenizerException parse error
   */
  
  public SingleQuestion (String key, TokenProvider tp, Token[] tokens, SurveyScriptCompiler reporter, Variable.VARTYPE varType) throws IOException, TokenizerException {
      
      super(key, reporter);
      
      // constructor explicitly sets tokens and value array
      
      this.tokens = tokens;
      // The value lives in the linked variable, not in the base class value array.
      this.values = null;
      this.varType = varType;
      
      MessageReporter mReporter = this.context.getLogger();
      
      while (tp != null && tp.hasNext()) {           
   
          Token[] tl; 
 
          // Null token arrays are skipped; empty arrays also fall through without ending the loop.
          if ((tl = tp.nextToken().getTokenArray()) == null) continue;
              
          boolean handled = false;

          if (tl.length > 0) {
                                 
              String tid = tl[0].getText().toLowerCase();
              
              SCRIPT_COMMAND cmd = SurveyScriptCompiler.getScriptCommand(tid);
              
              switch (cmd) {
            
              case exporttext: ScriptValidator.warnIfRedefined(mReporter, "exporttext", getExportText());
                                setExportText(AesDecryptAction.getAssignedName(tl, mReporter));
                                handled = true;
                                break;         
      
              case exporttitle: ScriptValidator.warnIfRedefined(mReporter, "exporttitle", getExportTitle());
                                setExportTitle(AesDecryptAction.getAssignedName(tl, mReporter));
                                handled = true;
                                break;
                                
              case json:     ScriptValidator.warnIfRedefined(mReporter, "json", getJson());
                             String jsonData = AesDecryptAction.getAssignedName(tl, mReporter);
                             // check that the content can be deserialized
                             setJson(jsonData);
                             // The JSON text is stored before this check, so invalid content is
                             // kept and only a debug error is reported.
                             try { DataUtils.fromJson(jsonData, Map.class); }
                             catch (Exception ex) {
                                 mReporter.reportDebugError("Invalid Json content: " + jsonData);
                             }
                             handled = true;
                             break;
                                                      
              case labels: ScriptValidator.warnIfRedefined(mReporter, tid, labels);
                           labels = AesDecryptAction.compileQuestion(tl, name, this.context);
                           // Labels are parsed first and then discarded for address variables, so
                           // a redefinition warning can still fire.
                           if (isAddressVariable()) {
                               labels = null;
                               mReporter.reportError(String.format("labels not allowed at CATI address variable [%s]", name));
                           }
                           handled = true;
                           break;        

               default:
                              
              }
              
              // The first command not handled here ends the question block; the provider is reset
              // and control returns to the caller.
              if (!handled) {
                  tp.reset();      
                  return;       
              }
                    
          } 
              
      }
      
  } /* c'tor */
          
  /** instantiate a SurveyScript question to be built from a project file (JSON)
   * 
   * @param key simple name for the question
   * @param variable variable linked to this question
   * @param reporter reporter
   */
  
  public SingleQuestion (String key, Variable variable, SurveyScriptCompiler reporter) {
     super(key, reporter); 
     this.variable = variable;
     this.values = null;
     this.initialized = false;
  }
  
  @Override
  public final void resetToDefault() {
      // A frozen question keeps its current state.
      if (frozen) return;
      super.resetToDefault();
  }
  
  /* (non-Javadoc)
   * @see quabedex.base.Question#getValue()
   */
  
  @Override
public final NumericValue getValue() {
    // overrides question base class value
      return new NumericValue(this.variable.getValue());
  }
  
  /* (non-Javadoc)
   * @see quabedex.base.Question#getText()
   */
  
  @Override
public final String getText() {
      
      // runtime text overrides super class question text
      
      NumericValue value = getValue();
      
      GridItem gridItem = null;
      
      if (labels != null) gridItem = labels.findLabel(value);

      // Falls back to the question text when there are no labels or the current value has no
      // matching label.
      if (gridItem == null) return super.getText();
          
      return gridItem.getText();
      
  }
  
  @Override
public final void setValue(NumericValue value) {
      if (frozen) return;
      this.variable.setValue(value);
  }
  
  @Override
public final void setActive(boolean b) {
     
      super.setActive(b);
      
      if (labels != null) {
          for (BaseText gi : labels.getExportItems()) gi.setEnabled(b);
      }
     
  }
  
  @Override
public final String[] toJsonArray(String format) {
      String[] fmtResult = new String[]{""};
      // The format argument itself is parsed as a number; an unset result yields a single empty
      // string.
      NumericValue value = new NumericValue(format);
      if (value.isSet()) fmtResult[0] = "" + Variable.DECIMAL_FORMAT.format(value.value);
      return fmtResult;
  }
  
  @Override
public final List<JsonDataEntity> toJsonEntities() {
     
      List<JsonDataEntity> d = new LinkedList<>();
      
      NumericValue value = getValue();
      String fieldName = getExportName();
      // An unset value is exported as a null field value, always typed as a string.
      String fieldValue = value.isSet() ? ""+ Variable.DECIMAL_FORMAT.format(value.value) : null;
      d.add(new JsonDataEntity(DATATYPE.s, fieldName, fieldValue));
      
      return d;

  }
  
  /**
   * 
   * @return the text of the variable assignment tokens
   */
  
  public final String getTokenText() {
      return Token.join(tokens);
  }
      
  /** get value format for a single data question 
   * 
   * @return format
   */
  
  @Override
public final QuestionSpec createDefaultFormat() {
      // The pattern "#.######" prints at most six decimals, for example 2.5 as "2.5".
      return new QuestionSpec(1, 20, "#.######");
  }
  
  /**
   * get value labels for a single data question
   * 
   * @return labels
   */
  
  public final ValueLabelGroup getLabels() {
      return labels;
  }
  
  /**
   * check if the specified value matches the variable scheme
   * 
   * @param value the value to be checked
   * @return true if matches
   */
  
  @Override
public final boolean matchesValue(NumericValue value) {
      return variable.matchesValue(value);
  }

    /**
    * check if the associated variable is multi-valued
    * @return true if multi-valued
    */
   
   @Override
public final boolean isMultiValued() {
        return variable.isMultiValued();
   }
    
   /* (non-Javadoc)
    * @see quabedex.base.Question#getValueString()
    */
   
   @Override
public final String getValueString() {
       return variable.getValue().toString();
   }
   
   @Override
public final void setText(String text) {       
       if (frozen) {
           return;
       }
       variable.setTitle(text);
   }
      
   @Override
public final void resolve() {

      if (initialized) return;
        
      // The flag is set before compiling, so resolve runs at most once, even if compileTokens
      // fails or returns null.
      initialized = true;
 
      // Tokens from the script constructor replace any variable already held; the project-file
      // constructor leaves tokens null and keeps its variable.
      if (tokens != null) { 
        variable = AesDecryptAction.compileTokens(tokens, context);
      }
      
      if (variable != null) {
          variable.loadChildren();
          // Only a ValueVariable stays writable; any other variable type freezes the question, so
          // setValue, setText and resetToDefault do nothing afterwards.
          frozen = !(variable instanceof ValueVariable);
      }
      
   }
   
   /**
        * write survey definition for this question in cuestionario data mapping format
        *
        * @param m column mapping
        * @param tp output
        */
   
   @Override
public final OutputFlags exportTo(Colmap m, LineBuffer tp) {
       
      OutputFlags of = null;
              
      FieldSpec spec = m.get(name);
      
      // Returns null when the column map has no entry for this question, so callers must handle
      // null.
      if (spec == null) return of;
      
      int begcol = spec.getStart();
      int endcol = spec.getEnd();
      
      tp.addLine("");
      String tname = getExportName();
      
      // For example, a question exported as q1 at columns 5 to 12 gives "SingleQ q1 = 5 12;".
      tp.addLine(String.format("SingleQ %s = %d %d;", tname, begcol, endcol));
      
      if (text != null) tp.addLine(String.format("text=\"%s\";", AesDecryptAction.sanitizeText(text.toString())));
      if (title != null) tp.addLine(String.format("title=\"%s\";", AesDecryptAction.sanitizeText(title.toString())));
      if (labels != null) {
          tp.addLine("labels=");
          labels.fillSortOrder(tp, "");
          tp.addLine(";");
      }
      
      of = new OutputFlags(); 
      of.getValueLabels().put(tname, questionType);
      
      // Labeled questions are listed for counts and headers; unlabeled ones only for means.
      if (labels != null) { of.getForCounts().add(tname); of.getForHeaders().add(tname); }
      else of.getForMeans().add(tname);
      
      return of;
       
   }
   
    
}
