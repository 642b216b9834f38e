// Stand-in for MagiChem's SublimationRecipe (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.recipe;

import com.aranaira.magichem.foundation.InfusionStage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class SublimationRecipe implements Recipe<SimpleContainer> {
    private final ResourceLocation id;
    private final ItemStack alchemyObject;
    private final List<InfusionStage> stages;

    public SublimationRecipe(ResourceLocation id, ItemStack alchemyObject, List<InfusionStage> stages) {
        this.id = id;
        this.alchemyObject = alchemyObject;
        this.stages = stages;
    }

    public ItemStack getAlchemyObject() { return alchemyObject; }

    // With copy set, each stage and its stacks are copies the caller may change.
    public List<InfusionStage> getStages(boolean copy) {
        if (!copy) return stages;
        List<InfusionStage> copies = new ArrayList<>();
        for (InfusionStage stage : stages) {
            List<ItemStack> items = new ArrayList<>();
            for (ItemStack stack : stage.componentItems) items.add(stack.m_41777_());
            copies.add(new InfusionStage(items));
        }
        return copies;
    }

    public static SublimationRecipe getSublimationRecipe(Level level, ItemStack query) {
        for (SublimationRecipe recipe : level.m_7465_().m_44013_(Type.INSTANCE))
            if (recipe.alchemyObject.m_41720_() == query.m_41720_()) return recipe;
        return null;
    }

    public boolean m_5818_(SimpleContainer container, Level level) { return false; }
    public ItemStack m_5874_(SimpleContainer container, RegistryAccess access) { return alchemyObject.m_41777_(); }
    public boolean m_8004_(int width, int height) { return true; }
    public ItemStack m_8043_(RegistryAccess access) { return alchemyObject; }
    public ResourceLocation m_6423_() { return id; }
    public RecipeSerializer<?> m_7707_() { return Serializer.INSTANCE; }
    public RecipeType<?> m_6671_() { return Type.INSTANCE; }

    public static class Type implements RecipeType<SublimationRecipe> {
        public static final Type INSTANCE = new Type();
        @Override public String toString() { return "magichem:sublimation"; }
    }

    public static class Serializer implements RecipeSerializer<SublimationRecipe> {
        public static final Serializer INSTANCE = new Serializer();

        // {"object": item, "stages": [{"components": [item, ...]}, ...]}
        public SublimationRecipe m_6729_(ResourceLocation id, JsonObject json) {
            List<InfusionStage> stages = new ArrayList<>();
            for (JsonElement stageJson : json.getAsJsonArray("stages")) {
                List<ItemStack> items = new ArrayList<>();
                for (JsonElement component : stageJson.getAsJsonObject().getAsJsonArray("components")) {
                    JsonObject wrapper = new JsonObject();
                    wrapper.add("c", component);
                    items.add(RecipeData.stack(wrapper, "c"));
                }
                stages.add(new InfusionStage(items));
            }
            return new SublimationRecipe(id, RecipeData.stack(json, "object"), stages);
        }

        public SublimationRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            CompoundTag nbt = buffer.m_130260_();
            List<InfusionStage> stages = new ArrayList<>();
            ListTag stageList = nbt.m_128437_("stages", 10);
            for (int i = 0; i < stageList.size(); i++) {
                CompoundTag stage = stageList.m_128728_(i);
                stages.add(new InfusionStage(RecipeData.loadAll(stage.m_128437_("components", 10))));
            }
            return new SublimationRecipe(id, RecipeData.load(nbt.m_128469_("alchemyObject")), stages);
        }

        public void m_6178_(FriendlyByteBuf buffer, SublimationRecipe recipe) {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("alchemyObject", RecipeData.save(recipe.alchemyObject));
            ListTag stageList = new ListTag();
            for (InfusionStage stage : recipe.stages) {
                CompoundTag stageTag = new CompoundTag();
                stageTag.m_128365_("components", RecipeData.saveAll(stage.componentItems));
                stageList.add(stageTag);
            }
            nbt.m_128365_("stages", stageList);
            buffer.m_130079_(nbt);
        }
    }
}
