package quabedex.base.json;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import quabedex.base.DataEntity;
import quabedex.base.NumericValue;
import quabedex.base.Question;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.misc.DataUtils;

/**
 * sets script variables from json data
 */
public final class QJSONDataParser {

	private QJSONDataParser() {
	}

	/**
	 * sets the variables named by the members of a json object: numbers set numeric values,
	 * strings set the text, arrays set the elements of an array variable
	 *
	 * @param json   the json object
	 * @param survey the script
	 */
	public static void importData(String json, SurveyScriptCompiler survey) {
		if (DataUtils.isAnyEmpty(json)) {
			return;
		}
		// Malformed text throws Gson's JsonSyntaxException, which isn't caught here. Members that
		// name no variable are skipped.
		JsonElement root = JsonParser.parseString(json);
		if (!root.isJsonObject()) {
			survey.getLogger().reportDebugError("json data: an object is expected");
			return;
		}
		for (Map.Entry<String, JsonElement> e : ((JsonObject) root).entrySet()) {
			Question q = survey.getVariable(e.getKey());
			if (q != null) {
				assign(q, e.getValue());
			}
		}
	}

	/**
	 * sets the variables of the raw form written by WriteJsonToSurvey (see JSonRawDataObject)
	 *
	 * @param json   the json text
	 * @param survey the script
	 */
	public static void importRemoteData(String json, SurveyScriptCompiler survey) {
		if (DataUtils.isAnyEmpty(json)) {
			return;
		}
		JSonRawDataObject data = DataUtils.fromJson(json, JSonRawDataObject.class);
		if (data == null || data.rvars == null) {
			return;
		}
		for (DataEntity entry : data.rvars) {
			Question q = survey.getVariable(entry.getKey());
			// Entries with a null value leave the variable unchanged.
			if (q != null && entry.getValue() != null) {
				q.setText(entry.getValue());
			}
		}
	}

	private static void assign(Question q, JsonElement value) {
		if (value == null || value.isJsonNull()) {
			// JSON null resets the variable to its default instead of leaving its value.
			q.resetToDefault();
		} else if (value.isJsonArray()) {
			StringBuilder sb = new StringBuilder();
			for (JsonElement el : (JsonArray) value) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				// Arrays become one space-separated value, and nested arrays and objects are
				// written as m, so [1, "a", [2]] gives "1 a m".
				sb.append(el.isJsonPrimitive() ? el.getAsString() : "m");
			}
			q.setValue(sb.toString());
		} else if (value.isJsonPrimitive()) {
			JsonPrimitive p = value.getAsJsonPrimitive();
			if (p.isNumber()) {
				q.setValue(new NumericValue(p.getAsDouble()));
			} else if (p.isBoolean()) {
				// Booleans are stored as numbers: true as 1, false as 0.
				q.setValue(new NumericValue(p.getAsBoolean() ? 1 : 0));
			} else {
				q.setText(p.getAsString());
			}
		} else {
			// A nested object is stored as its JSON text.
			q.setText(value.toString());
		}
	}
}
