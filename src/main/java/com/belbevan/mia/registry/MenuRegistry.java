/*
 * Registers three menu types under the "mia" namespace through a deferred register. Each uses
 * IForgeMenuType.create, whose factory receives a FriendlyByteBuf along with the window id and
 * inventory. This lets each menu's client-side constructor read extra data the server sends when
 * it opens the menu.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.gui.CodexSummonMenu;
import com.belbevan.mia.gui.GobletMenu;
import com.belbevan.mia.puzzlebox.PuzzleBoxMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Inventory menu registrations: Codex Summon, Puzzle Box, Goblet.
 */
public final class MenuRegistry {
    private MenuRegistry() {}

    /**
     * Declared above the menu fields so it is already initialised when they call register.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "mia");

    public static final RegistryObject<MenuType<CodexSummonMenu>> CODEX_SUMMON_MENU = MENUS.register("codex_summon",
            () -> IForgeMenuType.create(CodexSummonMenu::new));

    public static final RegistryObject<MenuType<PuzzleBoxMenu>> PUZZLE_BOX_MENU = MENUS.register("puzzle_box",
            () -> IForgeMenuType.create(PuzzleBoxMenu::new));

    public static final RegistryObject<MenuType<GobletMenu>> GOBLET_MENU = MENUS.register("goblet",
            () -> IForgeMenuType.create(GobletMenu::new));
}
