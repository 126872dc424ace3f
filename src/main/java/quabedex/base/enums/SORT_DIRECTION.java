package quabedex.base.enums;

/**
 * sort direction of a table column (quota table)
 */
public enum SORT_DIRECTION
{
  ASC,
  DESC
}
