/*
 * Lets shared client code register key mappings, end-of-tick handlers and reload handlers without
 * depending on a specific loader.
 */
package punchy.platform.services;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public interface IClientPlatform {

    void registerKeyMapping(KeyMapping mapping);

    void registerClientTickEnd(Consumer<Minecraft> handler);

    void registerReloadListener(ResourceLocation id, Consumer<ResourceManager> handler);
}
