/*
 * Rates a construct's head and arm parts for the salvo controller. The head check needs a smart
 * head, and the arm check accepts a blade arm in either arm slot. Each arm is scored separately,
 * and only when that arm has the requested capability enabled. The public best-of helpers return
 * the higher score of the two arms, so one qualifying arm is enough.
 */
package com.belbevan.mia.construct;

import com.mna.api.entities.construct.ConstructCapability;
import com.mna.api.entities.construct.ConstructMaterial;
import com.mna.api.entities.construct.ConstructSlot;
import com.mna.api.entities.construct.IConstructConstruction;
import com.mna.api.entities.construct.ItemConstructPart;
import com.mna.items.constructs.parts.arms.ConstructPartBladeArmLeft;
import com.mna.items.constructs.parts.arms.ConstructPartBladeArmRight;
import com.mna.items.constructs.parts.head.ConstructPartSmartHead;

import java.util.Arrays;

public final class ConstructArmQuality {
  private ConstructArmQuality() {}

  /**
   * True only when the HEAD slot holds a ConstructPartSmartHead; an empty slot gives false.
   */
  public static boolean hasSmartHead(IConstructConstruction data) {
    return data.getPart(ConstructSlot.HEAD).filter(ConstructPartSmartHead.class::isInstance).isPresent();
  }

  /**
   * Either blade class counts in either arm slot, so a right-hand blade fitted on the left still
   * qualifies.
   */
  public static boolean hasBladeArm(IConstructConstruction data) {
    return data.getPart(ConstructSlot.LEFT_ARM)
        .filter(part -> part instanceof ConstructPartBladeArmLeft || part instanceof ConstructPartBladeArmRight)
        .isPresent()
        || data.getPart(ConstructSlot.RIGHT_ARM)
            .filter(part -> part instanceof ConstructPartBladeArmLeft || part instanceof ConstructPartBladeArmRight)
            .isPresent();
  }

  /**
   * Example: a wood left arm and an obsidian right arm, both with the capability enabled, score 1
   * and 3, giving 3; with no qualifying arm the result is 0.
   */
  public static int bestQuality(IConstructConstruction data, ConstructCapability capability) {
    return Math.max(quality(data, ConstructSlot.LEFT_ARM, capability), quality(data, ConstructSlot.RIGHT_ARM, capability));
  }

  public static int bestCastingTier(IConstructConstruction data) {
    return Math.max(castingTier(data, ConstructSlot.LEFT_ARM), castingTier(data, ConstructSlot.RIGHT_ARM));
  }

  /**
   * Returns 0 for an empty slot or when the capability is not enabled on the part, before the
   * material is looked at.
   */
  private static int quality(IConstructConstruction data, ConstructSlot slot, ConstructCapability capability) {
    ItemConstructPart part = data.getPart(slot).orElse(null);
    if (part == null || Arrays.stream(part.getEnabledCapabilities()).noneMatch(capability::equals)) {
      return 0;
    }

    ConstructMaterial material = part.getMaterial();
    // Maps material to a 1–4 scale: wood/stone 1, iron/gold/bone 2, obsidian 3, diamond 4; any
    // other material falls through to 0.
    if (material == ConstructMaterial.WOOD
        || material == ConstructMaterial.STONE) {
      return 1;
    }
    if (material == ConstructMaterial.IRON
        || material == ConstructMaterial.GOLD
        || material == ConstructMaterial.BONE) {
      return 2;
    }
    if (material == ConstructMaterial.OBSIDIAN) {
      return 3;
    }
    if (material == ConstructMaterial.DIAMOND) {
      return 4;
    }
    return 0;
  }

  /**
   * Unlike quality, the tier comes from the material's own casting-tier value, and only when
   * CAST_SPELL is enabled on the arm.
   */
  private static int castingTier(IConstructConstruction data, ConstructSlot slot) {
    ItemConstructPart part = data.getPart(slot).orElse(null);
    if (part == null || Arrays.stream(part.getEnabledCapabilities())
        .noneMatch(ConstructCapability.CAST_SPELL::equals)) {
      return 0;
    }
    return part.getMaterial().getCastingTierEquivalent();
  }
}
