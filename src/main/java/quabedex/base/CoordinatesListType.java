/*
 * Gson type token that captures the generic type List<Coordinates>, so JSON lists deserialize with
 * their element type.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.Coordinates;

final class CoordinatesListType extends TypeToken<List<Coordinates>> {

	/**
	 * Type token for List<Coordinates>
	 */
	CoordinatesListType(OpenQIndexedValue owner) {
	
	}
}
