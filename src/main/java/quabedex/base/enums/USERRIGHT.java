package quabedex.base.enums;

/**
 * Einzelne Rechte eines Logins; welche Rolle welche Rechte hat, legt USERROLE fest.
 */
public enum USERRIGHT
{
  editdatasets,
  editsurvey,
  exportdata,
  translate,
  viewallsurveys,
  viewreporting
  ;
}
