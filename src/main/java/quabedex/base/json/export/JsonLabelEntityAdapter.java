/*
 * Gson deserializer that chooses the concrete JsonLabelEntity subclass by looking at which keys
 * the JSON object contains, then lets the context build that class.
 */
package quabedex.base.json.export;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Deserializer choosing the label class from the json content
 */
public class JsonLabelEntityAdapter implements JsonDeserializer<JsonLabelEntity>
{

    @Override
    public JsonLabelEntity deserialize(JsonElement e, Type type, JsonDeserializationContext c)
    {
        JsonObject obj = e.getAsJsonObject();
        // JsonTextLabel is the fallback when no deciding key is found.
        Class<?> cls = JsonTextLabel.class;

        // Precedence runs labelvalue, then labelgroup, then splitcolumn, so an object with both
        // labelvalue and labelgroup becomes a JsonValueLabel.
        if (obj.has("labelvalue"))
            cls = JsonValueLabel.class;
        else if (obj.has("labelgroup"))
            cls = JsonLabelgroup.class;
        else
        {
            JsonElement el = obj.get("splitcolumn");
            // splitcolumn must be present and true; a false value keeps the text label.
            if (el != null && el.getAsBoolean())
                cls = JsonLabelSplit.class;
        }

        // Deserializes with the chosen subclass so that its own fields are filled.
        return c.deserialize(e, cls);
    }

}
