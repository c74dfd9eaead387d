// Stand-in for the game's Registry (net.minecraft.core.Registry), written for this project's stand-in host:
// values by identifier, in registration order.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    private final Identifier defaultKey;

    public Registry(Identifier defaultKey) {
        this.defaultKey = defaultKey;
    }

    /**
     * A repeated id silently overwrites here; the game's registry rejects a duplicate id and any
     * registration after freezing.
     */
    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.getOrDefault(value, defaultKey);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }
}
