package quabedex.base;

import java.util.Calendar;
import java.util.List;

import quabedex.base.json.data.JsonDataEntity;

/**
 * a date variable; a live variable is recomputed at each access,
 * otherwise the value is set at creation and reset
 */
class DateVariable extends Question {

  /**
   * the date stamp
   */
  protected long value;

  /**
   * True for live data, false otherwise
   */
  private boolean dateNow;

  /**
   * creates a Date-type variable
   * @param name - the variable name
   * @param dateNow true for live data, false otherwise
   * @param script - the compiler object
   */
  DateVariable(String name,boolean dateNow,SurveyScriptCompiler script) {
    super(name,script);
    // Live variables recompute the stamp on each getValue; fixed ones are stamped once here and
    // again on reset.
    setSpec(new QuestionSpec(1,10,"0"));
    this.dateNow=dateNow;
    if(!this.dateNow) setToToday();
  }

  @Override
  public final String[] toJsonArray(String pfx) {
    // save
    boolean dateNow_=dateNow;
    // The live flag is switched off while serializing so that any getValue call made during it
    // returns the stored stamp instead of recomputing it; the flag is restored afterwards.
    dateNow=false;
    String[] entity=super.toJsonArray(pfx);
    dateNow=dateNow_;
    return entity;
  }

  @Override
  public final List<JsonDataEntity> toJsonEntities() {
    boolean dateNow_=dateNow;
    dateNow=false;
    List<JsonDataEntity> entities=super.toJsonEntities();
    dateNow=dateNow_;
    return entities;
  }

  @Override
  public final NumericValue getValue() {
    // Live variables refresh the stamp on every read, so two reads across midnight can differ.
    if(dateNow) setToToday();
    return new NumericValue(value);
  }

  @Override
  public final String getValueString() {
    return getValue().toString();
  }

  /**
   * sets the date value from a string
   * @param data - the value as string
   */
  @Override
  public final void setValue(String data) {
    // The stamp is replaced by the parsed number, even for a live variable, where the next
    // getValue overwrites it again.
    value=AesDecryptAction.parseIntSafe(data);
  }

  @Override
  public final void resetToDefault() {
    // live data
    if(!dateNow)
      setToToday();
  }

  @Override
  public OutputFlags exportTo(Colmap colmap,LineBuffer lbuf) {
    FieldSpec fspec=colmap.get(key);
    // Without a column in the map nothing is exported.
    if(fspec==null){
      return null;
    }

    int fstart=fspec.getStart();
    int len=fspec.getEnd();

    // variable declaration inline: Variable $var = <position> ...
    lbuf.addLine("Variable "+getName()+" = "+fstart+" "+len+";");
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

  /**
   * stores the today value
   */
  protected void setToToday() {
    Calendar cal=Calendar.getInstance();

    // Calendar.MONTH counts from 0, hence the +1; the result reads as the digits YYYYMMDD, e.g. 31
    // December of year Y gives 10000*Y+1231.
    value=10000L*cal.get(Calendar.YEAR)+100*(cal.get(Calendar.MONTH)+1)+cal.get(Calendar.DAY_OF_MONTH);
  }
}
