/*
 * Gson type token that keeps the List<Coordinates> generic type for JSON deserialization.
 */
package quabedex.html.qview;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.Coordinates;

final class CoordinatesListTypeToken extends TypeToken<List<Coordinates>> {

  CoordinatesListTypeToken(OpenQuestionView view) {}

}
