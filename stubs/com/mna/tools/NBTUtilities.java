// Stand-in for the magic mod's NBTUtilities (that mod can't be had here): only what this mod uses.
package com.mna.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public final class NBTUtilities {
    private NBTUtilities() {}

    /** JSON object to tag: objects nest, strings stay strings, booleans become bytes, whole numbers ints, others doubles. */
    public static CompoundTag fromJSON(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                tag.m_128365_(entry.getKey(), fromJSON(value.getAsJsonObject()));
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive p = value.getAsJsonPrimitive();
                if (p.isBoolean()) tag.m_128379_(entry.getKey(), p.getAsBoolean());
                else if (p.isNumber()) {
                    double d = p.getAsDouble();
                    if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) tag.m_128405_(entry.getKey(), (int) d);
                    else tag.m_128347_(entry.getKey(), d);
                } else tag.m_128359_(entry.getKey(), p.getAsString());
            }
        }
        return tag;
    }
}
