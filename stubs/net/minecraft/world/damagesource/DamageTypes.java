// Stand-in for Minecraft's DamageTypes (the game can't be had here): only what this mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares only ten of the game's damage-type keys and no bootstrap that registers their damage
 * types, whereas the game's DamageTypes declares many more.
 */
public interface DamageTypes {
    ResourceKey<DamageType> f_268631_ = key("in_fire");
    ResourceKey<DamageType> f_268468_ = key("on_fire");
    ResourceKey<DamageType> f_268444_ = key("freeze");
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268566_ = key("mob_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268464_ = key("player_attack");
    ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    ResourceKey<DamageType> f_268679_ = key("sonic_boom");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }
}
