/*
 * Variable that stands for one member of a VariableArray, chosen by a compiled index expression.
 * Each overridden accessor calls selectCurrent first, which evaluates the index again each time.
 * The member that gets read or changed therefore follows the index's value at the moment of the
 * call, not at construction.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

public final class IndexedVariable extends Variable {
  private Variable indexExpr;
  private VariableArray list;

  IndexedVariable(final VariableArray varList, final Token[] indexArgs, final SurveyScriptCompiler compiler) {
    super(compiler);
    list = varList;
    // The index tokens are compiled once here and then evaluated again on every access.
    indexExpr = AesDecryptAction.compileTokens(indexArgs, compiler);
  }  

  public final Question selectCurrent() {
    int id;
    // Adding 0.001 before truncating protects against floating-point results that fall just below
    // a whole number; for example, 2.9995 becomes 3.0005 and then 3.
    id = (int)(indexExpr.getValue().value + 0.001);
    // Only in debug mode are zero and negative indices clamped to 1; in other modes they are
    // passed to getVariable unchanged.
    if (context.getLogger().isDebug() && id <= 0) {
      id = 1;
    }
    return list.getVariable(id);
  }

  public final VariableArray getList() {
    return list;
  }

  // ------ access methods that delegate to the selected member question
  @Override
  public final boolean matchesValue(final NumericValue answer) {
    return selectCurrent().matchesValue(answer);
  }

  @Override
  public final NumericValue getValue(final int index) {
    return selectCurrent().getValue(index);
  }

  @Override
  public final NumericValue getValue() {
    return selectCurrent().getValue();
  }

  @Override
  public final int getColumnCount() {
    return selectCurrent().getColumnCount();
  }

  @Override
  public final int getRowCount() {
    return selectCurrent().getRowCount();
  }

  @Override
  public final NumericValue getDefaultValue() {
    return selectCurrent().getDefaultValue();
  }

  @Override
  public final NumericValue getValueOrMin() {
    return selectCurrent().getValueOrMin();
  }

  @Override
  public final String toIntegerString() {
    final Variable current;
    // toIntegerString checks whether selectCurrent returned null and gives an empty string in that
    // case.
    if ((current = selectCurrent()) == null) {
      return "";
    }
    return current.toIntegerString();
  }

  @Override
  public final boolean isMultiValued() {
    return selectCurrent().isMultiValued();
  }

  @Override
  public final boolean isRequired() {
    return selectCurrent().isRequired();
  }


  @Override
  public final void resetToDefault() {
    selectCurrent().resetToDefault();
  }

  @Override
  public final void setValue(final NumericValue value) {
    selectCurrent().setValue(value);
  }

  @Override
  public final void setTitle(final String value) {
    selectCurrent().setTitle(value);
  }

  @Override
  public final void setText(final String value) {
    selectCurrent().setText(value);
  }

  @Override
  public final String toString() {
    return selectCurrent().toString();
  }

  @Override
  public final String getDisplayText() {
    return selectCurrent().getDisplayText();
  }

  @Override
  public final boolean isInRange(final NumericValue lower, final NumericValue upper) {
    return selectCurrent().isInRange(lower, upper);
  }

  @Override
  public final boolean isHidden() {
    return selectCurrent().isHidden();
  }

  @Override
  public final boolean isAnswerable() {
    return selectCurrent().isAnswerable();
  }

}
