/*
 * Reads the Blockbench Java-format model behind each model id that ResourcePackGeoRegistry maps,
 * and keeps the parsed ItemModelDefinition in a static map keyed by that id. load clears the map
 * and refills it, and parseModel turns one JSON object into the texture size, texture keys, a bone
 * tree from nested groups, elements moved into their owning bone's space, and first-person display
 * transforms. Files that are missing or fail to parse are skipped silently, so getModel returns
 * null for them just as it does for unknown ids.
 */
package punchy.client.model;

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

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector3f;

/**
 * Blockbench Java-format item models named by the rp_geo_map.json mappings, read into {@link ItemModelDefinition}s.
 * Load after {@link ResourcePackGeoRegistry}, whose mappings name the models.
 */
public final class ResourcePackItemModelRegistry {
    /**
     * Plain HashMap with no locking; load replaces its contents in place.
     */
    private static final Map<ResourceLocation, ItemModelDefinition> MODELS = new HashMap<>();

    private ResourcePackItemModelRegistry() {
    }

    public static void load(ResourceManager manager) {
        // Clearing first means a failed load or a null manager leaves no stale models behind.
        MODELS.clear();
        if (manager == null) {
            return;
        }
        for (ResourceLocation modelId : ResourcePackGeoRegistry.getMappedModelIds()) {
            // Ids repeated across mappings are parsed once; later copies skip the file read.
            if (MODELS.containsKey(modelId)) {
                continue;
            }
            try {
                // Any throw from lookup, read, parse, or getAsJsonObject on a non-object top level
                // lands in the catch below and drops only this id.
                Resource resource = manager.m_215593_(modelId);
                JsonObject json;
                try (InputStreamReader reader = new InputStreamReader(resource.m_215507_())) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                MODELS.put(modelId, parseModel(modelId.m_135827_(), json));
            } catch (Exception ex) {
                // ignore missing or bad files
            }
        }
    }

    public static ItemModelDefinition getModel(ResourceLocation modelId) {
        return modelId == null ? null : MODELS.get(modelId);
    }

    private static ItemModelDefinition parseModel(String namespace, JsonObject json) {
        // Stays 16 by 16 when texture_size is absent or has fewer than two entries; extra entries
        // are ignored.
        int textureWidth = 16;
        int textureHeight = 16;
        JsonArray textureSize = json.getAsJsonArray("texture_size");
        if (textureSize != null && textureSize.size() >= 2) {
            textureWidth = textureSize.get(0).getAsInt();
            textureHeight = textureSize.get(1).getAsInt();
        }

        Map<String, String> textures = new HashMap<>();
        JsonObject texturesJson = json.getAsJsonObject("textures");
        if (texturesJson != null) {
            for (Map.Entry<String, JsonElement> entry : texturesJson.entrySet()) {
                textures.put(entry.getKey(), entry.getValue().getAsString());
            }
        }

        // Groups become bones; roots map to a null parent so that every bone gets a path.
        Map<String, ItemModelDefinition.BoneDef> bones = new LinkedHashMap<>();
        Map<String, String> parentByBone = new HashMap<>();
        // Maps an index in the elements array to the name of the group that lists it; a later
        // group listing the same index wins.
        Map<Integer, String> boneByElement = new HashMap<>();
        JsonArray groups = json.getAsJsonArray("groups");
        if (groups != null) {
            parseGroups(groups, null, bones, parentByBone, boneByElement);
        }

        // Element corners are stored relative to the pivot of the group that owns them.
        List<ItemModelDefinition.Element> elements = new ArrayList<>();
        JsonArray elementsJson = json.getAsJsonArray("elements");
        if (elementsJson != null) {
            for (int index = 0; index < elementsJson.size(); index++) {
                JsonObject elem = elementsJson.get(index).getAsJsonObject();
                Vector3f from = readVec3(elem, "from", new Vector3f());
                Vector3f to = readVec3(elem, "to", new Vector3f());
                // Faces are read before the pivot is subtracted, so default UVs come from the
                // element's absolute 0..16 coordinates.
                EnumMap<Direction, ItemModelDefinition.Face> faces = parseFaces(elem.getAsJsonObject("faces"), from, to);
                String boneName = boneByElement.get(index);
                // Elements that no group lists keep a null boneName and absolute corners.
                ItemModelDefinition.BoneDef bone = boneName != null ? bones.get(boneName) : null;
                if (bone != null) {
                    // Example: from [4,0,4] and to [12,8,12] under a group with origin [8,0,8]
                    // become [-4,0,-4] and [4,8,4].
                    from.sub(bone.getPivot());
                    to.sub(bone.getPivot());
                }
                int lightEmission = elem.has("light_emission") ? elem.get("light_emission").getAsInt() : 0;
                boolean worldLight = elem.has("world_light") && elem.get("world_light").getAsBoolean();
                elements.add(new ItemModelDefinition.Element(boneName, from, to, faces, lightEmission, worldLight));
            }
        }

        // The model is built whether or not a display block exists.
        ItemModelDefinition model = new ItemModelDefinition(namespace, textureWidth, textureHeight, textures, elements,
                bones, ItemModelDefinition.copyParentMap(parentByBone), ItemModelDefinition.buildPaths(parentByBone));

        // The left hand falls back to the right hand's transform, as in vanilla item models.
        JsonObject display = json.getAsJsonObject("display");
        if (display != null) {
            ItemModelDefinition.DisplayTransform right = parseDisplayTransform(display.getAsJsonObject("firstperson_righthand"));
            ItemModelDefinition.DisplayTransform left = parseDisplayTransform(display.getAsJsonObject("firstperson_lefthand"));
            model.setDisplayTransform(HumanoidArm.RIGHT, right);
            // If only the left transform exists, RIGHT gets null and LEFT gets its own; if neither
            // exists, both are set to null.
            model.setDisplayTransform(HumanoidArm.LEFT, left != null ? left : right);
        }
        return model;
    }

