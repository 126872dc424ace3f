/*
 * Holds a free-text script variable as a String that starts empty and is reset to empty. Numeric
 * reads parse the text when it looks like a number and otherwise give a missing value, while
 * numeric writes store the number's text form. JSON output swaps double quotes for single quotes,
 * and export writes an alpha variable declaration with optional text and title lines for the
 * mapped column.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;

/**
 * a string variable always has a live value, default: an empty string
 */
public class StringVariable extends Question {

  /** the string value */
  protected String value="";

  /**
   * creates a StringVariable object
   * @param name - the variable name
   * @param script - the compiler object
   */
  public StringVariable(String name,SurveyScriptCompiler script){
    super(name,script);
    spec=new OpenQuestionSpec();
  }

  @Override
  public final void setValueFrom(NumericValue numericValue) {
    value=numericValue.toString();
  }

  @Override
  public final QuestionSpec createDefaultFormat() {
    return new OpenQuestionSpec();
  }

  @Override
  public final String[] getJsonNames() {
    return new String[]{"@"+getName()};
  }

  @Override
  public final String[] toJsonArray(String pfx) {
    // The prefix argument, not the stored value, is written as the quoted array entry.
    return new String[]{"\""+pfx.replaceAll("\"","'")+"\""};
  }

  @Override
  public final List<JsonDataEntity> toJsonEntities() {
    List<JsonDataEntity> entities=new LinkedList<JsonDataEntity>();
    String type=getName();
    String data=getValueString().replaceAll("\"","'");
    entities.add(new JsonDataEntity(DATATYPE.t,type,data));
    return entities;
  }

  @Override
  public final NumericValue getValue() {
    String str=getValueString();
    // maybe a number
    if(AesDecryptAction.isNumeric(str)) {
      return new NumericValue(AesDecryptAction.parseDoubleValue(str));
    } else
      // empty or not a number
      return NumericValue.missing();
  }

  @Override
  public final int getLength() {
    // setValue accepts null, so a null value counts as length 0 here.
    return value==null?0:value.length();
  }

  @Override
  public String getValueString() {
    return value;
  }

  @Override
  public String getDisplayText() {
    return value;
  }

  @Override
  public void setValue(String data) {
    value=data;
  }

  @Override
  public void resetToDefault() {
    setValue("");
  }

  @Override
  public final OutputFlags exportTo(Colmap colmap,LineBuffer lbuf) {
    FieldSpec fspec=colmap.get(key);
    // Variables without a column mapping write no lines.
    if(fspec==null){
      return null;
    }

    int fstart=fspec.getStart();
    // The field's end value is written as the second position number of the declaration.
    int len=fspec.getEnd();

    // variable declaration inline: Variable $var=alpha <position> ...
    lbuf.addLine("Variable "+getName()+" = alpha "+fstart+" "+len+";");
    // text and add output
    BaseText txt=getTextLabel();
    BaseText ttl=getTitleLabel();

    if(txt!=null){
      lbuf.addLine(String.format("text=\"%s\";",AesDecryptAction.sanitizeText(txt.toString())));
    }
    if(ttl!=null){
      lbuf.addLine(String.format("title=\"%s\";",AesDecryptAction.sanitizeText(ttl.toString())));
    }
    return null;
  }

}
