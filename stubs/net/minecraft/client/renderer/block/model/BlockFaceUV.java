// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BlockFaceUV: only the members Punchy calls.
// uvs = {u0, v0, u1, v1}; vertex i follows FaceInfo's order (top-left, bottom-left, bottom-right, top-right),
// shifted by the face rotation in 90 degree steps.
package net.minecraft.client.renderer.block.model;

public class BlockFaceUV {
    private final float[] uvs;
    private final int rotation;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.uvs = uvs;
        this.rotation = rotation;
    }

    // getU
    public float m_111392_(int vertex) {
        int corner = shifted(vertex);
        return corner == 0 || corner == 1 ? uvs[0] : uvs[2];
    }

    // getV
    public float m_111396_(int vertex) {
        int corner = shifted(vertex);
        return corner == 0 || corner == 3 ? uvs[1] : uvs[3];
    }

    private int shifted(int vertex) {
        return Math.floorMod(vertex + rotation / 90, 4);
    }
}
