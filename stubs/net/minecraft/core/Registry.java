// Stand-in for Minecraft's net.minecraft.core.Registry: an id <-> value map (optionally with a default entry).
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private Runnable bootstrap;

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Duplicate ids throw, as in Minecraft, but this registry never freezes, so it accepts new
     * entries for its whole life.
     */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        synchronized (registry) {
            if (registry.byId.containsKey(id)) {
                throw new IllegalStateException("Duplicate registration of " + id);
            }
            registry.byId.put(id, value);
            registry.byValue.put(value, id);
        }
        return value;
    }

    /**
     * Runs the supplied filler once, on the first lookup. Minecraft instead fills its built-in
     * registries during game bootstrap and then freezes them.
     */
    private void bootstrap() {
        Runnable pending = bootstrap;
        if (pending != null) {
            bootstrap = null;
            pending.run();
        }
    }

    public ResourceLocation m_7981_(T value) {
        bootstrap();
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    public T m_7745_(ResourceLocation id) {
        bootstrap();
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public Optional<T> m_6612_(ResourceLocation id) {
        bootstrap();
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public synchronized Holder.Reference<T> holder(T value) {
        ResourceLocation id = byValue.get(value);
        if (id == null) {
            return new Holder.Reference<>(null, value);
        }
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(ResourceKey.m_135785_(key, id), v));
    }

    @Override
    public Holder.Reference<T> m_255043_(ResourceKey<T> elementKey) {
        bootstrap();
        T value = byId.get(elementKey.m_135782_());
        if (value == null) {
            throw new IllegalStateException("Missing element " + elementKey);
        }
        return holder(value);
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        return java.util.List.copyOf(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
