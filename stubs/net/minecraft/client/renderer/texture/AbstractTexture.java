// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: only the members Punchy calls; keeps the
// sampling flags instead of setting GL state.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    protected boolean blur;
    protected boolean mipmap;

    public AbstractTexture() {
    }

    // setFilter
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }
}
