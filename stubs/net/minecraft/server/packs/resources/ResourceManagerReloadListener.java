// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: told the new manager after a reload.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void m_6213_(ResourceManager manager);
}
