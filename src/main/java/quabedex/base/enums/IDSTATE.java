/*
 * Five identifier state constants: active, cancelled, finished, fresh and undef.
 */
package quabedex.base.enums;

public enum IDSTATE
{
  active,
  cancelled,
  finished,
  fresh,
  undef
  ;
}
