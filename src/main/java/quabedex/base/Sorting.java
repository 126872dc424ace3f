/*
 * Serializable pair of a quota field and a sort direction; only getters exist here, so a freshly
 * constructed instance returns null from both.
 */
package quabedex.base;

import java.io.Serializable;

import quabedex.base.enums.QUOTAFIELD;
import quabedex.base.enums.SORT_DIRECTION;

public class Sorting implements Serializable {

  private static final long serialVersionUID = -522684199807993643L;

  private QUOTAFIELD property;

  private SORT_DIRECTION direction;

  public final QUOTAFIELD getProperty() {
    return property;
  }

  public final SORT_DIRECTION getDirection() {
    return direction;
  }

}
