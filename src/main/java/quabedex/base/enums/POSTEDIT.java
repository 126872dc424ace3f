/*
 * Three post-edit mode constants: all, none and opens, with no extra data.
 */
package quabedex.base.enums;

public enum POSTEDIT
{
  all,
  none,
  opens
  ;
}
