// Stand-in for Forge's AddReloadListenerEvent (the game can't be had here): collects the reload listeners the server runs.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final ICondition.IContext conditionContext;

    public AddReloadListenerEvent(ICondition.IContext conditionContext) { this.conditionContext = conditionContext; }

    /**
     * The listener is stored as given; Forge wraps each one before adding it.
     */
    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<PreparableReloadListener> getListeners() { return Collections.unmodifiableList(listeners); }

    public ICondition.IContext getConditionContext() { return conditionContext; }
}
