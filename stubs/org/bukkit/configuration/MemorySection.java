// Stand-in for the Paper (Bukkit) API: a configuration section held in memory, nested sections for nested maps.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /** Nested maps become sections; lists and plain values stay as they are. */
    protected void load(Map<?, ?> map) {
        map.forEach((key, value) -> set(String.valueOf(key), value));
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof MemorySection s ? s.toMap() : value));
        return map;
    }

    private Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(values.get(head) instanceof MemorySection)) {
                if (value == null) return;
                values.put(head, new MemorySection());
            }
            ((MemorySection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            MemorySection section = new MemorySection();
            section.load(map);
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    /**
     * The deep flag is ignored, so only this section's own keys come back; Bukkit with deep set
     * also lists every nested path, such as a.b.
     */
    @Override
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof MemorySection ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /**
     * Every non-null element becomes its toString text, maps and lists included; Bukkit keeps only
     * strings, characters and primitive wrappers.
     */
    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) raw.stream().filter(v -> v != null).forEach(v -> list.add(v.toString()));
        return list;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) raw.stream().filter(v -> v instanceof Map).forEach(v -> list.add((Map<?, ?>) v));
        return list;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection s ? s : null;
    }
}
