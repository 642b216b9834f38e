/*
 * Each call to transferFirst starts at most one shlorp transfer for a set of registered devices.
 * It prunes expired destination reservations, scans the storage area once, then walks the devices
 * in map order, dropping any that no longer resolve. For each device it tries provisioning
 * (storage to device) before sorting (device slots to storage). discoverDevice turns a clicked
 * block into a DeviceRef whose canonical position is its master. RESERVED_DESTINATIONS is static
 * state shared by every caller: it maps a dimension-qualified storage position to an expiry tick,
 * so a storage just chosen by sorting is skipped briefly.
 */
package com.belbevan.mia.spell;

import com.aranaira.magichem.block.entity.CentrifugeBlockEntity;
import com.aranaira.magichem.block.entity.CircleFabricationBlockEntity;
import com.aranaira.magichem.block.entity.FuseryBlockEntity;
import com.aranaira.magichem.block.entity.GrandCentrifugeBlockEntity;
import com.aranaira.magichem.block.entity.GrandCircleFabricationBlockEntity;
import com.aranaira.magichem.block.entity.GrandFuseryBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractDistillationBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractFabricationBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractFixationBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractMateriaStorageMultiTypeBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractMateriaStorageMultiTypeStaticBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractMateriaStorageSingleTypeBlockEntity;
import com.aranaira.magichem.block.entity.ext.AbstractSeparationBlockEntity;
import com.aranaira.magichem.block.entity.routers.IRouterBlockEntity;
import com.aranaira.magichem.block.entity.routers.MirrorLabyrinthRouterBlockEntity;
import com.aranaira.magichem.entities.ShlorpEntity;
import com.aranaira.magichem.foundation.IMateriaProvisionRequester;
import com.aranaira.magichem.foundation.IMateriaSortingRequester;
import com.aranaira.magichem.foundation.IShlorpReceiver;
import com.aranaira.magichem.foundation.enums.ShlorpParticleMode;
import com.aranaira.magichem.item.MateriaItem;
import com.aranaira.magichem.registry.EntitiesRegistry;
import com.aranaira.magichem.util.InventoryHelper;
import com.mna.tools.math.Vector3;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Moves materia between MagiChem devices and nearby materia storage using shlorp entities.
 */
final class MagiChemManualAutomation {
    /**
     * Cap on the materia one shlorp carries, applied by both provisioning and sorting; a need of
     * 200 becomes a 64-unit trip and the rest waits for later calls.
     */
    private static final int TRANSFER_LIMIT = 64;
    /**
     * Speed handed to every shlorp configure call in both spawn methods.
     */
    private static final float SHLORP_SPEED = 0.121f;
    /**
     * Block time for a sort destination: with now = 100 the entry holds 103, is skipped while now
     * < 103 and is pruned by the first transferFirst call where now >= 103.
     */
    private static final long DESTINATION_RESERVATION_TICKS = 3L;

    /**
     * Keys carry the dimension, so equal positions in different dimensions stay distinct. Entries
     * leave only through pruning in transferFirst, removal after a failed sort spawn, or
     * clearReservations.
     */
    private static final Map<GlobalPos, Long> RESERVED_DESTINATIONS = new LinkedHashMap<>();

    private MagiChemManualAutomation() {
    }

    /**
     * After this, sorting may pick any storage again at once, even one a shlorp is still flying
     * to.
     */
    static void clearReservations() {
        RESERVED_DESTINATIONS.clear();
    }

    /**
     * canonicalPos is the master's position and hitPos the block actually targeted; resolveDevice
     * tries hitPos first and falls back to canonicalPos.
     */
    record DeviceRef(BlockPos canonicalPos, BlockPos hitPos) {
    }

    /**
     * Passing hitPos as both positions disables the fallback in resolveDevice. Returns null unless
     * the block, or its router's master, can receive provisioning or is a sortable device; the
     * canonical position comes from the master.
     */
    @Nullable
    static DeviceRef discoverDevice(ServerLevel level, BlockPos hitPos) {
        ResolvedDevice resolved = resolveDevice(level, new DeviceRef(hitPos, hitPos));
        if (resolved == null) {
            return null;
        }
        return new DeviceRef(resolved.master.m_58899_().m_7949_(), hitPos.m_7949_());
    }

