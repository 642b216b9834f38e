// Stand-in for Minecraft's Attributes (the game can't be had here): only what this mod uses.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final Attribute f_22276_ = new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0).m_22084_(true);
    public static final Attribute f_22278_ = new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute f_22279_ = new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0).m_22084_(true);
    public static final Attribute f_22281_ = new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute f_22283_ = new RangedAttribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0).m_22084_(true);
    public static final Attribute f_22284_ = new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0).m_22084_(true);
    public static final Attribute f_22285_ = new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0).m_22084_(true);

    static {
        // In the game's attribute registry under these ids (data such as recipes names them by id).
        String[] names = {"max_health", "knockback_resistance", "movement_speed", "attack_damage", "attack_speed", "armor", "armor_toughness"};
        Attribute[] attributes = {f_22276_, f_22278_, f_22279_, f_22281_, f_22283_, f_22284_, f_22285_};
        for (int i = 0; i < names.length; i++) {
            net.minecraft.resources.ResourceLocation id = new net.minecraft.resources.ResourceLocation("minecraft", "generic." + names[i]);
            // An id already in the registry keeps its existing attribute; only missing ids are
            // registered, when this class is first loaded.
            if (!net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.containsKey(id))
                net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.register(id, attributes[i]);
        }
    }
}
