// Stand-in for Minecraft's EntitySelector (the game can't be had here): the entities a command targets.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.function.Function;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final Function<CommandSourceStack, List<? extends Entity>> finder;

    public EntitySelector(Function<CommandSourceStack, List<? extends Entity>> finder) { this.finder = finder; }

    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException { return finder.apply(source); }
}
