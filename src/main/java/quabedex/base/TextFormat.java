/*
 * Holds the CSV metadata columns for a BaseText. The getters turn a null string or a zero number
 * into "", so zero counts as unset.
 */
package quabedex.base;

public final class TextFormat
{

  private int count, index;

  private String label, suffix;

  public TextFormat( final String label, final int count )
  {
    this.label = label;
    this.count = count;
  }

  public final String getLabel()
  {
    return (label == null) ? "" : label;
  }

  public final String getSuffix()
  {
    return (suffix == null) ? "" : suffix;
  }

  public final void setSuffix( final String suffix )
  {
    this.suffix = suffix;
  }

  /**
   * A count of 0 gives "" and a count of 3 gives "3".
   */
  public final String getCount()
  {
    return ((count == 0) ? "" : count + "");
  }

  public final String getIndex()
  {
    return ((index == 0) ? "" : index + "");
  }

  public final void setIndex( final int index )
  {

    this.index = index;
  }

}
