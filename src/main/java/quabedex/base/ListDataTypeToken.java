/*
 * Captures the generic type List<ListData> for Gson, so loadDatalist in TextRessourceStore can
 * read datalist JSON into typed entries.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.ListData;

final class ListDataTypeToken extends TypeToken<List<ListData>> {
	ListDataTypeToken(TextRessourceStore textRessourceStore) {
		super();
	}
}
