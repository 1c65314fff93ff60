// Stand-in for Minecraft's net.minecraft.client.Camera: only the members Punchy calls; a position and a rotation a host sets.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() {
        return position;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    /**
     * This setter is public here; in Minecraft it is protected.
     */
    public void m_90581_(Vec3 position) {
        this.position = position;
    }

    public static class NearPlane {
        private final Vec3 forward;
        private final Vec3 left;
        private final Vec3 up;

        public NearPlane(Vec3 forward, Vec3 left, Vec3 up) {
            this.forward = forward;
            this.left = left;
            this.up = up;
        }

        public Vec3 m_167695_(float x, float y) {
            return new Vec3(
                    forward.f_82479_ + up.f_82479_ * y - left.f_82479_ * x,
                    forward.f_82480_ + up.f_82480_ * y - left.f_82480_ * x,
                    forward.f_82481_ + up.f_82481_ * y - left.f_82481_ * x);
        }
    }
}
