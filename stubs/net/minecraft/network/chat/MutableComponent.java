// Stand-in for Minecraft's MutableComponent (the game can't be had here): text or translation key,
// arguments, style and appended siblings, kept as given.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    enum Kind { LITERAL, TRANSLATABLE, KEYBIND }

    private final Kind kind;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(Kind kind, String text, Object[] args) {
        this.kind = kind;
        this.text = text;
        this.args = args;
    }

    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }

    public MutableComponent m_130938_(UnaryOperator<Style> op) { style = op.apply(style); return this; }

    public MutableComponent m_130940_(ChatFormatting format) { style = style.m_131157_(format); return this; }

    @Override public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(kind, text, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    private String ownText() {
        if (kind != Kind.TRANSLATABLE) return text;
        StringBuilder b = new StringBuilder(Language.m_128107_().m_6834_(text));
        // Arguments go after the key, each behind a space, so key a.b with argument 5 reads "a.b
        // 5"; the game instead fills them into the %s slots of the translated text.
        for (Object arg : args) b.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        return b.toString();
    }

    @Override public String getString() {
        StringBuilder b = new StringBuilder(ownText());
        for (Component sibling : siblings) b.append(sibling.getString());
        return b.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.kind == kind && c.text.equals(text) && Arrays.equals(c.args, args)
                && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override public int hashCode() { return Objects.hash(kind, text, Arrays.hashCode(args), style, siblings); }

    @Override public String toString() { return getString(); }
}
