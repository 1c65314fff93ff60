/*
 * Turns the first geometry of a Bedrock model file into a baked ModelPart tree plus separate cube
 * lists per bone. load reads and parses the resource, then build indexes bones by name, resolves
 * parents and X-mirrored pivots, and creates one empty PartDefinition per bone in parent-first
 * order. build then bakes the mesh and finds each baked part again through its parent chain. Cubes
 * are never put into the parts: parseCube turns each into bone-relative corners, pivot, rotation
 * and faces that the model keeps on its own.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

/**
 * Reads a Bedrock *.geo.json (the first entry of "minecraft:geometry") into a {@link BedrockItemGeoModel}.
 * Axes as in {@link BedrockItemAnimationLoader}: X is mirrored, rotations about X and Y change sign.
 */
final class BedrockItemGeoLoader {
    private BedrockItemGeoLoader() {}

    /**
     * Any exception while reading, parsing or building is caught, so callers only ever see null
     * for a bad or missing file.
     */
    static BedrockItemGeoModel load(ResourceManager manager, ResourceLocation id) {
        try {
            Resource res = manager.m_215593_(id);
            JsonObject root;
            try (InputStreamReader reader = new InputStreamReader(res.m_215507_())) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
            // Only the first geometry is used; any others in the array are ignored.
            if (geometries == null || geometries.isEmpty()) return null;
            return build(geometries.get(0).getAsJsonObject());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static BedrockItemGeoModel build(JsonObject geo) {
        JsonObject description = geo.getAsJsonObject("description");
        // Texture size defaults to 16 by 16 when the description or either key is missing, and it
        // is the size the mesh is baked with.
        int texW = description != null && description.has("texture_width") ? description.get("texture_width").getAsInt() : 16;
        int texH = description != null && description.has("texture_height") ? description.get("texture_height").getAsInt() : 16;

        // Keeps file order, which fixes the order parts are created in; a repeated bone name keeps
        // its first position but the later bone's data.
        Map<String, JsonObject> bones = new LinkedHashMap<>();
        JsonArray bonesJson = geo.getAsJsonArray("bones");
        if (bonesJson != null) {
            for (JsonElement el : bonesJson) {
                JsonObject bone = el.getAsJsonObject();
                // A bone without a name throws here, which makes load return null.
                bones.put(bone.get("name").getAsString(), bone);
            }
        }
        // A parent that is not in the file makes the bone a root.
        Map<String, String> parentByBone = new HashMap<>();
        Map<String, Vector3f> pivots = new HashMap<>();
        for (Map.Entry<String, JsonObject> e : bones.entrySet()) {
            JsonObject bone = e.getValue();
            String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
            if (parent != null && bones.containsKey(parent)) {
                parentByBone.put(e.getKey(), parent);
            }
            // Pivots are mirrored once here and reused both for part offsets and for cube
            // coordinates.
            pivots.put(e.getKey(), mirrorX(readVec3(bone, "pivot", 0.0f)));
        }

        // Parts are added parent-first; bones in a parent cycle are left out.
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> defs = new LinkedHashMap<>();
        // Passes repeat until one places nothing new; a bone waits until its parent is placed, so
        // a child listed before its parent lands one pass later.
        boolean progressed = true;
        while (progressed) {
            progressed = false;
            for (Map.Entry<String, JsonObject> e : bones.entrySet()) {
                String name = e.getKey();
                String parent = parentByBone.get(name);
                if (defs.containsKey(name) || parent != null && !defs.containsKey(parent)) continue;
                // The offset is the bone pivot minus its parent's, e.g. (-2, 10, 0) under a parent
                // at (0, 12, 0) gives (-2, -2, 0); a root keeps its whole pivot, and the copy
                // leaves pivots unchanged.
                Vector3f offset = new Vector3f(pivots.get(name));
                if (parent != null) offset.sub(pivots.get(parent));
                Vector3f rot = toRadians(readVec3(e.getValue(), "rotation", 0.0f));
                PartDefinition parentDef = parent != null ? defs.get(parent) : mesh.m_171576_();
                defs.put(name, parentDef.m_171599_(name, CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(offset.x, offset.y, offset.z, rot.x, rot.y, rot.z)));
                progressed = true;
            }
        }
        ModelPart rootPart = LayerDefinition.m_171565_(mesh, texW, texH).m_171564_();
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : defs.keySet()) {
            // Only placed bones are looked up, so bones left out by a cycle get no entry in parts.
            parts.put(name, findPart(rootPart, name, parentByBone));
        }

        Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = new LinkedHashMap<>();
        // This loop covers every bone, including those without a part, so cubesByBone may name
        // bones that parts lacks.
        for (Map.Entry<String, JsonObject> e : bones.entrySet()) {
            JsonObject bone = e.getValue();
            JsonArray cubes = bone.getAsJsonArray("cubes");
            if (cubes == null || cubes.isEmpty()) continue;
            List<BedrockItemGeoModel.BedrockCube> list = new ArrayList<>();
            for (JsonElement cubeEl : cubes) {
                list.add(parseCube(cubeEl.getAsJsonObject(), bone, pivots.get(e.getKey())));
            }
            cubesByBone.put(e.getKey(), list);
        }
        return new BedrockItemGeoModel(rootPart, parts, parentByBone, cubesByBone, texW, texH);
    }

    /**
     * Recurses up to the root and then walks back down by child name; every bone on the chain is
     * placed, because names come from defs.
     */
    private static ModelPart findPart(ModelPart root, String name, Map<String, String> parentByBone) {
        String parent = parentByBone.get(name);
        return (parent == null ? root : findPart(root, parent, parentByBone)).m_171324_(name);
    }

    private static BedrockItemGeoModel.BedrockCube parseCube(JsonObject cube, JsonObject bone, Vector3f bonePivot) {
        Vector3f origin = readVec3(cube, "origin", 0.0f);
        Vector3f size = readVec3(cube, "size", 0.0f);
        // The cube's own values win over the bone's.
        float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat()
            : bone.has("inflate") ? bone.get("inflate").getAsFloat() : 0.0f;
        boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean()
            : bone.has("mirror") && bone.get("mirror").getAsBoolean();

        // Mirrored X: the cube spans -(origin.x + size.x) .. -origin.x.
        float x1 = -(origin.x + size.x) - inflate - bonePivot.x;
        float y1 = origin.y - inflate - bonePivot.y;
        float z1 = origin.z - inflate - bonePivot.z;
        float x2 = -origin.x + inflate - bonePivot.x;
        float y2 = origin.y + size.y + inflate - bonePivot.y;
        float z2 = origin.z + size.z + inflate - bonePivot.z;

        // Without a pivot the cube turns around its centre.
        Vector3f pivot = cube.has("pivot") ? readVec3(cube, "pivot", 0.0f) : new Vector3f(size).mul(0.5f).add(origin);
        // mirrorX changes pivot in place; subtracting the bone pivot then makes it bone-relative
        // like the corners.
        mirrorX(pivot).sub(bonePivot);
        Vector3f rot = toRadians(readVec3(cube, "rotation", 0.0f));
        // The cube counts as rotated only if some angle is non-zero.
        boolean hasRotation = rot.x != 0.0f || rot.y != 0.0f || rot.z != 0.0f;

        Map<Direction, BedrockItemGeoModel.BedrockFace> faces = new EnumMap<>(Direction.class);
        JsonElement uv = cube.get("uv");
        // An array uv means box UV and an object means per-face UV; with no uv, or any other kind,
        // the face map stays empty.
        if (uv != null && uv.isJsonArray()) {
            addBoxFaces(faces, uv.getAsJsonArray(), size);
        } else if (uv != null && uv.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : uv.getAsJsonObject().entrySet()) {
                Direction direction = Direction.m_122402_(e.getKey());
                if (direction == null || !e.getValue().isJsonObject()) continue;
                JsonObject face = e.getValue().getAsJsonObject();
                JsonArray faceUv = face.getAsJsonArray("uv");
                JsonArray faceSize = face.getAsJsonArray("uv_size");
                // A missing uv_size gives a zero-sized face, and uv_rotation defaults to 0.
                int rotation = face.has("uv_rotation") ? face.get("uv_rotation").getAsInt() : 0;
                faces.put(direction, new BedrockItemGeoModel.BedrockFace(
                    faceUv.get(0).getAsFloat(), faceUv.get(1).getAsFloat(),
                    faceSize != null ? faceSize.get(0).getAsFloat() : 0.0f,
                    faceSize != null ? faceSize.get(1).getAsFloat() : 0.0f,
                    rotation));
            }
        }
        return new BedrockItemGeoModel.BedrockCube(x1, y1, z1, x2, y2, z2, mirror, hasRotation,
            pivot.x, pivot.y, pivot.z, rot.x, rot.y, rot.z, faces);
    }

