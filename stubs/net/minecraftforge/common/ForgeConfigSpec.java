// Stand-in for Forge's ForgeConfigSpec (the game can't be had here): values keep default, range and current value.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    /** Plumbing: every value in definition order, for the launcher's listing. */
    public List<ConfigValue<?>> entries() { return values; }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        /**
         * Any pending comment is thrown away here, whereas Forge's push keeps it as the comment of
         * the section being opened.
         */
        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root of the config");
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> v : values)
                if (v.getPath().equals(value.getPath())) throw new IllegalArgumentException("Config value " + value.getPath() + " defined twice");
            values.add(value);
            comment = new String[0];
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return p;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), comment, defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(pathOf(name), comment, defaultValue,
                    v -> v instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Config build with open sections: " + path);
            return new ForgeConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final String[] comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(List<String> path, String[] comment, T defaultValue, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        public List<String> getPath() { return path; }

        public T get() { return value; }

        /** A value the spec rejects is corrected to the default, as loading a config file does. */
        public void set(T newValue) { value = validator.test(newValue) ? newValue : defaultValue; }

        /** Plumbing: the comment lines given with the definition. */
        public List<String> comment() { return List.of(comment); }

        @Override
        public String toString() { return String.join(".", path) + " = " + value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String[] comment, boolean defaultValue) {
            super(path, comment, defaultValue, v -> v instanceof Boolean);
        }
    }

    /**
     * For IntValue and DoubleValue, an out-of-range number makes set fall back to the default
     * here, while Forge's range correction clamps it: with range 0 to 10, set(15) gives the
     * default here, but Forge gives 10 when it corrects a loaded file.
     */
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String[] comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
            if (min > max) throw new IllegalArgumentException("Range min most be less then max.");
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String[] comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, v -> v instanceof Double d && d >= min && d <= max);
            if (min > max) throw new IllegalArgumentException("Range min most be less then max.");
        }
    }
}
