// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: a named, openable pack known to a repository.
package net.minecraft.server.packs.repository;

import java.io.InputStream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    private final String id;
    private final Component title;
    final boolean required;
    private final ResourcesSupplier resources;
    private final PackType type;
    final Position position;
    private final PackSource source;

    private Pack(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
                 Position position, PackSource source) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.type = type;
        this.position = position;
        this.source = source;
    }

    /** Creates the pack, or returns null when its resources have no pack.mcmeta. */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        try (PackResources opened = resources.open(id)) {
            // Only checks that pack.mcmeta exists. Minecraft also reads its pack section and
            // returns null when that section is missing or unreadable.
            IoSupplier<InputStream> meta = opened.m_8017_("pack.mcmeta");
            if (meta == null) {
                return null;
            }
        }
        return new Pack(id, title, required, resources, type, position, source);
    }

    public String m_10446_() {
        return id;
    }

    public PackResources m_10445_() {
        return resources.open(id);
    }

    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources open(String id);
    }

    public enum Position {
        TOP,
        BOTTOM
    }
}
