/*
 * Two identifier source constants, filesystem and database, with no extra data.
 */
package quabedex.base.enums;

public enum ID_SOURCE
{
  filesystem,
  database
  ;
}
