/*
 * A ritual that raises a bound sword ("vowblade") one level, using recipe stages, materia drawn
 * from four containers and a timed visual sequence. modifyRitualReagentsAndPatterns swaps the
 * DYNAMIC_INGREDIENT placeholder for the next stage's ingredient ids. canRitualStart then checks
 * the caster, the containers, the sword on the dynamic-source rune, ownership, level, wisdom, rune
 * items and materia amounts. matchReagents repeats the key checks on the collected reagents and
 * returns them to the world on failure. applyRitualEffect drains materia and writes the upgraded
 * copy. It then spawns ResonantHeartVFXEntity and queues materia streams after 10 ticks and the
 * item presentation after 170.
 */
package com.belbevan.mia.ritual;

import com.aranaira.magichem.block.entity.MateriaJarBlockEntity;
import com.aranaira.magichem.block.entity.MateriaVesselBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractMateriaStorageSingleTypeBlockEntity;
import com.aranaira.magichem.entities.ShlorpEntity;
import com.aranaira.magichem.foundation.enums.ShlorpParticleMode;
import com.aranaira.magichem.item.MateriaItem;
import com.aranaira.magichem.registry.EntitiesRegistry;
import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.recipe.ResonantHeartRecipe;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.util.WisdomUnlocks;
import com.belbevan.mia.vowblade.VowbladeData;
import com.mna.api.ManaAndArtificeMod;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;
import com.mna.api.rituals.IRitualContext;
import com.mna.api.rituals.RitualBlockPos;
import com.mna.api.rituals.RitualEffect;
import com.mna.api.timing.DelayedEventQueue;
import com.mna.api.timing.TimedDelayedEvent;
import com.mna.blocks.tileentities.ChalkRuneTile;
import com.mna.items.ItemInit;
import com.mna.tools.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class RitualEffectResonantHeart extends RitualEffect {
    public static final ResourceLocation RITUAL_ID = MnAIntegratedAdventures.id("rituals/resonant_heart");
    public static final ResourceLocation DYNAMIC_INGREDIENT = MnAIntegratedAdventures.id("dynamic_resonant_ingredient");
    private static final int VFX_HEIGHT = 2;
    /**
     * Equals the VFX entity's 10 + 156 + 4 phases, so the item appears right after the final
     * burst.
     */
    private static final int VFX_TOTAL_TICKS = 170;

    public RitualEffectResonantHeart() {
        super(RITUAL_ID);
    }

    @Override
    protected boolean modifyRitualReagentsAndPatterns(ItemStack dataStack, IRitualContext context) {
        ResonantHeartRecipe recipe = ResonantHeartRecipe.find(context.getLevel(), dataStack);
        if (recipe == null) return false;
        VowbladeData.Data data = VowbladeData.read(dataStack);
        // A sword without vowblade data counts as level 0, so its first ritual uses stage 1.
        int currentLevel = data == null ? 0 : data.level();
        ResonantHeartRecipe.Stage stage = recipe.stage(currentLevel + 1);
        // No stage for the next level means the recipe has no further upgrade, and the pattern is
        // left unchanged.
        if (stage == null) return false;
        NonNullList<ResourceLocation> replacements = NonNullList.m_122779_();
        stage.ingredients().forEach(ingredient -> replacements.add(ingredient.id()));
        context.replaceReagents(DYNAMIC_INGREDIENT, replacements);
        return true;
    }

    @Override
    public Component canRitualStart(IRitualContext context) {
        // A non-server caster or level is refused outright, because the checks below read block
        // entities and spawn particles through ServerLevel.
        if (!(context.getCaster() instanceof ServerPlayer player) || !(context.getLevel() instanceof ServerLevel level)) {
            return Component.m_237115_("feedback.ritual.resonant_heart.server_player");
        }
        var positions = context.getAllPositions();
        StorageScan storage = scanStorage(level, context.getCenter());
        // The containers are checked before anything else. When any is missing, red particles mark
        // each empty spot before the refusal.
        if (!storage.allPresent()) {
            showMissingStorage(level, storage);
            return Component.m_237115_("feedback.ritual.resonant_heart.missing_materia_container");
        }
        // With no pattern positions there is nothing further to check, so starting is allowed.
        if (positions.isEmpty()) return null;
        ItemStack sword = sourceSword(level, positions);
        ResonantHeartRecipe recipe = sword.m_41619_() ? null : ResonantHeartRecipe.find(level, sword);
        if (recipe == null) return Component.m_237115_("feedback.ritual.resonant_heart.no_fate");
        VowbladeData.Data existing = VowbladeData.read(sword);
        // A blade bound to someone else cannot be upgraded by this caster. An unbound one can be
        // claimed.
        if (existing != null && !existing.owner().equals(player.m_20148_())) {
            return Component.m_237115_("feedback.ritual.resonant_heart.bound_to_other");
        }
        int currentLevel = existing == null ? 0 : existing.level();
        // Level 4 is the cap, so stages 1 to 4 are the most the ritual ever requests.
        if (currentLevel >= 4) return Component.m_237115_("feedback.ritual.resonant_heart.max_level");
        // Wisdom must exceed the current level; for example, going from level 2 to 3 needs wisdom
        // of at least 3.
        if (WisdomUnlocks.getPlayerWisdom(player) <= currentLevel) return Component.m_237115_("feedback.ritual.resonant_heart.wisdom_not_enough");
        ResonantHeartRecipe.Stage stage = recipe.stage(currentLevel + 1);
        if (stage == null || !matchesStageIngredients(level, positions, stage)) return Component.m_237115_("feedback.ritual.resonant_heart.invalid_ingredient");
        if (!hasMateria(storage, stage)) return Component.m_237115_("feedback.ritual.resonant_heart.insufficient_materia");
        return null;
    }

    @Override
    protected boolean matchReagents(IRitualContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return false;
        // The sword is whichever collected stack has a recipe, not necessarily the one that sat on
        // the dynamic-source rune.
        ItemStack sword = findCollectedSword(level, context.getCollectedReagents());
        ResonantHeartRecipe recipe = sword.m_41619_() ? null : ResonantHeartRecipe.find(level, sword);
        ServerPlayer player = context.getCaster() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        VowbladeData.Data data = VowbladeData.read(sword);
        int currentLevel = data == null ? 0 : data.level();
        ResonantHeartRecipe.Stage stage = recipe == null ? null : recipe.stage(currentLevel + 1);
        // Only the materia amounts are checked here, not whether all four containers exist. A
        // missing container simply adds no stock.
        if (recipe == null || stage == null || player == null || !hasMateria(scanStorage(level, context.getCenter()), stage)) {
            // Reagents go back into the world only when the caster is a ServerPlayer.
            if (player != null) returnReagentsToWorld(context);
            return false;
        }
        return true;
    }

    @Override
    protected boolean applyRitualEffect(IRitualContext context) {
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getCaster() instanceof ServerPlayer player)) return false;
        ItemStack source = findCollectedSword(level, context.getCollectedReagents());
        ResonantHeartRecipe recipe = source.m_41619_() ? null : ResonantHeartRecipe.find(level, source);
        VowbladeData.Data existing = VowbladeData.read(source);
        int currentLevel = existing == null ? 0 : existing.level();
        ResonantHeartRecipe.Stage stage = recipe == null ? null : recipe.stage(currentLevel + 1);
        StorageScan storage = scanStorage(level, context.getCenter());
        // Everything is rechecked at application time, since the containers or the sword may have
        // changed during the ritual.
        if (recipe == null || stage == null || !storage.allPresent() || !hasMateria(storage, stage)) return false;
        List<ConsumedMateria> consumed = drainMateria(storage, stage);
        // The blade's identity survives an upgrade only when the caster already owns it. Otherwise
        // a fresh UUID is bound.
        UUID bladeUuid = existing != null && existing.owner().equals(player.m_20148_()) ? existing.blade() : UUID.randomUUID();
        ItemStack output = source.m_41777_();
        // The upgraded item is a one-item copy of the collected sword, carrying the new level and
        // the stage's attributes.
        output.m_41764_(1);
        VowbladeData.write(output, player.m_20148_(), bladeUuid, currentLevel + 1, stage.attributes());
        VowbladeData.assignBlade(player, bladeUuid);

        ResonantHeartVFXEntity vfx = new ResonantHeartVFXEntity(EntityRegistry.RESONANT_HEART_VFX.get(), level);
        // The effect is centred on the ritual block's x and z, so its particle point lines up with
        // the shlorp target and the presented item.
        vfx.m_6034_(context.getCenter().m_123341_() + 0.5, context.getCenter().m_123342_(), context.getCenter().m_123343_() + 0.5);
        vfx.configure();
        level.m_7967_(vfx);

        // Materia streams start after 10 ticks, the same length as the VFX wait, so they fly while
        // the build-up runs.
        DelayedEventQueue.pushEvent(level, new TimedDelayedEvent("mia_resonant_heart_shlorps", 10,
                new ShlorpPayload(level, context.getCenter(), consumed), (identifier, payload) -> spawnShlorps(payload)));
        // The flag records whether this was the first binding (level 0), which picks the message
        // sent at presentation.
        DelayedEventQueue.pushEvent(level, new TimedDelayedEvent("mia_resonant_heart_present", VFX_TOTAL_TICKS,
                new PresentationPayload(level, context.getCenter(), output, player.m_20148_(), currentLevel == 0),
                (identifier, payload) -> presentItem(payload)));
        return true;
    }

    @Override
    public boolean spawnRitualParticles(IRitualContext context) {
        return true;
    }

    @Override
    protected int getApplicationTicks(IRitualContext context) {
        // 180 ticks leaves 10 ticks after the presentation event at 170.
        return VFX_TOTAL_TICKS + 10;
    }

    /**
     * Rune items are matched by position order. Ingredient i is compared with the i-th non-dynamic
     * present position in the order getAllPositions gives, and any extra positions are ignored.
     */
    private static boolean matchesStageIngredients(Level level, List<RitualBlockPos> positions, ResonantHeartRecipe.Stage stage) {
        var resolved = new java.util.ArrayList<RitualBlockPos>();
        for (RitualBlockPos position : positions) {
            if (!position.isPresent() || position.getReagent().isDynamicSource()) continue;
            // Placeholder positions, whether dynamic or still carrying DYNAMIC_INGREDIENT, are
            // left out so only concrete runes are compared.
            if (position.getReagent().isDynamic() || position.getReagent().getResourceLocation().equals(DYNAMIC_INGREDIENT)) continue;
            resolved.add(position);
        }
        if (resolved.size() < stage.ingredients().size()) return false;
        for (int index = 0; index < stage.ingredients().size(); index++) {
            ResonantHeartRecipe.IngredientSpec expected = stage.ingredients().get(index);
            RitualBlockPos position = resolved.get(index);
            BlockEntity blockEntity = level.m_7702_(position.getBlockPos());
            // A rune passes only if it is a ChalkRuneTile, its displayed item matches and its
            // count is at least the required count. A larger stack is accepted.
            if (!(blockEntity instanceof ChalkRuneTile rune) || !expected.matches(rune.getDisplayedItem())
                    || rune.getDisplayedItem().m_41613_() < expected.count()) return false;
        }
        return true;
    }

    /**
     * Returns a copy of the item on the first present dynamic-source rune, or ItemStack.f_41583_
     * when there is none.
     */
    private static ItemStack sourceSword(Level level, List<RitualBlockPos> positions) {
        for (RitualBlockPos position : positions) {
            if (position.isPresent() && position.getReagent().isDynamicSource()) {
                BlockEntity blockEntity = level.m_7702_(position.getBlockPos());
                if (blockEntity instanceof ChalkRuneTile rune) return rune.getDisplayedItem().m_41777_();
            }
        }
        return ItemStack.f_41583_;
    }

    private static ItemStack findCollectedSword(Level level, List<ItemStack> collected) {
        for (ItemStack stack : collected) if (!stack.m_41619_() && ResonantHeartRecipe.find(level, stack) != null) return stack;
        return ItemStack.f_41583_;
    }

    private static StorageScan scanStorage(Level level, BlockPos center) {
        List<StorageSlot> slots = new java.util.ArrayList<>();
        // The four containers sit two blocks out along x and z at the centre's height, one on each
        // side.
        for (BlockPos offset : new BlockPos[]{new BlockPos(-2,0,0), new BlockPos(0,0,-2), new BlockPos(0,0,2), new BlockPos(2,0,0)}) {
            BlockPos position = center.m_121955_(offset);
            BlockEntity blockEntity = level.m_7702_(position);
            // Any block entity other than a materia jar or vessel counts as a missing container.
            AbstractMateriaStorageSingleTypeBlockEntity storage = blockEntity instanceof MateriaJarBlockEntity || blockEntity instanceof MateriaVesselBlockEntity
                    ? (AbstractMateriaStorageSingleTypeBlockEntity)blockEntity : null;
            slots.add(new StorageSlot(position, storage));
        }
        return new StorageScan(slots);
    }

    /**
     * Stock is summed per materia type across containers. For example, two jars of one type
     * holding 30 and 20 satisfy a requirement of 45.
     */
    private static boolean hasMateria(StorageScan storage, ResonantHeartRecipe.Stage stage) {
        Map<MateriaItem, Integer> available = new HashMap<>();
        for (StorageSlot slot : storage.slots()) if (slot.storage() != null && slot.storage().getMateriaType() != null)
            available.merge(slot.storage().getMateriaType(), slot.storage().getCurrentStock(), Integer::sum);
        Map<MateriaItem, Integer> required = requiredMateria(stage);
        for (Map.Entry<MateriaItem, Integer> entry : required.entrySet()) if (available.getOrDefault(entry.getKey(), 0) < entry.getValue()) return false;
        return true;
    }

    private static Map<MateriaItem, Integer> requiredMateria(ResonantHeartRecipe.Stage stage) {
        Map<MateriaItem, Integer> required = new HashMap<>();
        // Repeated requirements for the same materia are added together.
        for (ResonantHeartRecipe.MateriaRequirement requirement : stage.materia()) required.merge(requirement.item(), requirement.count(), Integer::sum);
        return required;
    }

    /**
     * Containers are drained in scan order. For example, needing 45 with jars of 30 then 20
     * requests 30, leaving 15, then min(20, 15) = 15.
     */
    private static List<ConsumedMateria> drainMateria(StorageScan storage, ResonantHeartRecipe.Stage stage) {
        Map<MateriaItem, Integer> remaining = new HashMap<>(requiredMateria(stage));
        List<ConsumedMateria> consumed = new java.util.ArrayList<>();
        for (StorageSlot slot : storage.slots()) {
            AbstractMateriaStorageSingleTypeBlockEntity block = slot.storage();
            if (block == null || block.getMateriaType() == null) continue;
            MateriaItem type = block.getMateriaType();
            // Types the stage does not require get 0 and are skipped, so unrelated containers are
            // left untouched.
            int requested = Math.min(block.getCurrentStock(), remaining.getOrDefault(type, 0));
            if (requested <= 0) continue;
            ItemStack extracted = block.extractMateria(requested, false);
            if (!extracted.m_41619_()) {
                // The remaining amount is reduced by what actually came out, not by what was
                // requested.
                remaining.computeIfPresent(type, (item, amount) -> amount - extracted.m_41613_());
                // The container position is kept so that stream can start from the jar it was
                // taken from.
                consumed.add(new ConsumedMateria(slot.position(), type, extracted.m_41613_()));
            }
        }
        return consumed;
    }

    private static void showMissingStorage(ServerLevel level, StorageScan storage) {
        for (StorageSlot slot : storage.slots()) {
            if (slot.storage() != null) continue;
            // Each missing spot gets 16 dark red sparkles with a spread of 0.12 around its block
            // centre.
            for (int pulse = 0; pulse < 16; pulse++) {
                MAParticleType particle = new MAParticleType((ParticleType)ParticleInit.SPARKLE_VELOCITY.get())
                        .setColor(128, 10, 10).setScale(1.5F).setMaxAge(30);
                level.m_8767_(particle, slot.position().m_123341_() + 0.5, slot.position().m_123342_() + 0.5,
                        slot.position().m_123343_() + 0.5, 1, 0.12, 0.12, 0.12, 0.01);
            }
        }
    }

    private static void spawnShlorps(ShlorpPayload payload) {
        // The target point is 2.25 above the centre block's middle, the same point where the VFX
        // entity emits.
        Vector3 center = new Vector3(payload.center()).add(new Vector3(0.5, VFX_HEIGHT + 0.25, 0.5));
        for (ConsumedMateria materia : payload.materia()) {
            if (materia.type() == null || materia.amount() <= 0) continue;
            Vector3 origin = new Vector3(materia.position()).add(new Vector3(0.5, 0.5, 0.5));
            ShlorpEntity shlorp = new ShlorpEntity(EntitiesRegistry.SHLORP_ENTITY.get(), payload.level());
            shlorp.m_6034_(origin.x, origin.y, origin.z);
            // The stream parameter grows with the amount but is capped at 2 + 40 = 42.
            shlorp.configure(origin, Vector3.zero(), new Vector3(0.0, VFX_HEIGHT, 0.0), center, Vector3.zero(), Vector3.zero(),
                    0.035f, 0.03125f, 2 + Math.min(40, materia.amount()), materia.type(), materia.amount(),
                    ShlorpParticleMode.INVERSE_ENTRY_TANGENT);
            payload.level().m_7967_(shlorp);
        }
    }

    private static void presentItem(PresentationPayload payload) {
        ManaAndArtificeMod.getEntityHelper().createPresentItemEntity(payload.level(), payload.center().m_123341_() + 0.5,
                payload.center().m_123342_() + VFX_HEIGHT + 0.25, payload.center().m_123343_() + 0.5, payload.output());
        // The player is looked up by UUID when the event fires. If no player is found, the item is
        // still presented but no message is sent.
        ServerPlayer player = payload.level().m_7654_().m_6846_().m_11259_(payload.player());
        if (player != null) {
            String message = payload.initialBinding() ? "feedback.ritual.resonant_heart.bounded" : "feedback.ritual.resonant_heart.success";
            player.m_213846_(Component.m_237115_(message));
        }
    }

    private static void returnReagentsToWorld(IRitualContext context) {
        // Nothing is returned when m_7500_ is true for the caster.
        if (context.getCaster().m_7500_()) return;
        for (ItemStack stack : context.getCollectedReagents()) {
            if (!stack.m_41619_()) spawnReturn(context.getLevel(), context.getCenter(), stack.m_41777_());
        }
        // One purified vinteum dust is always added on top of the returned reagents.
        spawnReturn(context.getLevel(), context.getCenter(), new ItemStack(ItemInit.PURIFIED_VINTEUM_DUST.get()));
    }

    private static void spawnReturn(Level level, BlockPos center, ItemStack stack) {
        ItemEntity entity = new ItemEntity(level, center.m_123341_() + 0.5, center.m_123342_() + 1.0, center.m_123343_() + 0.5, stack);
        level.m_7967_(entity);
    }

    private record StorageSlot(BlockPos position, @Nullable AbstractMateriaStorageSingleTypeBlockEntity storage) {}
    /**
     * True only when every one of the four slots holds a jar or vessel.
     */
    private record StorageScan(List<StorageSlot> slots) { private boolean allPresent() { return slots.stream().allMatch(slot -> slot.storage() != null); } }
    private record ConsumedMateria(BlockPos position, MateriaItem type, int amount) {}
    private record ShlorpPayload(ServerLevel level, BlockPos center, List<ConsumedMateria> materia) {}
    private record PresentationPayload(ServerLevel level, BlockPos center, ItemStack output, UUID player, boolean initialBinding) {}
}
