/*
 * Two counting direction constants, INC and DEC, with no extra data.
 */
package quabedex.base.enums;

public enum COUNT_DIRECTION
{
  INC,
  DEC
  ;
}
