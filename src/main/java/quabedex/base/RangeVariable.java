/*
 * Question whose value is a random integer between min and max, drawn at construction and drawn
 * again on every update.
 */
package quabedex.base;

final class RangeVariable extends Question {
  private int min;
  private int max;
  private int value;

  public RangeVariable(String name, int min, int max, SurveyScriptCompiler session) {
    super(name, session);
    this.min = min;
    this.max = max;
    this.setSpec(new QuestionSpec(1, 10, "0"));
    this.update();
  }

  @Override
  public final void update() {
    this.value = AesDecryptAction.randomInt(this.min, this.max);
  }

  @Override
  public final NumericValue getValue() {
    return new NumericValue(this.value);
  }

  @Override
  public final String getDisplayText() {
    return DECIMAL_FORMAT.format(this.value);
  }

  @Override
public final void setValue(String text) {
    // The parsed value holds only until the next update draws a new one.
    this.value = AesDecryptAction.parseIntSafe(text);
  }
}
