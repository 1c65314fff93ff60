// Stand-in for Minecraft's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite: only the members Punchy calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation LOCATION = new ResourceLocation("minecraft", "missingno");

    private MissingTextureAtlasSprite() {
    }

    // getLocation
    public static ResourceLocation m_118071_() {
        return LOCATION;
    }
}
