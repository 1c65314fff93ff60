// Stand-in for Minecraft's net.minecraft.core.HolderLookup: lookup of registry holders by key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface RegistryLookup<T> {
        Holder.Reference<T> m_255043_(ResourceKey<T> key);
    }
}
