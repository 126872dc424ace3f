/*
 * Three help text position constants: template, text and title, with no extra data.
 */
package quabedex.base.enums;

public enum HELPTEXT_POSITION
{
  template,
  text,
  title
  ;
}
