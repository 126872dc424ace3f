/*
 * Captures the generic type List<Coordinates> as a Gson TypeToken, which lets NumCoordsFunction
 * obtain the Type it needs to read JSON into a typed list.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.Coordinates;

final class CoordinatesListToken extends TypeToken<List<Coordinates>> {

    CoordinatesListToken(final NumCoordsFunction object) {

    }

}
