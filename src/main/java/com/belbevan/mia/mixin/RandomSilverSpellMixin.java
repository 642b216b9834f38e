/*
 * Filters the two registry walks in the random Silver Spell loot function, the first over Shapes
 * and the second over Components. Each walk is given a consumer that drops Silver Spell parts
 * registered under the mia namespace and forwards everything else. The forwarding consumer is the
 * one the original code passed in, so the rest of the selection logic stays as it was.
 */
package com.belbevan.mia.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.loot.RandomSilverSpell;

import java.util.function.Consumer;

import net.minecraftforge.registries.IForgeRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Removes MIA-owned Silver Spell candidates before random selection.
 *
 * <p>Only Silver Spell Shapes or Components from the {@code mia} namespace are
 * excluded. Other mods' Silver Spell parts remain selectable.</p>
 */
@Mixin(RandomSilverSpell.class)
public abstract class RandomSilverSpellMixin {

    /**
     * Ordinal 0 is the first forEach in run, whose entries are filtered as Shapes.
     */
    @WrapOperation(
            method = "run",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/registries/IForgeRegistry;forEach(Ljava/util/function/Consumer;)V",
                    ordinal = 0,
                    remap = false
            )
    )
    private void mia$excludeMiaSilverShapes(
            IForgeRegistry registry,
            Consumer consumer,
            Operation<Void> original) {
        // An entry is dropped only if it is a Shape, is a Silver Spell, and has the namespace mia.
        // Failing any one of these forwards it, including entries of any other type.
        Consumer filteredConsumer = value -> {
            if (value instanceof Shape shape
                    && shape.isSilverSpell()
                    && "mia".equals(shape.getRegistryName().m_135827_())) {
                return;
            }
            consumer.accept(value);
        };
        original.call(registry, filteredConsumer);
    }

    /**
     * Ordinal 1 is the second forEach in run, whose entries are filtered as Components.
     */
    @WrapOperation(
            method = "run",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/registries/IForgeRegistry;forEach(Ljava/util/function/Consumer;)V",
                    ordinal = 1,
                    remap = false
            )
    )
    private void mia$excludeMiaSilverComponents(
            IForgeRegistry registry,
            Consumer consumer,
            Operation<Void> original) {
        // Same three-part test as for Shapes, applied to SpellEffect entries. Non-Silver mia
        // Components and Silver Components from other namespaces are still forwarded.
        Consumer filteredConsumer = value -> {
            if (value instanceof SpellEffect component
                    && component.isSilverSpell()
                    && "mia".equals(component.getRegistryName().m_135827_())) {
                return;
            }
            consumer.accept(value);
        };
        original.call(registry, filteredConsumer);
    }
}
