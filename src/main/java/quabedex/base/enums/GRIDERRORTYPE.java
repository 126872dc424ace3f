/*
 * Two grid error type constants, all and nomissing, with no extra data.
 */
package quabedex.base.enums;

public enum GRIDERRORTYPE
{
  all,
  nomissing
  ;
}
