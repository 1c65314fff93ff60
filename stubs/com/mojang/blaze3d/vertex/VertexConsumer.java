// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: only the members Punchy calls; no rendering.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    // vertex(pose, x, y, z): starts a vertex at the position transformed by the pose matrix
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    // color(r, g, b, a) in 0..255
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    // color(r, g, b, a) in 0..1
    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    // uv(u, v)
    VertexConsumer m_7421_(float u, float v);

    // overlayCoords(packed)
    VertexConsumer m_86008_(int packedOverlay);

    // uv2(packed light)
    VertexConsumer m_85969_(int packedLight);

    // normal(normalMatrix, x, y, z)
    VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z);

    // endVertex
    void m_5752_();
}
