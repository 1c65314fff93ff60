// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: only the members Punchy calls; no rendering.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    // NEW_ENTITY: position, color, uv, overlay, light, normal
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
}
