/*
 * Parses "Class@method arg..." text and calls that method by reflection with the compiler context,
 * a name, an index, a phase and the arguments.
 */
package quabedex.base;

import java.lang.reflect.Method;

import quabedex.base.tokenizer.Token;

final class PreFunction {
  
  private String funcClass;
  private String funcMethod;
  private String[] args = new String[0];
  
  PreFunction(final String textRepresentation, final MessageReporter reporter) {
    Token[] tokens = Token.tokenize(textRepresentation);
    if (tokens.length > 1) {
      this.args = new String[tokens.length - 1];
      for (int i = 1; i < tokens.length; i++) {
        this.args[i - 1] = tokens[i].getText();
      }
    }
    Token[] temp;
    // Needs exactly two '@' parts, e.g. "x.Y@run"; any other count leaves both targets null.
    if ((temp = Token.tokenize(tokens[0].getText(), '@')).length != 2) {
      if (reporter.isDebug()) {
        reporter.reportError("invalid prefunc");
      }
    } else {
      this.funcClass = "quabedex." + temp[0].getText();
      this.funcMethod = temp[1].getText();
    }
  }
  
  public void execute(final SurveyScriptCompiler context, final String name, final int index, final int phase) {
    Object[] objectArgs = {context, name, Integer.valueOf(index), Integer.valueOf(phase), this.args};
    final Class<?>[] paramTypes = new Class<?>[objectArgs.length];
    for (int i = 0; i < objectArgs.length; i++) {
      // Lookup uses runtime classes, so target parameters must be Integer, not int.
      paramTypes[i] = objectArgs[i].getClass();
    }
    try {
      final Class<?> clazz = Class.forName(this.funcClass);
      final Method m = clazz.getMethod(this.funcMethod, paramTypes);
      // A null receiver means a static method; any failure is logged, not thrown.
      m.invoke(null, objectArgs);
      
    } catch (Exception e) {
      context.getLogger().printException(e);
    }
  }
  
}
