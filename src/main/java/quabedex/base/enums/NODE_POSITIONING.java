package quabedex.base.enums;

public enum NODE_POSITIONING
{
  fixed,
  random,
  sorted,
  /**
   * unspecified is a constant; valueOf() does not default to it.
   */
  unspecified
  ;
}
