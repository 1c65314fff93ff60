// Stand-in for Minecraft's net.minecraft.server.packs.metadata.MetadataSectionSerializer: names a pack.mcmeta section and reads it.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

public interface MetadataSectionSerializer<T> {
    String m_7991_();

    T m_6322_(JsonObject json);
}
