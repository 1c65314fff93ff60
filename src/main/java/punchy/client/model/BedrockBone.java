package punchy.client.model;

import org.joml.Vector3f;

/**
 * One bone of a {@link BedrockGeoModel}: absolute pivot, rotation in degrees, and pivot relative to the parent bone.
 */
public final class BedrockBone {
    private final String name;
    private final String parent;
    private final Vector3f pivot;
    private final Vector3f rotation;
    private final Vector3f localPivot;

    public BedrockBone(String name, String parent, Vector3f pivot, Vector3f rotation, Vector3f localPivot) {
        this.name = name;
        this.parent = parent;
        this.pivot = pivot;
        this.rotation = rotation;
        this.localPivot = localPivot;
    }

    public String getName() {
        return name;
    }
}
