package quabedex.base;

/**
 * Temporary Numerical range for list selections
 */
final class ComparableRange implements Comparable {

  /**
   * Only low takes part in ordering; high is carried along for the selection but never compared.
   */
  public NumericValue low;
  public NumericValue high;

  /** used to flip the order for sorting descending */
  private boolean ascending;

  /**
   * Comparable Numeric Range
   * @param low - the first value
   * @param high - the last value
   * @param ascending - false if this is an inverted list range selection
   */
  ComparableRange(NumericValue low,NumericValue high,boolean ascending) {
    // New NumericValue instances are built from the arguments rather than keeping the caller's
    // objects.
    this.low=new NumericValue(low);
    this.high=new NumericValue(high);
    this.ascending=ascending;
  }

  @Override
  public final String toString() {
    return String.format("(%s|%s)",low,high);
  }


  @Override
  public final int compareTo(Object cr) {
    ComparableRange lcr=(ComparableRange)cr;

    ComparableRange cl=this;
    ComparableRange cr_=lcr;

    // The ascending flag of this instance decides the direction, so ranges in one sort should
    // share the same flag.
    if(ascending)
      return cl.low.compareValue(cr_.low);
    else
      return -cl.low.compareValue(cr_.low);
  }

}
