// Stand-in for Minecraft's TagParser (the game can't be had here): parses SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.i < p.s.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String what) {
        return new SimpleCommandExceptionType(Component.m_237113_(what + " at position " + i + ": " + s)).create();
    }

    private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private boolean peek(char c) { skip(); return i < s.length() && s.charAt(i) == c; }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        i++;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peek('}')) {
            String key = string();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.m_128365_(key, value());
            if (!peek(',')) break;
            i++;
        }
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        if (peek('{')) return compound();
        if (peek('[')) return list();
        skip();
        boolean quoted = i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'');
        String word = string();
        if (quoted) return StringTag.m_129297_(word);
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private Tag typed(String w) {
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String body = w.substring(0, w.length() - 1);
            switch (last) {
                case 'b': if (body.matches("[-+]?\\d+")) return new ByteTag(Byte.parseByte(body)); break;
                case 's': if (body.matches("[-+]?\\d+")) return new ShortTag(Short.parseShort(body)); break;
                case 'l': if (body.matches("[-+]?\\d+")) return new LongTag(Long.parseLong(body)); break;
                case 'f': if (body.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return new FloatTag(Float.parseFloat(body)); break;
                case 'd': if (body.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) return new DoubleTag(Double.parseDouble(body)); break;
                default: break;
            }
            // Leading zeros pass here, so 007 gives 7; the game's parser keeps such a word as
            // text.
            if (w.matches("[-+]?\\d+")) return new IntTag(Integer.parseInt(w));
            if (w.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) return new DoubleTag(Double.parseDouble(w));
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as the game does
        }
        if (w.equalsIgnoreCase("true")) return new ByteTag((byte) 1);
        if (w.equalsIgnoreCase("false")) return new ByteTag((byte) 0);
        return StringTag.m_129297_(w);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) {
            char kind = s.charAt(i);
            i += 2;
            List<Integer> values = new ArrayList<>();
            while (!peek(']')) {
                Tag t = value();
                if (!(t instanceof NumericTag n)) throw error("Expected number in array");
                values.add(n.value.intValue());
                if (!peek(',')) break;
                i++;
            }
            expect(']');
            // Byte and long arrays fail here, though the game parses both; elements are also cut
            // to int, where the game rejects any element of another type.
            if (kind != 'I') throw error("Only int arrays are supported");
            return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            try {
                list.add(value());
            } catch (UnsupportedOperationException mixed) {
                throw error("Mixed list element types");
            }
            if (!peek(',')) break;
            i++;
        }
        expect(']');
        return list;
    }

    /**
     * Unquoted words may hold any Unicode letter or digit here; Brigadier allows only ASCII
     * letters, digits and _ . + -.
     */
    private String string() throws CommandSyntaxException {
        skip();
        if (i >= s.length()) return "";
        char q = s.charAt(i);
        StringBuilder b = new StringBuilder();
        if (q == '"' || q == '\'') {
            i++;
            while (i < s.length() && s.charAt(i) != q) {
                char c = s.charAt(i++);
                // Any character may follow a backslash here; Brigadier throws unless it is the
                // quote or a backslash.
                if (c == '\\' && i < s.length()) c = s.charAt(i++);
                b.append(c);
            }
            if (i >= s.length()) throw error("Unclosed quoted string");
            i++;
            return b.toString();
        }
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_.+-".indexOf(s.charAt(i)) >= 0)) b.append(s.charAt(i++));
        return b.toString();
    }
}
