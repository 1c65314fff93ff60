// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only the members Punchy calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every pack's copy of {@code location}, bottom pack first. */
    List<Resource> m_213829_(ResourceLocation location);

    /** The top copy of every file under {@code path} (in every namespace) whose location passes {@code filter}. */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);
}
