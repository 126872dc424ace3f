/*
 * Four data type constants: three single-letter ones plus unknown.
 */
package quabedex.base.enums;

public enum DATATYPE
{
  m,
  s,
  t,
  unknown
  ;
}
