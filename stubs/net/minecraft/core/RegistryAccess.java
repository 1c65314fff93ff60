// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: resolves a registry key to the matching built-in registry.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> key) {
        // Searches only these six built-in registries, whereas the game's RegistryAccess also
        // holds data-driven ones such as biomes.
        for (Registry<?> registry : new Registry<?>[] {BuiltInRegistries.f_257033_, BuiltInRegistries.f_256975_,
                BuiltInRegistries.f_257020_, BuiltInRegistries.f_256780_, BuiltInRegistries.f_257034_, BuiltInRegistries.f_256876_}) {
            if (registry.key().equals(key)) {
                return (HolderLookup.RegistryLookup<T>) registry;
            }
        }
        throw new IllegalStateException("Missing registry: " + key);
    }
}
