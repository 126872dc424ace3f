/*
 * Log levels keyed by one-character shortcuts; getInstance maps a character back to its level with
 * a linear scan over the constants.
 */
package quabedex.base.enums;

public enum LOGLEVEL
{
  ERROR('E'),
  INFO('I'),
  WARNING('W'),
  UNKNOWN('X');

  private final char shortcut;

  private LOGLEVEL(char shortcut)
  {
    this.shortcut = shortcut;
  }

  public static LOGLEVEL getInstance(char shortcut)
  {
    // The match is case-sensitive: 'e' or any unlisted character returns UNKNOWN.
    for (LOGLEVEL loglevel : LOGLEVEL.values())
      if (shortcut == loglevel.getShortcut())
        return loglevel;
    return UNKNOWN;
  }

  public final char getShortcut()
  {
    return this.shortcut;
  }
}
