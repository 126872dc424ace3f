package quabedex.base.enums;

public enum MIXEDMODE
{
  /**
   * Uppercase mode names with lowercase undef; valueOf() is case-sensitive.
   */
  CAPI,
  CATI,
  CAWI,
  undef
  ;
}
