package quabedex.base.enums;

public enum NODE_ATTRIBUTE
{
  filter,
  nomissing,
  random,
  /**
   * Camel-case names; valueOf() needs the exact case, e.g. sortId.
   */
  sortId,
  sortOrder
  ;
}
