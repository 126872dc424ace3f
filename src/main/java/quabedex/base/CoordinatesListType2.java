/*
 * Gson type token that carries List<Coordinates>, so FieldSpec can deserialize plot data into a
 * typed list.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.json.model.Coordinates;

final class CoordinatesListType2 extends com.google.gson.reflect.TypeToken<List<Coordinates>> {
	CoordinatesListType2(final FieldSpec fieldSpec) {
		super();
	}
}
