/*
 * Mutable holder of an identifier's index, timestamp, state, label and done flag.
 */
package quabedex.base;

import quabedex.base.enums.IDSTATE;

public final class IdentifierState {
  public int index;
  public long timestamp;
  public IDSTATE state;
  public String label;
  public boolean done = false;

  public IdentifierState() {}
}