    /**
     * The devices map is changed in place: entries that no longer resolve are removed. Its
     * iteration order is the priority order, and the single storage scan is shared by every device
     * checked in this call.
     */
    static void transferFirst(ServerLevel level, LinkedHashMap<BlockPos, DeviceRef> devices, AABB storageArea) {
        long now = level.m_46467_();
        // Pruning first keeps expired entries from accumulating, since only reservations read
        // later in this call matter.
        RESERVED_DESTINATIONS.entrySet().removeIf(entry -> entry.getValue() <= now);
        List<BlockEntity> storage = scanStorage(level, storageArea);

        var iterator = devices.entrySet().iterator();
        while (iterator.hasNext()) {
            DeviceRef reference = iterator.next().getValue();
            ResolvedDevice device = resolveDevice(level, reference);
            if (device == null) {
                iterator.remove();
                continue;
            }

            // Short-circuit order: sorting is tried only when provisioning spawned nothing, and
            // the first success ends the call.
            if (tryProvide(level, device, storage) || trySort(level, device, storage, now)) {
                return;
            }
        }
    }

    /**
     * Looks up the hit block, follows a router to its master and falls back to the canonical
     * position. A device must have a provisioning endpoint, be sortable, or both, otherwise null
     * is returned.
     */
    @Nullable
    private static ResolvedDevice resolveDevice(ServerLevel level, DeviceRef reference) {
        BlockEntity hit = level.m_7702_(reference.hitPos);
        BlockEntity master = resolveMaster(hit);

        // Fall back to the canonical position when the hit block no longer resolves to a master.
        if (master == null && !reference.canonicalPos.equals(reference.hitPos)) {
            master = resolveMaster(level.m_7702_(reference.canonicalPos));
            // The stale hit block is replaced by the master, so sort shlorps launch from the
            // master instead.
            hit = master;
        }
        if (master == null) {
            return null;
        }

        // The hit block wins as endpoint when it both requests provisioning and receives shlorps
        // itself; otherwise the master is used if it qualifies.
        BlockEntity provisionEndpoint = hit instanceof IMateriaProvisionRequester
                && hit instanceof IShlorpReceiver ? hit : null;
        if (provisionEndpoint == null && master instanceof IMateriaProvisionRequester
                && master instanceof IShlorpReceiver) {
            provisionEndpoint = master;
        }

        boolean sortable = isSortableDevice(master);
        if (provisionEndpoint == null && !sortable) {
            return null;
        }

        return new ResolvedDevice(hit == null ? master : hit, master, provisionEndpoint, sortable);
    }

