// Stand-in for Forge's CraftingHelper (the game can't be had here): only what this mod uses.
package net.minecraftforge.common.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public class CraftingHelper {
    /** True when the member is absent or every condition in its array holds (forge:mod_loaded, item_exists, not, and, or, true, false). */
    public static boolean processConditions(JsonObject json, String memberName, ICondition.IContext context) {
        if (!json.has(memberName)) return true;
        if (!json.get(memberName).isJsonArray()) throw new JsonSyntaxException("Expected " + memberName + " to be a JsonArray");
        // The context argument is ignored and only these condition types are known; Forge looks
        // each type up among its registered condition serializers, so a mod-added condition that
        // Forge accepts throws here.
        return all(json.getAsJsonArray(memberName));
    }

    private static boolean all(JsonArray conditions) {
        for (JsonElement e : conditions) if (!test(e.getAsJsonObject())) return false;
        return true;
    }

    private static boolean test(JsonObject c) {
        if (!c.has("type")) throw new JsonSyntaxException("Condition is missing its type");
        String type = c.get("type").getAsString();
        switch (type) {
            case "forge:mod_loaded": return ModList.get().isLoaded(c.get("modid").getAsString());
            case "forge:item_exists": return ForgeRegistries.ITEMS.containsKey(new ResourceLocation(c.get("item").getAsString()));
            case "forge:not": return !test(c.getAsJsonObject("value"));
            case "forge:and": return all(c.getAsJsonArray("values"));
            case "forge:or":
                for (JsonElement e : c.getAsJsonArray("values")) if (test(e.getAsJsonObject())) return true;
                return false;
            case "forge:true": return true;
            case "forge:false": return false;
            default: throw new JsonSyntaxException("Unknown condition type: " + type);
        }
    }
}
