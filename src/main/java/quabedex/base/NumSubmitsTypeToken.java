/*
 * Gson type token for Map<String, Integer>, used when SurveyInfo reads numSubmits JSON.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class NumSubmitsTypeToken extends TypeToken<Map<String, Integer>> {
  
  NumSubmitsTypeToken(final SurveyInfo parent) {
    super();
  }
  
}
