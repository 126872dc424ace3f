/*
 * Gson type token for List<NextScreenJump>, which SurveyInfo passes to DataUtils.fromJson when
 * reading nextScreens.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.NextScreenJump;

final class NextScreensTypeToken extends TypeToken<List<NextScreenJump>> {
  
  NextScreensTypeToken(final SurveyInfo parent) {
    super();
  }
  
}
