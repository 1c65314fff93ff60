/*
 * Holds one item model's parsed data: the texture size and texture map, cube elements with
 * per-face UVs, a bone hierarchy, and per-arm display transforms. getPose lazily turns the bones
 * into a baked ModelPart tree and caches it per arm. buildPose first adds bones to a mesh
 * parent-first, then resolves each bone's part by walking its root-first name path from bonePaths.
 * buildPaths can derive those paths from a child-to-parent map before construction, and
 * copyParentMap makes a read-only snapshot of such a map.
 */
package punchy.client.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector3f;

public final class ItemModelDefinition {
    private final String namespace;
    private final int textureWidth;
    private final int textureHeight;
    private final Map<String, String> textures;
    private final List<Element> elements;
    private final Map<String, BoneDef> bones;
    private final Map<String, String> parentByBone;
    /**
     * Maps a bone name to its chain of names from the top-most ancestor down to the bone itself,
     * the shape buildPaths produces; buildPose follows it child by child from the baked root.
     */
    private final Map<String, List<String>> bonePaths;
    /**
     * Filled lazily by getPose; an entry stays for the life of this instance.
     */
    private final EnumMap<HumanoidArm, Pose> poses = new EnumMap<>(HumanoidArm.class);
    private final EnumMap<HumanoidArm, DisplayTransform> displayTransforms = new EnumMap<>(HumanoidArm.class);


    /**
     * The maps and list are stored as passed, not copied, so later changes by the caller show
     * through here.
     */
    public ItemModelDefinition(String namespace, int textureWidth, int textureHeight, Map<String, String> textures,
                               List<Element> elements, Map<String, BoneDef> bones, Map<String, String> parentByBone,
                               Map<String, List<String>> bonePaths) {
        this.namespace = namespace;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.textures = textures;
        this.elements = elements;
        this.bones = bones;
        this.parentByBone = parentByBone;
        this.bonePaths = bonePaths;
    }

    public String getNamespace() {
        return namespace;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    public Map<String, String> getTextures() {
        return textures;
    }

    public List<Element> getElements() {
        return elements;
    }

    /**
     * Returns null for an arm with no transform set.
     */
    public DisplayTransform getDisplayTransform(HumanoidArm arm) {
        return displayTransforms.get(arm);
    }

    public void setDisplayTransform(HumanoidArm arm, DisplayTransform transform) {
        // Null arguments are ignored, so this cannot clear an existing entry.
        if (arm == null || transform == null) {
            return;
        }
        displayTransforms.put(arm, transform);
    }

    /**
     * The arm only picks the cache slot: buildPose ignores it, so each arm gets its own,
     * structurally identical ModelPart tree.
     */
    public Pose getPose(HumanoidArm arm) {
        Pose existing = poses.get(arm);
        if (existing != null) {
            return existing;
        }
        Pose built = buildPose();
        poses.put(arm, built);
        return built;
    }

    private Pose buildPose() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        Map<String, PartDefinition> defs = new HashMap<>();
        // A mutable copy, kept in the bones map's iteration order, so finished bones can be
        // removed without touching the bones field.
        Map<String, BoneDef> remaining = new LinkedHashMap<>(bones);
        boolean progressed;

        // Add bones parent-first; bones whose parent never appears are left out.
        do {
            // Each pass adds every bone whose parent is already placed, and the loop ends after a
            // pass that adds none. For example, with [hand (parent arm), arm (no parent)], pass
            // one skips hand and adds arm, and pass two adds hand. Bones whose parents form a
            // cycle are never added.
            progressed = false;
            Iterator<Map.Entry<String, BoneDef>> iterator = remaining.entrySet().iterator();
            while (iterator.hasNext()) {
                BoneDef bone = iterator.next().getValue();
                String parentName = bone.getParent();
                if (parentName != null && !defs.containsKey(parentName)) {
                    continue;
                }

                // A bone with no parent hangs off the PartDefinition returned by m_171576_.
                PartDefinition parent = parentName == null ? root : defs.get(parentName);
                Vector3f pivot = bone.getPivot();
                Vector3f local = pivot;
                // A child's offset is its pivot minus its parent's pivot, so pivots are absolute.
                // A parent at (0, 24, 0) and a child at (2, 20, 0) give (2, -4, 0). If bones has
                // no entry under the parent's name, the absolute pivot is used.
                if (parentName != null) {
                    BoneDef parentBone = bones.get(parentName);
                    if (parentBone != null) {
                        Vector3f parentPivot = parentBone.getPivot();
                        local = new Vector3f(pivot.x - parentPivot.x, pivot.y - parentPivot.y, pivot.z - parentPivot.z);
                    }
                }
                Vector3f rot = bone.getRotation();
                // Bone rotations are in degrees; 90 becomes about 1.5708 radians.
                PartPose part = PartPose.m_171423_(
                        local.x,
                        local.y,
                        local.z,
                        (float) Math.toRadians(rot.x),
                        (float) Math.toRadians(rot.y),
                        (float) Math.toRadians(rot.z)
                );

                // The bone gets an empty cube list and is kept in defs so its children can attach
                // to it on this pass or a later one.
                PartDefinition updated = parent.m_171599_(bone.getName(), CubeListBuilder.m_171558_(), part);
                defs.put(bone.getName(), updated);
                // Removing through the iterator avoids a ConcurrentModificationException on
                // remaining.
                iterator.remove();
                progressed = true;
            }
        } while (progressed && !remaining.isEmpty());

        // Bakes the mesh with the model's texture size into a live ModelPart tree.
        ModelPart rootPart = LayerDefinition.m_171565_(mesh, textureWidth, textureHeight).m_171564_();
        Map<String, ModelPart> parts = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : bonePaths.entrySet()) {
            ModelPart current = rootPart;
            for (String name : entry.getValue()) {
                if (current == null) {
                    break;
                }
                // A missing child shows up as NoSuchElementException, which is turned into null.
                try {
                    current = current.m_171324_(name);
                } catch (NoSuchElementException e) {
                    current = null;
                }
            }
            // Bones whose path cannot be resolved, such as those left out above, are absent from
            // the parts map.
            if (current != null) {
                parts.put(entry.getKey(), current);
            }
        }

