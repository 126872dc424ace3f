/*
 * A survey variable whose value is free text held in a BaseText that the compiler registers as
 * "te_" plus the variable name. Every write goes through setText, which hands the text to the
 * BaseText and then reloads it. Reads use the BaseText's toString(). Export writes a variable
 * header plus optional text and title lines. JSON holds one text entity with double quotes
 * replaced by single quotes. A numeric value exists only when the text parses as a number.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;

public final class TextElement extends Question
{

  private BaseText content;

  @Override
  public Constant createState()
  {
    return new DefaultConstant();
  }

  public TextElement( final String name,
    final SurveyScriptCompiler ssc )
  {
    this( name, ssc, "", false );
  }

  public TextElement( final String name,
    final SurveyScriptCompiler ssc, boolean flagged )
  {
    this( name,
      ssc, "", flagged );
  }

  public TextElement( final String name,
    final SurveyScriptCompiler ssc,
    String content, boolean flagged )
  {
    super( name, ssc );
    this.varType = VARTYPE.TEXTELEMENT;
    if (content == null) content = "";
    // A null content is stored as an empty entry, so the text is never null here.
    this.content = ssc.addEntry( "te_" + this.name, content );
    setConstant( null );
    setVarIncFactory( null );
    this.flagged = flagged;
  }

  @Override
  public final void resetToDefault()
  {
    setText( "" );
  }

  @Override
  public final OutputFlags exportTo( Colmap colMap, LineBuffer buffer )
  {
    final String label = getExportName();

    final BaseText baseText = getTextLabel();
    final BaseText titleText = getTitleLabel();

    OutputFlags outputFlags = new OutputFlags();
    // Maps the export name to this variable's label for the value-label output.
    outputFlags.getValueLabels().put( label, this.label );

    writeVariableHeader( buffer, "", label, outputFlags, this.label );

    // The text and title lines are written only when the matching label exists, and each is passed
    // through sanitizeText first.
    if (baseText != null)
    {
      buffer.addLine( String.format( "%stext=\"%s\";", "",
        AesDecryptAction.sanitizeText( baseText.toString() ) ) );
    }

    if (titleText != null)
    {
      buffer.addLine( String.format( "%stitle=\"%s\";", "",
        AesDecryptAction.sanitizeText( titleText.toString() ) ) );
    }

    return outputFlags;
  }

  @Override
  public final int getLength()
  {
    return content.toString().length();
  }

  @Override
  public final String[] getJsonNames()
  {
    // The only JSON name is the export name prefixed with "@".
    String[] tokens = new String[] { "@" + getExportName() };

    return (tokens);
  }

  @Override
  public final String[] toJsonArray( final String token )
  {
    // Double quotes become single quotes before wrapping, so say "hi" becomes "say 'hi'".
    return (new String[] { "\"" + token.replaceAll( "\"", "'" ) + "\"" });
  }

  @Override
  public final List<JsonDataEntity> toJsonEntities()
  {
    final List<JsonDataEntity> rc = new LinkedList<>();

    String s = getExportName();
    String d = getText().replaceAll( "\"", "'" );
    rc.add( new JsonDataEntity( DATATYPE.t, s, d ) );

    return (rc);
  }

  @Override
  public final String getText()
  {
    return (content.toString());
  }

  @Override
  public final void setText( final String text )
  {
    // applyAnswer stores the text before onLoad runs, so onLoad sees the new value.
    content.applyAnswer( text, context );
    content.onLoad( context );
  }

  public final String getTrimmedText()
  {
    return (content.getFormatted( true, true ));
  }

  @Override
  public final void setActive( final boolean flag )
  {
    // Does nothing while content is null; otherwise it switches the BaseText, whose formatLabelled
    // returns null when disabled.
    if (content != null)
    {
      content.setEnabled( flag );
    }
  }

  @Override
  public final NumericValue getValue()
  {
    final String text = content.toString();
    // Text that AesDecryptAction does not accept as numeric gives a missing value.
    return ((AesDecryptAction.isNumeric( text ))
      ? new NumericValue( AesDecryptAction.parseDoubleValue( text ))
      : NumericValue.missing());
  }

  @Override
  public final String getDisplayText()
  {
    return (content.toString());
  }

  @Override
  public final void setValue( final String value )
  {
    setText( value );
  }

}
