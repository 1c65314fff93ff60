// Stand-in for Minecraft's net.minecraft.server.packs.PackResources: only the members Punchy implements or calls.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** A file at the pack root (e.g. "pack.mcmeta"), or null when absent. */
    IoSupplier<InputStream> m_8017_(String... elements);

    /** The file for {@code location} under this pack type's root, or null when absent. */
    IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    /** Reports every file under {@code <type>/<namespace>/<path>}. */
    void m_8031_(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> m_5698_(PackType type);

    <T> T m_5550_(MetadataSectionSerializer<T> serializer) throws IOException;

    String m_5542_();

    boolean m_246538_();

    default boolean isHidden() {
        return false;
    }

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