        // Every pose built by this instance shares the same parentByBone map.
        return new Pose(parts, parentByBone);
    }

    public static final class Pose {
        private final Map<String, ModelPart> parts;
        private final Map<String, String> parentByBone;

        public Pose(Map<String, ModelPart> parts, Map<String, String> parentByBone) {
            this.parts = parts;
            this.parentByBone = parentByBone;
        }

        public Map<String, ModelPart> getParts() {
            return parts;
        }

        public Map<String, String> getParentByBone() {
            return parentByBone;
        }
    }

    /**
     * Rotation, translation and scale are stored as given, with no copy or check.
     */
    public static final class DisplayTransform {
        private final Vector3f rotation;
        private final Vector3f translation;
        private final Vector3f scale;

        public DisplayTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
            this.rotation = rotation;
            this.translation = translation;
            this.scale = scale;
        }

        public Vector3f getRotation() {
            return rotation;
        }

        public Vector3f getTranslation() {
            return translation;
        }

        public Vector3f getScale() {
            return scale;
        }
    }

    /**
     * A box spanning from and to, tied to a bone by name, with an optional face per direction. The
     * light values are only stored here.
     */
    public static final class Element {
        private final String boneName;
        private final Vector3f from;
        private final Vector3f to;
        private final EnumMap<Direction, Face> faces;
        private final int lightEmission;
        private final boolean worldLight;

        public Element(String boneName, Vector3f from, Vector3f to, EnumMap<Direction, Face> faces,
                       int lightEmission, boolean worldLight) {
            this.boneName = boneName;
            this.from = from;
            this.to = to;
            this.faces = faces;
            this.lightEmission = lightEmission;
            this.worldLight = worldLight;
        }

        public String getBoneName() {
            return boneName;
        }

        public Vector3f getFrom() {
            return from;
        }

        public Vector3f getTo() {
            return to;
        }

        public EnumMap<Direction, Face> getFaces() {
            return faces;
        }

        public int getLightEmission() {
            return lightEmission;
        }

        public boolean hasWorldLight() {
            return worldLight;
        }
    }

    /**
     * The UV rectangle runs from (u0, v0) to (u1, v1); rotation and textureRef are stored as
     * given.
     */
    public static final class Face {
        private final float u0;
        private final float v0;
        private final float u1;
        private final float v1;
        private final int rotation;
        private final String textureRef;

        public Face(float u0, float v0, float u1, float v1, int rotation, String textureRef) {
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            this.rotation = rotation;
            this.textureRef = textureRef;
        }

        public float getU0() {
            return u0;
        }

        public float getV0() {
            return v0;
        }

        public float getU1() {
            return u1;
        }

        public float getV1() {
            return v1;
        }

        public int getRotation() {
            return rotation;
        }

        public String getTextureRef() {
            return textureRef;
        }
    }

    /**
     * A null parent makes this a top-level bone in buildPose. The pivot is absolute, and the
     * rotation is in degrees.
     */
    public static final class BoneDef {
        private final String name;
        private final String parent;
        private final Vector3f pivot;
        private final Vector3f rotation;

        public BoneDef(String name, String parent, Vector3f pivot, Vector3f rotation) {
            this.name = name;
            this.parent = parent;
            this.pivot = pivot;
            this.rotation = rotation;
        }

        public String getName() {
            return name;
        }

        public String getParent() {
            return parent;
        }

        public Vector3f getPivot() {
            return pivot;
        }

        public Vector3f getRotation() {
            return rotation;
        }
    }

    /**
     * Climbs parent links from each bone and inserts each name at the front, so paths read
     * root-first. With {hand to arm, arm to body}, hand yields [body, arm, hand] and arm yields
     * [arm's parent chain: body, arm]. A bone mapped to null yields just [bone]. A name reached
     * only as a parent, such as body, gets no path of its own.
     */
    public static Map<String, List<String>> buildPaths(Map<String, String> parentByBone) {
        Map<String, List<String>> paths = new HashMap<>();
        for (String bone : parentByBone.keySet()) {
            List<String> path = new ArrayList<>();
            String current = bone;
            while (current != null) {
                path.add(0, current);
                current = parentByBone.get(current);
            }
            paths.put(bone, path);
        }
        return paths;
    }

    /**
     * A snapshot: later changes to the argument do not show here, and any write to the result
     * throws UnsupportedOperationException.
     */
    public static Map<String, String> copyParentMap(Map<String, String> parentByBone) {
        return Collections.unmodifiableMap(new HashMap<>(parentByBone));
    }
}
