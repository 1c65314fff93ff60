// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: only the members Punchy calls; the
// texture atlases by location (an unknown atlas id is an error, as in the game).
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases;

    public ModelManager(Map<ResourceLocation, TextureAtlas> atlases) {
        this.atlases = atlases;
    }

    // getAtlas
    public TextureAtlas m_119428_(ResourceLocation location) {
        TextureAtlas atlas = atlases.get(location);
        if (atlas == null) {
            throw new IllegalArgumentException("Invalid atlas id: " + location);
        }
        return atlas;
    }
}
