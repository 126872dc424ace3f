/*
 * Gson type token capturing Set<String>; the constructor argument is ignored.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

final class StringSetType extends TypeToken<Set<String>>
{
	StringSetType(SurveyFileStore fileStore) {}
}