    /**
     * Walks groups depth first: each named group becomes a bone under parentName, its numeric
     * children are recorded as owned element indices, and its object children become nested bones.
     */
    private static void parseGroups(JsonArray groups, String parentName, Map<String, ItemModelDefinition.BoneDef> bones,
                                    Map<String, String> parentByBone, Map<Integer, String> boneByElement) {
        for (JsonElement groupEl : groups) {
            if (!groupEl.isJsonObject()) {
                continue;
            }
            JsonObject group = groupEl.getAsJsonObject();
            // An unnamed group is skipped together with all its children, so the elements it lists
            // stay unowned.
            if (!group.has("name")) {
                continue;
            }
            String name = group.get("name").getAsString();
            Vector3f origin = readVec3(group, "origin", new Vector3f());
            Vector3f rotation = readVec3(group, "rotation", new Vector3f());
            // A repeated name replaces the earlier bone and parent entries, but bones keeps the
            // first insertion position.
            bones.put(name, new ItemModelDefinition.BoneDef(name, parentName, origin, rotation));
            parentByBone.put(name, parentName);
            JsonArray children = group.getAsJsonArray("children");
            if (children == null) {
                continue;
            }
            for (JsonElement childEl : children) {
                if (childEl.isJsonPrimitive() && childEl.getAsJsonPrimitive().isNumber()) {
                    boneByElement.put(childEl.getAsInt(), name);
                    continue;
                }
                if (!childEl.isJsonObject()) {
                    continue;
                }
                // Each nested object is wrapped in a one-item array so the same loop handles it
                // with this group as parent, keeping sibling order.
                JsonArray nested = new JsonArray();
                nested.add(childEl);
                parseGroups(nested, name, bones, parentByBone, boneByElement);
            }
        }
    }

    private static EnumMap<Direction, ItemModelDefinition.Face> parseFaces(JsonObject facesJson, Vector3f from, Vector3f to) {
        EnumMap<Direction, ItemModelDefinition.Face> faces = new EnumMap<>(Direction.class);
        if (facesJson == null) {
            return faces;
        }
        for (Map.Entry<String, JsonElement> entry : facesJson.entrySet()) {
            Direction direction = Direction.m_122402_(entry.getKey());
            if (direction == null || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject faceJson = entry.getValue().getAsJsonObject();
            // An explicit uv wins; texture stays null when the face names none, and rotation
            // defaults to 0.
            float[] uv = faceJson.has("uv") ? readUv(faceJson.getAsJsonArray("uv")) : defaultUv(direction, from, to);
            int rotation = faceJson.has("rotation") ? faceJson.get("rotation").getAsInt() : 0;
            String texture = faceJson.has("texture") ? faceJson.get("texture").getAsString() : null;
            faces.put(direction, new ItemModelDefinition.Face(uv[0], uv[1], uv[2], uv[3], rotation, texture));
        }
        return faces;
    }

    private static float[] readUv(JsonArray uv) {
        // Needs at least four entries; a shorter array throws, and load then skips the whole
        // model.
        return new float[]{uv.get(0).getAsFloat(), uv.get(1).getAsFloat(), uv.get(2).getAsFloat(), uv.get(3).getAsFloat()};
    }

    // A face without "uv" takes the area of the element's side, as vanilla does.
    private static float[] defaultUv(Direction direction, Vector3f from, Vector3f to) {
        // Each side projects the element onto a 0..16 face, flipping axes that run downward or
        // backward. Example: NORTH with from [0,0,0] and to [4,8,2] gives u 12..16 and v 8..16.
        return switch (direction) {
            case DOWN -> new float[]{from.x, 16.0f - to.z, to.x, 16.0f - from.z};
            case UP -> new float[]{from.x, from.z, to.x, to.z};
            case NORTH -> new float[]{16.0f - to.x, 16.0f - to.y, 16.0f - from.x, 16.0f - from.y};
            case SOUTH -> new float[]{from.x, 16.0f - to.y, to.x, 16.0f - from.y};
            case WEST -> new float[]{from.z, 16.0f - to.y, to.z, 16.0f - from.y};
            case EAST -> new float[]{16.0f - to.z, 16.0f - to.y, 16.0f - from.z, 16.0f - from.y};
        };
    }


    /**
     * Returns null when that hand's block is absent; a missing rotation or translation defaults to
     * zero and a missing scale to one.
     */
    private static ItemModelDefinition.DisplayTransform parseDisplayTransform(JsonObject transform) {
        if (transform == null) {
            return null;
        }
        return new ItemModelDefinition.DisplayTransform(
                readVec3(transform, "rotation", new Vector3f()),
                readVec3(transform, "translation", new Vector3f()),
                readVec3(transform, "scale", new Vector3f(1.0f, 1.0f, 1.0f))
        );
    }

    private static Vector3f readVec3(JsonObject obj, String key, Vector3f fallback) {
        JsonArray arr = obj.getAsJsonArray(key);
        // A missing key, or fewer than three numbers, yields the fallback unchanged.
        if (arr == null || arr.size() < 3) {
            return fallback;
        }
        return new Vector3f(arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat());
    }
}
