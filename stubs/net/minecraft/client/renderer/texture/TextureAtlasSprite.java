// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: only the members Punchy calls; a
// rectangle of an atlas (UV bounds in 0..1) and the sprite's contents.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y, int width, int height) {
        this.contents = contents;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + width) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + height) / atlasHeight;
    }

    // contents
    public SpriteContents m_245424_() {
        return contents;
    }

    // getU0
    public float m_118409_() {
        return u0;
    }

    // getU1
    public float m_118410_() {
        return u1;
    }

    // getV0
    public float m_118411_() {
        return v0;
    }

    // getV1
    public float m_118412_() {
        return v1;
    }

    // getU: u in sprite pixels of a 16-wide sprite (0..16) -> atlas U
    public float m_118367_(double u) {
        return u0 + (u1 - u0) * (float) u / 16.0F;
    }

    // getV: v in sprite pixels of a 16-high sprite (0..16) -> atlas V
    public float m_118393_(double v) {
        return v0 + (v1 - v0) * (float) v / 16.0F;
    }

    // wrap: a consumer whose UVs (0..1 within the sprite) are mapped into this sprite's atlas rectangle.
    public VertexConsumer m_118381_(VertexConsumer delegate) {
        TextureAtlasSprite sprite = this;
        return new VertexConsumer() {
            @Override
            public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
                delegate.m_252986_(pose, x, y, z);
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
                delegate.m_6122_(red, green, blue, alpha);
                return this;
            }

            @Override
            public VertexConsumer m_7421_(float u, float v) {
                delegate.m_7421_(sprite.m_118367_(u * 16.0F), sprite.m_118393_(v * 16.0F));
                return this;
            }

            @Override
            public VertexConsumer m_86008_(int packedOverlay) {
                delegate.m_86008_(packedOverlay);
                return this;
            }

            @Override
            public VertexConsumer m_85969_(int packedLight) {
                delegate.m_85969_(packedLight);
                return this;
            }

            @Override
            public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
                delegate.m_252939_(normal, x, y, z);
                return this;
            }

            @Override
            public void m_5752_() {
                delegate.m_5752_();
            }
        };
    }
}
