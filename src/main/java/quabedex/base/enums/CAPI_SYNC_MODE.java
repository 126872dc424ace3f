/*
 * Fixed set of two CAPI sync mode constants: auto and manual.
 */
package quabedex.base.enums;

public enum CAPI_SYNC_MODE
{
  auto,
  manual
  ;
}