    @Nullable
    private static BlockEntity resolveMaster(@Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof IRouterBlockEntity router) {
            return router.getMaster();
        }
        return blockEntity;
    }

    /**
     * These four families are exactly the ones sortableContents knows how to read slots from.
     */
    private static boolean isSortableDevice(BlockEntity blockEntity) {
        return blockEntity instanceof AbstractDistillationBlockEntity
                || blockEntity instanceof AbstractSeparationBlockEntity
                || blockEntity instanceof AbstractFixationBlockEntity
                || blockEntity instanceof AbstractFabricationBlockEntity;
    }

    /**
     * Needs are walked in registry-name order and, for each, storage in scan order. Only one
     * source is drained per successful call, so a need of 100 met by a storage holding 30 sends 30
     * now and the remaining 70 on later calls.
     */
    private static boolean tryProvide(ServerLevel level, ResolvedDevice device, List<BlockEntity> storage) {
        if (!(device.provisionEndpoint instanceof IMateriaProvisionRequester requester)
                || !(device.provisionEndpoint instanceof IShlorpReceiver)
                || !requester.needsProvisioning()) {
            return false;
        }

        Map<MateriaItem, Integer> needs = requester.getProvisioningNeeds();
        if (needs == null || needs.isEmpty()) {
            return false;
        }

        List<Map.Entry<MateriaItem, Integer>> orderedNeeds = new ArrayList<>(needs.entrySet());
        // Registry-name order keeps the provisioning order deterministic.
        orderedNeeds.sort(Comparator.comparing(entry -> registryName(entry.getKey())));

        for (var need : orderedNeeds) {
            MateriaItem materia = need.getKey();
            // Negative requests clamp to 0 and are skipped along with null materia.
            int requested = Math.max(0, need.getValue());
            if (materia == null || requested == 0) {
                continue;
            }

            for (BlockEntity source : storage) {
                int available = stockOf(source, materia);
                // Example: requested 100, available 500 gives min(64, min(100, 500)) = 64;
                // available 0 gives 0 and the source is skipped.
                int amount = Math.min(TRANSFER_LIMIT, Math.min(requested, available));
                if (amount <= 0) {
                    continue;
                }

                // Mark the materia as in progress before extracting; undone if extraction or spawning fails.
                requester.setProvisioningInProgress(materia);
                ItemStack extracted = extract(source, materia, amount);
                if (extracted.m_41619_()) {
                    requester.cancelProvisioningInProgress(materia);
                    continue;
                }

                // On success the in-progress mark is left set while the shlorp carries the
                // extracted stack to the endpoint.
                if (spawnProvideShlorp(level, source, device.provisionEndpoint, extracted)) {
                    return true;
                }

                // A failed spawn puts the materia back into the same source and clears the mark
                // before trying the next source.
                restore(source, extracted);
                requester.cancelProvisioningInProgress(materia);
            }
        }
        return false;
    }

    /**
     * Moves one pile of tagged materia out of the master's readable slots into storage with room
     * for the whole amount, rolling back every change if the shlorp cannot spawn.
     */
    private static boolean trySort(ServerLevel level, ResolvedDevice device, List<BlockEntity> storage, long now) {
        if (!device.sortable) {
            return false;
        }
        // Devices that do not implement IMateriaSortingRequester skip this check and are sorted
        // whenever their slots hold candidates.
        if (device.master instanceof IMateriaSortingRequester requester && !requester.needsSorting()) {
            return false;
        }

        SimpleContainer contents = sortableContents(device.master);
        if (contents == null || contents.m_7983_()) {
            return false;
        }

        List<ItemStack> candidates = new ArrayList<>();
        for (int slot = 0; slot < contents.m_6643_(); slot++) {
            ItemStack stack = contents.m_8020_(slot);
            // Only materia stacks that pass the custom model data check are sorted; every other
            // stack stays in place.
            if (!stack.m_41619_() && stack.m_41720_() instanceof MateriaItem
                    && InventoryHelper.hasCustomModelData(stack)) {
                candidates.add(stack);
            }
        }
        // Largest piles are sorted first.
        candidates.sort(Comparator.comparingInt(ItemStack::m_41613_).reversed());

        for (ItemStack sourceStack : candidates) {
            MateriaItem materia = (MateriaItem) sourceStack.m_41720_();
            // Takes at most 64 from the pile; a pile of 100 leaves 36 for a later call.
            int amount = Math.min(TRANSFER_LIMIT, sourceStack.m_41613_());

            // First pass tops up storage already holding this materia; only then does the second
            // pass claim storage that can take it as a new type.
            BlockEntity destination = findDestination(level, storage, materia, amount, false, now);
            if (destination == null) {
                destination = findDestination(level, storage, materia, amount, true, now);
            }
            if (destination == null) {
                continue;
            }

            // A zero-stock claim on a new type lets later scans see the type as present, so they
            // pick this storage in the first pass.
            boolean wasEmpty = !containsType(destination, materia);
            if (wasEmpty) {
                reserveType(destination, materia);
            }
            // Reserving the position makes calls in the next few ticks skip this storage.
            reserveDestination(level, destination.m_58899_(), now);

            // The materia leaves the device before the shlorp exists, and the device is marked
            // changed with a block update so the change is saved and seen.
            sourceStack.m_41774_(amount);
            device.master.m_6596_();
            level.m_7260_(device.master.m_58899_(), device.master.m_58900_(),
                    device.master.m_58900_(), 3);

            if (spawnSortShlorp(level, device.hit, destination, materia, amount)) {
                return true;
            }

            // If the entity cannot spawn, undo the claim and leave the pile intact.
            sourceStack.m_41769_(amount);
            if (wasEmpty) {
                releaseReservedType(destination, materia);
            }
            RESERVED_DESTINATIONS.remove(GlobalPos.m_122643_(level.m_46472_(), destination.m_58899_()));
            // After one failed spawn no further candidates of this device are tried; transferFirst
            // moves to the next device.
            return false;
        }
        return false;
    }

    /**
     * Picks which slots to sort. Distillation always yields outputs. Separation and fixation yield
     * outputs unless those are empty and no recipe is set, then inputs. Fabrication yields inputs
     * only while no recipe is set, otherwise null. Some concrete classes use their own getVar
     * overload to read inputs.
     */
    @Nullable
    private static SimpleContainer sortableContents(BlockEntity blockEntity) {
        if (blockEntity instanceof AbstractDistillationBlockEntity distillation) {
            return distillation.getContentsOfOutputSlots();
        }

        if (blockEntity instanceof AbstractSeparationBlockEntity separation) {
            SimpleContainer output = separation.getContentsOfOutputSlots();
            // With no output and no active recipe, the input slots are sorted out instead.
            if (output.m_7983_() && separation.getRecipeItem().m_41619_()) {
                if (separation instanceof CentrifugeBlockEntity centrifuge) {
                    return centrifuge.getContentsOfInputSlots(CentrifugeBlockEntity::getVar);
                }
                if (separation instanceof GrandCentrifugeBlockEntity grandCentrifuge) {
                    return grandCentrifuge.getContentsOfInputSlots(GrandCentrifugeBlockEntity::getVar);
                }
                return separation.getContentsOfInputSlots();
            }
            return output;
        }

        if (blockEntity instanceof AbstractFixationBlockEntity fixation) {
            SimpleContainer output = fixation.getContentsOfOutputSlots();
            if (output.m_7983_() && fixation.getRecipeItem().m_41619_()) {
                if (fixation instanceof FuseryBlockEntity fusery) {
                    return fusery.getContentsOfInputSlots(FuseryBlockEntity::getVar);
                }
                if (fixation instanceof GrandFuseryBlockEntity grandFusery) {
                    return grandFusery.getContentsOfInputSlots(GrandFuseryBlockEntity::getVar);
                }
                return fixation.getContentsOfInputSlots();
            }
            return output;
        }

        // A fabricator with an active recipe falls through to null, so trySort leaves it alone.
        if (blockEntity instanceof AbstractFabricationBlockEntity fabrication
                && fabrication.getRecipeItem().m_41619_()) {
            if (fabrication instanceof CircleFabricationBlockEntity circle) {
                return circle.getContentsOfInputSlots(CircleFabricationBlockEntity::getVar);
            }
            if (fabrication instanceof GrandCircleFabricationBlockEntity grandCircle) {
                return grandCircle.getContentsOfInputSlots(GrandCircleFabricationBlockEntity::getVar);
            }
            return fabrication.getContentsOfInputSlots(AbstractFabricationBlockEntity::getVar);
        }

        return null;
    }

    /**
     * Bounds are floored to block coordinates and iterated inclusively, with Y clamped to the
     * level's vertical range; bounds 0.5 to 2.9 on X visit blocks 0, 1 and 2. The result keeps
     * first-seen order, which is the order all later lookups try storage in.
     */
    private static List<BlockEntity> scanStorage(ServerLevel level, AABB bounds) {
        int minX = (int) Math.floor(bounds.f_82288_);
        int minY = Math.max(level.m_141937_(), (int) Math.floor(bounds.f_82289_));
        int minZ = (int) Math.floor(bounds.f_82290_);
        int maxX = (int) Math.floor(bounds.f_82291_);
        int maxY = Math.min(level.m_151558_() - 1, (int) Math.floor(bounds.f_82292_));
        int maxZ = (int) Math.floor(bounds.f_82293_);
        LinkedHashMap<BlockPos, BlockEntity> found = new LinkedHashMap<>();

        // Mirror Labyrinth routers are replaced by their master so each storage is listed once.
        for (BlockPos cursor : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            // Positions the level rejects here are skipped before any block entity lookup.
            if (!level.m_46805_(cursor)) {
                continue;
            }

            BlockEntity blockEntity = level.m_7702_(cursor);
            if (blockEntity instanceof MirrorLabyrinthRouterBlockEntity router && router.getMaster() != null) {
                blockEntity = router.getMaster();
            }
            if (!(blockEntity instanceof AbstractMateriaStorageSingleTypeBlockEntity)
                    && !(blockEntity instanceof AbstractMateriaStorageMultiTypeBlockEntity)) {
                continue;
            }
            // Keyed by the resolved block's position, so a master reached through several routers
            // and directly is listed once, in the spot where it was first found.
            found.putIfAbsent(blockEntity.m_58899_().m_7949_(), blockEntity);
        }
        return new ArrayList<>(found.values());
    }

    /**
     * emptyOnly false accepts only storage already holding the materia; true accepts only storage
     * not holding it. Reserved storage is skipped, and the first acceptable entry in scan order is
     * returned.
     */
    @Nullable
    private static BlockEntity findDestination(
            ServerLevel level,
            List<BlockEntity> storage,
            MateriaItem materia,
            int amount,
            boolean emptyOnly,
            long now) {
        for (BlockEntity candidate : storage) {
            if (isDestinationReserved(level, candidate.m_58899_(), now)) {
                continue;
            }

            boolean contains = containsType(candidate, materia);
            if (emptyOnly != !contains) {
                continue;
            }

            // The whole amount must fit: a storage with 40 free is rejected for a 64-unit pile
            // rather than taking part of it.
            boolean accepts = contains
                    ? freeCapacity(candidate, materia) >= amount
                    : canReserveType(candidate, materia, amount);
            if (accepts) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Zero for a different type or for any block entity that is not materia storage.
     */
    private static int stockOf(BlockEntity storage, MateriaItem materia) {
        if (storage instanceof AbstractMateriaStorageSingleTypeBlockEntity single) {
            return single.getMateriaType() == materia ? single.getCurrentStock() : 0;
        }
        if (storage instanceof AbstractMateriaStorageMultiTypeBlockEntity multi) {
            return multi.containsMateriaType(materia) ? multi.getCurrentStock(materia) : 0;
        }
        return 0;
    }

    private static boolean containsType(BlockEntity storage, MateriaItem materia) {
        if (storage instanceof AbstractMateriaStorageSingleTypeBlockEntity single) {
            return single.getMateriaType() == materia;
        }
        return storage instanceof AbstractMateriaStorageMultiTypeBlockEntity multi
                && multi.containsMateriaType(materia);
    }

    /**
     * Clamped at 0 so a stock above its limit never yields a negative capacity.
     */
    private static int freeCapacity(BlockEntity storage, MateriaItem materia) {
        if (storage instanceof AbstractMateriaStorageSingleTypeBlockEntity single
                && single.getMateriaType() == materia) {
            return Math.max(0, single.getStorageLimit() - single.getCurrentStock());
        }
        if (storage instanceof AbstractMateriaStorageMultiTypeBlockEntity multi
                && multi.containsMateriaType(materia)) {
            return Math.max(0, multi.getStorageLimit(materia) - multi.getCurrentStock(materia));
        }
        return 0;
    }

    /**
     * A single-type storage must be untyped and hold at least the amount. The static multi-type
     * kind is checked before the general multi-type branch, so when a block matches both, its
     * limit that ignores stored types is used.
     */
    private static boolean canReserveType(BlockEntity storage, MateriaItem materia, int amount) {
        if (storage instanceof AbstractMateriaStorageSingleTypeBlockEntity single) {
            return single.getMateriaType() == null && single.getStorageLimit() >= amount;
        }
        if (storage instanceof AbstractMateriaStorageMultiTypeStaticBlockEntity statik) {
            return !statik.containsMateriaType(materia) && statik.isBelowTypeLimit()
                    && statik.getStorageLimitIgnoreStoredTypes(materia) >= amount;
        }
        if (storage instanceof AbstractMateriaStorageMultiTypeBlockEntity multi) {
            return !multi.containsMateriaType(materia) && multi.isBelowTypeLimit()
                    && multi.getStorageLimit(materia) >= amount;
        }
        return false;
    }

    /**
     * Sets the type with zero stock, which claims an empty slot before the shlorp arrives.
     */
    private static void reserveType(BlockEntity storage, MateriaItem materia) {
        if (storage instanceof AbstractMateriaStorageSingleTypeBlockEntity single) {
            single.setContents(materia, 0);
        } else if (storage instanceof AbstractMateriaStorageMultiTypeBlockEntity multi) {
            multi.setContents(materia, 0);
        }
    }

    /**
     * Undoes a claim only while the type is still present with zero stock; the single-type and
     * static multi-type kinds are handled here.
     */
    private static void releaseReservedType(BlockEntity storage, MateriaItem materia) {
        if (storage instanceof AbstractMateriaStorageSingleTypeBlockEntity single
                && single.getMateriaType() == materia && single.getCurrentStock() == 0) {
            single.setContents((MateriaItem) null, 0);
        } else if (storage instanceof AbstractMateriaStorageMultiTypeStaticBlockEntity statik
                && statik.containsMateriaType(materia) && statik.getCurrentStock(materia) == 0) {
            statik.drain(materia, 0, false);
        }
    }

    /**
     * Returns the empty stack when the storage does not hold this materia; the multi-type branch
     * wraps whatever amount the drain call reports.
     */
    private static ItemStack extract(BlockEntity storage, MateriaItem materia, int amount) {
        if (storage instanceof AbstractMateriaStorageSingleTypeBlockEntity single
                && single.getMateriaType() == materia) {
            return single.extractMateria(amount, false);
        }
        if (storage instanceof AbstractMateriaStorageMultiTypeBlockEntity multi
                && multi.containsMateriaType(materia)) {
            return new ItemStack(materia, multi.drain(materia, amount, false));
        }
        return ItemStack.f_41583_;
    }

    /**
     * Returns early on an empty or non-materia stack; otherwise the stack goes back into the
     * storage it was extracted from.
     */
    private static void restore(BlockEntity storage, ItemStack stack) {
        if (!(stack.m_41720_() instanceof MateriaItem materia) || stack.m_41619_()) {
            return;
        }
        if (storage instanceof AbstractMateriaStorageSingleTypeBlockEntity single) {
            single.insertMateria(stack);
        } else if (storage instanceof AbstractMateriaStorageMultiTypeBlockEntity multi) {
            multi.fill(materia, stack.m_41613_(), false);
        }
    }

    /**
     * The shlorp starts at the source storage's origin and tangent for this materia and ends at
     * the centre of the receiving block with a random upward tangent. The destination position is
     * set as fallback, and the result is whatever adding the entity to the level returns.
     */
    private static boolean spawnProvideShlorp(
            ServerLevel level, BlockEntity source, BlockEntity destination, ItemStack stack) {
        if (!(stack.m_41720_() instanceof MateriaItem materia)) {
            return false;
        }
        Pair<Vector3, Vector3> sourceCurve = storageCurve(source, materia);
        if (sourceCurve == null) {
            return false;
        }

        Vector3 start = blockVector(source.m_58899_());
        Vector3 end = blockVector(destination.m_58899_());
        ShlorpEntity shlorp = new ShlorpEntity(EntitiesRegistry.SHLORP_ENTITY.get(), level);
        shlorp.m_146884_(new Vec3(start.x, start.y, start.z));
        // Launches along the source storage's tangent and arrives at the centre of the destination.
        shlorp.configure(
                start,
                sourceCurve.getFirst(),
                sourceCurve.getSecond().scale(6f),
                end,
                new Vector3(0.5, 0.5, 0.5),
                Vector3.up().scale(level.f_46441_.m_188501_() * 3f + 3f),
                SHLORP_SPEED,
                0.125f,
                4 + stack.m_41613_(),
                materia,
                stack.m_41613_(),
                ShlorpParticleMode.DESTINATION_TANGENT);
        shlorp.setFallback(destination.m_58899_());
        shlorp.setInstantPayload();
        return level.m_7967_(shlorp);
    }

    /**
     * Mirror of the provisioning path: starts at the centre of the device's hit block with an
     * upward tangent and ends on the destination storage's own curve, with no particles.
     */
    private static boolean spawnSortShlorp(
            ServerLevel level, BlockEntity source, BlockEntity destination, MateriaItem materia, int amount) {
        Pair<Vector3, Vector3> destinationCurve = storageCurve(destination, materia);
        if (destinationCurve == null) {
            return false;
        }

        Vector3 start = blockVector(source.m_58899_());
        Vector3 end = blockVector(destination.m_58899_());
        ShlorpEntity shlorp = new ShlorpEntity(EntitiesRegistry.SHLORP_ENTITY.get(), level);
        shlorp.m_146884_(new Vec3(start.x, start.y, start.z));
        shlorp.configure(
                start,
                new Vector3(0.5, 0.5, 0.5),
                Vector3.up().scale(level.f_46441_.m_188501_() * 2.5f + 1f),
                end,
                destinationCurve.getFirst(),
                destinationCurve.getSecond().scale(6f),
                SHLORP_SPEED,
                0.0625f,
                4 + amount,
                materia,
                amount,
                ShlorpParticleMode.NONE);
        shlorp.setFallback(destination.m_58899_());
        shlorp.setInstantPayload();
        return level.m_7967_(shlorp);
    }

    /**
     * Null for anything that is not materia storage, which makes both spawn methods return false
     * before building an entity.
     */
    @Nullable
    private static Pair<Vector3, Vector3> storageCurve(BlockEntity storage, MateriaItem materia) {
        if (storage instanceof AbstractMateriaStorageSingleTypeBlockEntity single) {
            return single.getDefaultOriginAndTangent();
        }
        if (storage instanceof AbstractMateriaStorageMultiTypeBlockEntity multi) {
            return multi.getDefaultOriginAndTangent(materia);
        }
        return null;
    }

    /**
     * Builds a vector from the position's three block coordinates; centre offsets are passed
     * separately to configure.
     */
    private static Vector3 blockVector(BlockPos pos) {
        return new Vector3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * String.valueOf makes an unregistered item sort as "null" instead of throwing.
     */
    private static String registryName(MateriaItem materia) {
        return String.valueOf(ForgeRegistries.ITEMS.getKey(materia));
    }

    /**
     * Reserved only while the expiry is strictly after now, matching the removal rule in
     * transferFirst.
     */
    private static boolean isDestinationReserved(ServerLevel level, BlockPos pos, long now) {
        Long until = RESERVED_DESTINATIONS.get(GlobalPos.m_122643_(level.m_46472_(), pos));
        return until != null && until > now;
    }

    /**
     * Stored with an immutable position so a mutable BlockPos changed later cannot corrupt the
     * key.
     */
    private static void reserveDestination(ServerLevel level, BlockPos pos, long now) {
        RESERVED_DESTINATIONS.put(GlobalPos.m_122643_(level.m_46472_(), pos.m_7949_()),
                now + DESTINATION_RESERVATION_TICKS);
    }

    /**
     * hit is where sort shlorps launch, master owns the slots being sorted, provisionEndpoint
     * receives provisioning shlorps or is null, and sortable says whether trySort applies.
     */
    private record ResolvedDevice(
            BlockEntity hit,
            BlockEntity master,
            @Nullable BlockEntity provisionEndpoint,
            boolean sortable) {
    }
}
