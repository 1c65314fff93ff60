/*
 * Holds one loaded Bedrock item model: a root ModelPart, a ModelPart per bone name, each bone's
 * parent name, each bone's cubes with per-face texture areas, and the texture size. The
 * constructor keeps the given maps as they are, so later changes by whoever built them show
 * through the getters. resetPose touches only the parts map, so a part reachable from root but
 * absent from that map keeps its current pose.
 */
package punchy.client.bedrockitems;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/**
 * A Bedrock item model: one ModelPart per bone (pose only) and the bones' cubes, in bone-local pixel units.
 */
final class BedrockItemGeoModel {
    private final ModelPart root;
    private final Map<String, ModelPart> parts;
    private final Map<String, String> parentByBone;
    private final Map<String, List<BedrockCube>> cubesByBone;
    /**
     * Texture size in pixels; face u, v and sizes are in the same pixel units.
     */
    private final int textureWidth;
    private final int textureHeight;

    BedrockItemGeoModel(ModelPart root, Map<String, ModelPart> parts, Map<String, String> parentByBone,
                        Map<String, List<BedrockCube>> cubesByBone, int textureWidth, int textureHeight) {
        this.root = root;
        this.parts = parts;
        this.parentByBone = parentByBone;
        this.cubesByBone = cubesByBone;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    ModelPart getRoot() {
        return this.root;
    }

    Map<String, ModelPart> getParts() {
        return this.parts;
    }

    Map<String, String> getParentByBone() {
        return this.parentByBone;
    }

    Map<String, List<BedrockCube>> getCubesByBone() {
        return this.cubesByBone;
    }

    int getTextureWidth() {
        return this.textureWidth;
    }

    int getTextureHeight() {
        return this.textureHeight;
    }

    /** Puts every bone back to the pose it was loaded with. */
    void resetPose() {
        // Iterates the flat name map rather than walking down from root.
        for (ModelPart part : this.parts.values()) {
            part.m_233569_();
        }
    }

    /** A cube relative to its bone's pivot; rotation in radians around the cube's own pivot. */
    static final class BedrockCube {
        final float x1;
        final float y1;
        final float z1;
        final float x2;
        final float y2;
        final float z2;
        final boolean mirror;
        /**
         * Kept apart from the rotation values, so a cube can carry a pivot while hasRotation is
         * false.
         */
        final boolean hasRotation;
        final float pivotX;
        final float pivotY;
        final float pivotZ;
        final float rotX;
        final float rotY;
        final float rotZ;
        /**
         * At most one face per side, since Direction is the key.
         */
        final Map<Direction, BedrockFace> faces;

        BedrockCube(float x1, float y1, float z1, float x2, float y2, float z2, boolean mirror, boolean hasRotation,
                    float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ,
                    Map<Direction, BedrockFace> faces) {
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.x2 = x2;
            this.y2 = y2;
            this.z2 = z2;
            this.mirror = mirror;
            this.hasRotation = hasRotation;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.faces = faces;
        }
    }

    /** A face's texture area in texture pixels; the size may be negative to flip it. */
    static final class BedrockFace {
        final float u;
        final float v;
        /**
         * Sizes are floats so fractional areas survive; with u 4 and uSize -4 the area covers 0 to
         * 4 read backwards.
         */
        final float uSize;
        final float vSize;
        final int rotation;

        BedrockFace(float u, float v, float uSize, float vSize, int rotation) {
            this.u = u;
            this.v = v;
            this.uSize = uSize;
            this.vSize = vSize;
            this.rotation = rotation;
        }
    }
}
