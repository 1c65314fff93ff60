// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: only the members Punchy calls; one
// texture object per location, created on first request (no image loading).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public TextureManager() {
    }

    // getTexture
    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, key -> new AbstractTexture());
    }
}
