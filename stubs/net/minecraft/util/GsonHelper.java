// Stand-in for Minecraft's GsonHelper (the game can't be had here): only what this mod uses.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    private static JsonElement member(JsonObject o, String name) {
        // These messages are shorter than the game's, which also name the expected type when a
        // member is missing and the kind of value found on a mismatch.
        if (!o.has(name)) throw new JsonSyntaxException("Missing " + name);
        return o.get(name);
    }

    private static void primitive(JsonElement e, String name, String what) {
        if (e == null || !e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be a " + what);
    }

    public static String m_13805_(JsonElement e, String name) {
        primitive(e, name, "string");
        return e.getAsString();
    }
    public static String m_13906_(JsonObject o, String name) { return m_13805_(member(o, name), name); }

    public static float m_13915_(JsonObject o, String name) {
        JsonElement e = member(o, name);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + name + " to be a float");
        return e.getAsFloat();
    }
    public static float m_13820_(JsonObject o, String name, float fallback) { return o.has(name) ? m_13915_(o, name) : fallback; }

    public static int m_13927_(JsonObject o, String name) {
        JsonElement e = member(o, name);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + name + " to be an int");
        return e.getAsInt();
    }
    public static int m_13824_(JsonObject o, String name, int fallback) { return o.has(name) ? m_13927_(o, name) : fallback; }

    public static double m_144784_(JsonObject o, String name) {
        JsonElement e = member(o, name);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + name + " to be a double");
        return e.getAsDouble();
    }

    public static JsonObject m_13918_(JsonElement e, String name) {
        if (e == null || !e.isJsonObject()) throw new JsonSyntaxException("Expected " + name + " to be a JsonObject");
        return e.getAsJsonObject();
    }
    public static JsonObject m_13930_(JsonObject o, String name) { return m_13918_(member(o, name), name); }

    public static JsonArray m_13933_(JsonObject o, String name) {
        JsonElement e = member(o, name);
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + name + " to be a JsonArray");
        return e.getAsJsonArray();
    }
}
