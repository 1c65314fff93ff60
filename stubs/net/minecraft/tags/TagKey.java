// Stand-in for Minecraft's net.minecraft.tags.TagKey: a tag id; tag contents live in a static map a host/test fills with bind().
package net.minecraft.tags;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private static final Map<TagKey<?>, Set<Object>> CONTENTS = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // Each call makes a new key, where Minecraft interns them, so two keys for one tag match
        // by equals but not by ==.
        return new TagKey<>(registry, location);
    }

    public static <T> void bind(TagKey<T> tag, T value) {
        CONTENTS.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet()).add(value);
    }

    public boolean contains(Object value) {
        Set<Object> members = CONTENTS.get(this);
        return members != null && members.contains(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> t && t.registry.equals(registry) && t.location.equals(location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
}
