// Stand-in for Minecraft's net.minecraft.client.model.geom.PartPose: only the members Punchy calls; plain data.
package net.minecraft.client.model.geom;

public final class PartPose {
    /**
     * Package-private here, while the game's PartPose makes these six fields public.
     */
    final float x;
    final float y;
    final float z;
    final float xRot;
    final float yRot;
    final float zRot;

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    // offsetAndRotation
    public static PartPose m_171423_(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }
}
