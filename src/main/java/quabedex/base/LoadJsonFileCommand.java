/*
 * Imports JSON data from a local file into the survey. execute must run first: it keeps the
 * compiler and compiles the path source into a text expression, which run then evaluates, reads as
 * UTF-8 and hands to the JSON parser.
 */
package quabedex.base;

import java.io.File;

import quabedex.base.json.QJSONDataParser;

class LoadJsonFileCommand implements Action {
  protected SurveyScriptCompiler survey;
  private String fileName; // source text of the file path expression

  protected BaseText filePath;

  LoadJsonFileCommand(String src) {
    fileName = src;
  }

  @Override
  public void run() {
    try {
      String filename = filePath.toString();
      File fp = new File(filename);

      // A missing file is not an error; nothing is imported.
      if (!fp.exists())
        return;

      // read file as-is
      LineBuffer b = new LineBuffer();
      b.loadFile(filename, "UTF-8");

      // now parse it
      QJSONDataParser.importData(b.toString(), survey);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void execute(SurveyScriptCompiler cmp) {
    this.survey = cmp;

    filePath = new TextExpression(null, fileName, survey);
    filePath.onLoad(survey);
  }
}
