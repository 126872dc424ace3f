/*
 * Abstract named text entry whose body comes from subclasses; it renders that body either as plain
 * "label text" or as a CSV row with optional TextFormat columns, and a disabled entry renders as
 * null. Two entries are equal when they share a non-empty label.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.misc.DataUtils;

public abstract class BaseText implements Named
{

  /**
   * When false, formatLabelled returns null so the entry is left out of output.
   */
  private boolean enabled = true;

  /**
   * Optional CSV metadata; while null, the four metadata columns are written as empty strings.
   */
  private TextFormat meta;

  protected String label;

  BaseText( final String label )
  {
    this.label = label;
  }

  public abstract String getBody();

  public abstract void applyAnswer( String value, SurveyScriptCompiler ssc );

  public void onLoad( final SurveyScriptCompiler ssc )
  {
    // NOP
  }

  public void collectItems( final List<NamedExpression> items )
  {
    // NOP
  }

  @Override
  public final String getName()
  {
    return (this.label);
  }

  public final void setEnabled( final boolean flag )
  {
    this.enabled = flag;
  }

  /**
   * useBody picks getBody(); otherwise toString() is used, so the result depends on how a subclass
   * overrides it.
   */
  public final String getFormatted( final boolean useBody, final boolean trim )
  {
    String rc = (useBody)
      ? getBody() : toString();

    if (trim) rc = rc.trim();
    return (rc);
  }

  public final String formatLabelled( final boolean csv )
  {
    final String content = getBody();

    // Null also results when DataUtils.isAnyEmpty reports the label or the body as empty.
    if (!this.enabled
      || DataUtils.isAnyEmpty( this.label, content )) return ((null));

    final StringBuilder sb = new StringBuilder();
    // Line feeds are dropped and each carriage return becomes a space, so "a\r\nb" gives "a b"
    // while "a\nb" gives "ab".
    for (int i = 0, j = content.length(); i < j; i++)
    {
      char c = content.charAt( i );
      if ((c != '\n') && (c != '\r'))
      {
        sb.append( c );
      }

      if (c == '\r')
      {
        sb.append( ' ' );
      }
    }

    final String text = sb.toString();
    // Plain form: label, one space, flattened body.
    if (!csv) return (this.label + " " + text);

    String metaLabel = "";
    String count = "";
    String suffix = "";
    String index = "";
    if (this.meta != null)
    {
      metaLabel = this.meta.getLabel();
      count = this.meta.getCount();
      suffix = this.meta.getSuffix();
      index = this.meta.getIndex();
    }

    return (DataUtils.toCsvRow(
      this.label, metaLabel, count, suffix, index, text ));
  }

  @Override
  public boolean equals( Object object )
  {
    if ((object == null)
      || !(object instanceof BaseText)) return (false);
    final BaseText other = (BaseText)object;
    // Entries with empty labels never compare equal, not even to themselves.
    if (DataUtils.isAnyEmpty( other.label, this.label )) return (false);
    return (this.label.equals( other.label ));
  }

  public final TextFormat getMeta()
  {
    return (this.meta);
  }

  public final void setMeta( final TextFormat meta )
  {
    this.meta = meta;
  }

}
