/*
 * Three identifier mode constants, each named by a single letter.
 */
package quabedex.base.enums;

public enum IDMODE
{
  m,
  s,
  t
  ;
}
