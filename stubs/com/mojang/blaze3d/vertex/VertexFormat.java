// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: only the members Punchy calls; no rendering.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        QUADS
    }
}
