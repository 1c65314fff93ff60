// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: only the members Punchy calls; real pose maths,
// rendering only feeds the cube vertices into the given VertexConsumer (which may record them).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose initialPose) {
        this.cubes = cubes;
        this.children = children;
        this.initialPose = initialPose;
        m_171322_(initialPose);
    }

    // storePose
    public PartPose m_171308_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    // loadPose
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.x;
        f_104201_ = pose.y;
        f_104202_ = pose.z;
        f_104203_ = pose.xRot;
        f_104204_ = pose.yRot;
        f_104205_ = pose.zRot;
    }

    // resetPose
    public void m_233569_() {
        m_171322_(initialPose);
        f_233553_ = 1.0F;
        f_233554_ = 1.0F;
        f_233555_ = 1.0F;
    }

    // getChild
    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    // translateAndRotate
    public void m_104299_(PoseStack poseStack) {
        translateAndRotate(poseStack);
    }

    // Mixin target of ModelPartMixin (same method as m_104299_).
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            poseStack.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    // render
    public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay) {
        m_104306_(poseStack, consumer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    // render with colour
    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        PoseStack.Pose pose = poseStack.m_85850_();
        for (Cube cube : cubes) {
            cube.emit(pose, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** A box in pixel units with its six textured faces. */
    public static final class Cube {
        private final Face[] faces;

        /**
         * There is no mirror flag, grow amount or set of visible faces, so all six faces are
         * always built unmirrored at the exact size, unlike Minecraft's Cube, which takes all of
         * these.
         */
        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d,
                    float texWidth, float texHeight) {
            float x0 = x, y0 = y, z0 = z, x1 = x + w, y1 = y + h, z1 = z + d;
            float u = texU, v = texV;
            // Box net: top row holds up/down faces, second row west/north/east/south.
            faces = new Face[]{
                new Face(0, 0, -1, u + d, v + d, u + d + w, v + d + h, texWidth, texHeight,
                    (a, b) -> new Vector3f(a == 0 ? x0 : x1, b == 0 ? y0 : y1, z0)),
                new Face(0, 0, 1, u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h, texWidth, texHeight,
                    (a, b) -> new Vector3f(a == 0 ? x1 : x0, b == 0 ? y0 : y1, z1)),
                new Face(-1, 0, 0, u, v + d, u + d, v + d + h, texWidth, texHeight,
                    (a, b) -> new Vector3f(x0, b == 0 ? y0 : y1, a == 0 ? z1 : z0)),
                new Face(1, 0, 0, u + d + w, v + d, u + 2 * d + w, v + d + h, texWidth, texHeight,
                    (a, b) -> new Vector3f(x1, b == 0 ? y0 : y1, a == 0 ? z0 : z1)),
                new Face(0, -1, 0, u + d, v, u + d + w, v + d, texWidth, texHeight,
                    (a, b) -> new Vector3f(a == 0 ? x0 : x1, y0, b == 0 ? z1 : z0)),
                new Face(0, 1, 0, u + d + w, v, u + d + 2 * w, v + d, texWidth, texHeight,
                    (a, b) -> new Vector3f(a == 0 ? x0 : x1, y1, b == 0 ? z0 : z1))
            };
        }

        void emit(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                  float red, float green, float blue, float alpha) {
            // The pose and normal matrices are handed to the consumer with each vertex through the
            // chained calls. Minecraft's Cube instead transforms every position and face normal
            // itself and passes the finished values in a single vertex call, so a consumer that
            // ignores the matrices records untransformed points here.
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normal = pose.m_252943_();
            for (Face face : faces) {
                for (int i = 0; i < 4; i++) {
                    Vector3f p = face.positions[i];
                    consumer.m_252986_(matrix, p.x / 16.0F, p.y / 16.0F, p.z / 16.0F)
                        .m_85950_(red, green, blue, alpha)
                        .m_7421_(face.us[i], face.vs[i])
                        .m_86008_(overlay)
                        .m_85969_(light)
                        .m_252939_(normal, face.nx, face.ny, face.nz)
                        .m_5752_();
                }
            }
        }
    }

    private interface Corner {
        Vector3f at(int uSide, int vSide);
    }

    private static final class Face {
        final float nx;
        final float ny;
        final float nz;
        final Vector3f[] positions = new Vector3f[4];
        final float[] us = new float[4];
        final float[] vs = new float[4];

        Face(float nx, float ny, float nz, float u0, float v0, float u1, float v1,
             float texWidth, float texHeight, Corner corner) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            // Counter-clockwise seen from outside: (u1,v0) (u0,v0) (u0,v1) (u1,v1).
            int[][] sides = {{1, 0}, {0, 0}, {0, 1}, {1, 1}};
            for (int i = 0; i < 4; i++) {
                int a = sides[i][0];
                int b = sides[i][1];
                positions[i] = corner.at(a, b);
                us[i] = (a == 0 ? u0 : u1) / texWidth;
                vs[i] = (b == 0 ? v0 : v1) / texHeight;
            }
        }
    }
}
