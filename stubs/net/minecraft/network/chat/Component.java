// Stand-in for Minecraft's Component (the game can't be had here): only what this mod uses.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    @Override String getString();

    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) { return new MutableComponent(MutableComponent.Kind.LITERAL, text, new Object[0]); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, new Object[0]); }

    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, args); }

    static MutableComponent m_237117_(String key) { return new MutableComponent(MutableComponent.Kind.KEYBIND, key, new Object[0]); }

    static MutableComponent m_237119_() { return new MutableComponent(MutableComponent.Kind.LITERAL, "", new Object[0]); }
}
