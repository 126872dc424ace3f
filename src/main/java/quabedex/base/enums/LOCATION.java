package quabedex.base.enums;

public enum LOCATION
{
  /**
   * Lowercase names; name() yields exactly these strings.
   */
  doc,
  gtc,
  surveyroot,
  text
  ;
}
