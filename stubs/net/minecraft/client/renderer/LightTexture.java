// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: only the members Punchy calls; packed-light
// arithmetic (block light in bits 4..7, sky light in bits 20..23), no lightmap texture.
package net.minecraft.client.renderer;

public class LightTexture {
    // block
    public static int m_109883_(int packedLight) {
        return (packedLight & 0xFFFF) >> 4;
    }

    // sky
    public static int m_109894_(int packedLight) {
        return (packedLight >> 20) & 0xFFFF;
    }

    // pack
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
