/*
 * Gson type token for List<String>, used when SurveyInfo reads shownScreens.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class ShownScreensTypeToken extends TypeToken<List<String>> {

  ShownScreensTypeToken(final SurveyInfo parent) {
    super();
  }

}
