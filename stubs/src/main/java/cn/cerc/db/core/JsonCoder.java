// Part of the replacement of the cn.cerc web framework: JSON text of rows and data sets, through gson.
package cn.cerc.db.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Map;

public class JsonCoder {
    private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .registerTypeHierarchyAdapter(Datetime.class, (JsonSerializer<Datetime>) (src, type, ctx) -> new JsonPrimitive(src.toString()))
            .registerTypeAdapter(Datetime.class, (JsonDeserializer<Datetime>) (json, type, ctx) -> new Datetime(
                    java.time.LocalDateTime.parse(json.getAsString(), Datetime.FORMAT)))
            .create();

    public static Gson gson() {
        return gson;
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    static void fill(DataRow row, String json) {
        fill(row, JsonParser.parseString(json).getAsJsonObject());
    }

    static void fill(DataRow row, JsonObject object) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet())
            row.items().put(entry.getKey(), toValue(entry.getValue()));
    }

    private static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull())
            return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean())
                return primitive.getAsBoolean();
            if (primitive.isNumber()) {
                double d = primitive.getAsDouble();
                if (d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE)
                    return (int) d;
                return d;
            }
            return primitive.getAsString();
        }
        return element.toString();
    }
}
