/*
 * Two container layout constants, column and row, with no extra data.
 */
package quabedex.base.enums;

public enum CONTAINER
{
  column,
  row
  ;
}
