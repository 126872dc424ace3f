/*
 * Gson type token for List<String>, used when SurveyInfo reads shownQs.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class ShownQsTypeToken extends TypeToken<List<String>> {

  ShownQsTypeToken(final SurveyInfo parent) {
    super();
  }

}
