package quabedex.base.enums;

public enum LABELTYPE
{
  /**
   * Alphabetical order; ordinal() and values() follow the declaration order.
   */
  group,
  split,
  text,
  value
  ;
}
