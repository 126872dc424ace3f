/*
 * Gson type token for Map<String, Integer>, used when SurveyInfo reads numScreenSubmits JSON.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class NumScreenSubmitsTypeToken extends TypeToken<Map<String, Integer>> {

  NumScreenSubmitsTypeToken(final SurveyInfo parent) {
    super();
  }

}
