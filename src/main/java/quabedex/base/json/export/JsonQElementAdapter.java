/*
 * Gson deserializer that reads the element's "type" string, converts it to a QTYPE constant and
 * picks the JsonQElement subclass to build. The context then deserializes the whole object as that
 * class.
 */
package quabedex.base.json.export;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import quabedex.base.enums.QTYPE;

/**
 * Deserializer choosing the element class from the json "type" field
 */
public class JsonQElementAdapter implements JsonDeserializer<JsonQElement>
{

    @Override
    public JsonQElement deserialize(JsonElement e, Type type, JsonDeserializationContext c)
    {
        JsonObject obj = e.getAsJsonObject();
        // A missing "type" key throws NullPointerException here, and a name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        String typ = ((JsonPrimitive)obj.get("type")).getAsString();
        QTYPE q = QTYPE.valueOf(typ);
        Class<?> cls = null;
        switch(q)
        {
        case block:
            cls = JsonBlock.class;
            break;
        // group, array and compute all map to JsonVariable.
        case group:
        case array:
        case compute:
            cls = JsonVariable.class;
            break;
        case screen:
            cls = JsonScreen.class;
            break;
        // Every other QTYPE value is built as a JsonQuestion.
        default:
            cls = JsonQuestion.class;
            break;
        }
        return c.deserialize(e, cls);
    }

}
