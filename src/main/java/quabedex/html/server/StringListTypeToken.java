/*
 * Subclasses Gson's TypeToken so that the generic type List<String> is kept at runtime for
 * parsing.
 */
package quabedex.html.server;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class StringListTypeToken extends TypeToken<List<String>> {
		StringListTypeToken(SurveyAdminHandler handler) {}
	}
