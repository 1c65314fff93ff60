// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: only the members Punchy calls; real JOML maths, no rendering.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    // pushPose
    public void m_85836_() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    // popPose
    public void m_85849_() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("PoseStack underflow");
        }
        poses.removeLast();
    }

    // last
    public Pose m_85850_() {
        return poses.getLast();
    }

    // translate
    public void m_252880_(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    // scale
    public void m_85841_(float x, float y, float z) {
        Pose top = poses.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            // Uniform scale keeps normals' directions; only a negative factor flips them.
            if (x < 0.0F) {
                top.normal.scale(-1.0F);
            }
            return;
        }
        // Each normal axis gets the plain reciprocal, and a zero factor gets 0; Minecraft's
        // PoseStack also multiplies the reciprocals by the inverse cube root of their product, so
        // scale(2, 1, 1) gives 0.5, 1, 1 here but about 0.63, 1.26, 1.26 there.
        top.normal.scale(inv(x), inv(y), inv(z));
    }

    // mulPose
    public void m_252781_(Quaternionf rotation) {
        Pose top = poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    // mulPoseMatrix
    public void m_252931_(Matrix4f matrix) {
        Pose top = poses.getLast();
        top.pose.mul(matrix);
        Matrix3f normalPart = new Matrix3f(matrix);
        if (Math.abs(normalPart.determinant()) > 1.0E-12F) {
            top.normal.mul(normalPart.invert().transpose());
        }
    }

    public void pushPose() {
        m_85836_();
    }

    public void popPose() {
        m_85849_();
    }

    public void translate(float x, float y, float z) {
        m_252880_(x, y, z);
    }

    public void scale(float x, float y, float z) {
        m_85841_(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        m_252781_(rotation);
    }

    private static float inv(float v) {
        return v == 0.0F ? 0.0F : 1.0F / v;
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        // pose
        public Matrix4f m_252922_() {
            return pose;
        }

        // normal
        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
