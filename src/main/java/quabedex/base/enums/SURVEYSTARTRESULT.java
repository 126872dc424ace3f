package quabedex.base.enums;

/**
 * Ergebnis eines Interviewstarts (action=startsurvey).
 */
public enum SURVEYSTARTRESULT
{
  badpassword
  ;
}
