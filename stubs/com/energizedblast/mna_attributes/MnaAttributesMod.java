// Stand-in for the magic mod's attribute add-on's mod class (that mod can't be had here): only what this mod uses.
package com.energizedblast.mna_attributes;

import com.energizedblast.mna_attributes.registry.AttributeRegistry;
import com.energizedblast.mna_attributes.spells.AttributeSpellAdjusters;
import com.mna.api.spells.adjusters.SpellCastStage;
import com.mna.spells.SpellCaster;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Plumbing: the host constructs it; it attaches its attribute register, gives players its attributes and adjusts spell damage on each cast. */
@Mod(MnaAttributesMod.MODID)
public class MnaAttributesMod {
    public static final String MODID = "mna_attributes";

    public MnaAttributesMod(FMLJavaModLoadingContext context) {
        AttributeRegistry.ATTRIBUTES.register(context.getModEventBus());
        context.getModEventBus().addListener((EntityAttributeModificationEvent event) -> {
            event.add(EntityType.f_20532_, AttributeRegistry.SPELL_DAMAGE.get());
            event.add(EntityType.f_20532_, AttributeRegistry.SPELL_DAMAGE_MULTIPLIER.get());
            event.add(EntityType.f_20532_, AttributeRegistry.CAST_SPEED.get());
            event.add(EntityType.f_20532_, AttributeRegistry.MANA_REGEN.get());
        });
        SpellCaster.registerAdjuster(ctx -> ctx.stage == SpellCastStage.CASTING, AttributeSpellAdjusters::modifySpellDamageAttribute);
    }
}
