/*
 * Uses the same flow as the file command, but fetches the evaluated path as remote text through
 * the survey's resource access and imports it as remote data; execute is inherited.
 */
package quabedex.base;

import quabedex.base.json.QJSONDataParser;

final class LoadJsonUrlCommand extends LoadJsonFileCommand {
  LoadJsonUrlCommand(String filename) {
    super(filename);
  }

  @Override
  public final void run() {
    try {
      String jsonUrl = filePath.toString();

      RessourceAccess ra = survey.getResourceAccess();

      // get data
      LineBuffer json = ra.findLoginByDetail(survey.getSurveyId(), jsonUrl, "UTF-8");

      if (json.isEmpty()) {
        return;
      }

      QJSONDataParser.importRemoteData(json.toString(), survey);

    } catch (Exception e) {
      // errors are ignored
    }
  }
}
