package quabedex.base.enums;

/**
 * the columns of the quota table a client can sort by
 */
public enum QUOTAFIELD
{
  name,
  description,
  current,
  target
}
