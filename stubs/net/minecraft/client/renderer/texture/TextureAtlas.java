// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: only the members Punchy calls; a named set
// of sprites, with the missing sprite standing in for unknown names.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    // LOCATION_BLOCKS
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    // LOCATION_PARTICLES
    public static final ResourceLocation f_118260_ = new ResourceLocation("minecraft", "textures/atlas/particles.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites;
    private final TextureAtlasSprite missing;

    /**
     * Minecraft's atlas takes only its location and gets its sprites when stitched and uploaded;
     * this stub takes them up front. If the map has no missing sprite, the stub adds one spanning
     * the whole atlas.
     */
    public TextureAtlas(ResourceLocation location, Map<ResourceLocation, TextureAtlasSprite> sprites) {
        this.location = location;
        this.sprites = new HashMap<>(sprites);
        this.missing = this.sprites.computeIfAbsent(MissingTextureAtlasSprite.m_118071_(),
            id -> new TextureAtlasSprite(new SpriteContents(id), 16, 16, 0, 0, 16, 16));
    }

    // getSprite
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        TextureAtlasSprite sprite = sprites.get(name);
        return sprite != null ? sprite : missing;
    }

    @Override
    public String toString() {
        return "TextureAtlas[" + location + ", " + sprites.size() + " sprites]";
    }
}