    // Box UV: the usual unfolded layout from (u, v), sizes rounded down; the bottom face is flipped vertically.
    private static void addBoxFaces(Map<Direction, BedrockItemGeoModel.BedrockFace> faces, JsonArray uv, Vector3f size) {
        // With uv (0, 0) and size (4, 12, 4), north starts at (4, 4) spanning 4 by 12, up at (4,
        // 0) spanning 4 by 4, and down at (8, 4) with height -4.
        float u = uv.get(0).getAsFloat();
        float v = uv.get(1).getAsFloat();
        float sx = (float) Math.floor(size.x);
        float sy = (float) Math.floor(size.y);
        float sz = (float) Math.floor(size.z);
        faces.put(Direction.WEST, new BedrockItemGeoModel.BedrockFace(u + sz + sx, v + sz, sz, sy, 0));
        faces.put(Direction.EAST, new BedrockItemGeoModel.BedrockFace(u, v + sz, sz, sy, 0));
        faces.put(Direction.NORTH, new BedrockItemGeoModel.BedrockFace(u + sz, v + sz, sx, sy, 0));
        faces.put(Direction.SOUTH, new BedrockItemGeoModel.BedrockFace(u + sz + sx + sz, v + sz, sx, sy, 0));
        faces.put(Direction.UP, new BedrockItemGeoModel.BedrockFace(u + sz, v, sx, sz, 0));
        faces.put(Direction.DOWN, new BedrockItemGeoModel.BedrockFace(u + sz + sx, v + sz, sx, -sz, 0));
    }


    private static Vector3f mirrorX(Vector3f v) {
        // Works in place and returns the same vector, which is safe for callers here because
        // readVec3 always returns a new one.
        return v.set(-v.x, v.y, v.z);
    }

    // Degrees to radians, X and Y negated.
    private static Vector3f toRadians(Vector3f degrees) {
        // For example, (90, 0, 45) degrees becomes (-π/2, 0, π/4) radians.
        return new Vector3f((float) Math.toRadians(-degrees.x), (float) Math.toRadians(-degrees.y), (float) Math.toRadians(degrees.z));
    }

    private static Vector3f readVec3(JsonObject obj, String key, float fallback) {
        JsonArray arr = obj.getAsJsonArray(key);
        // A missing key or fewer than three entries gives the fallback on all three axes; entries
        // past the third are ignored.
        if (arr == null || arr.size() < 3) return new Vector3f(fallback);
        return new Vector3f(arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat());
    }
}
