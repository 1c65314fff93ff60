/*
 * Builds client-side lookup tables from resource files so that an item or other target id can be
 * resolved to a bone hierarchy of pivots and rotations. load clears every table, then reads
 * geometry files (bones from their "bones" array), block-style model files (bones from groups and
 * elements) and mapping files that tie target ids to a geometry id, an unconditional model id, or
 * a model id gated on an enchantment. The public getters only read these static maps, so they
 * return nulls or stale data until load has run. For a target, getBonesForTarget prefers the
 * mapped geometry and otherwise uses the bones of its unconditional model.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.joml.Vector3f;

import punchy.util.ResourceLocationCompat;

public final class ResourcePackGeoRegistry {
    /**
     * Parsed geometry files keyed by their full resource id as returned by the manager, including
     * the "geo/" prefix and ".geo.json" suffix.
     */
    private static final Map<ResourceLocation, BedrockGeoModel> GEO_MODELS = new HashMap<>();
    /**
     * Model files turned into bones, keyed by full id with "models/" and ".json"; resolveModelId
     * produces ids in that same form so mapped ids hit these keys.
     */
    private static final Map<ResourceLocation, BedrockGeoModel> MODEL_BONES = new HashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> TARGET_TO_GEO = new HashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> TARGET_TO_MODEL = new HashMap<>();
    /**
     * Enchantment-gated models per target, kept in the order the mapping entries were read, since
     * getModelForTarget returns the first match.
     */
    private static final Map<ResourceLocation, List<ModelCondition>> TARGET_TO_CONDITIONAL_MODEL = new HashMap<>();

    private ResourcePackGeoRegistry() {
    }

    /**
     * Every map is cleared before anything else, so a reload drops entries from files that are
     * gone and a null manager leaves all lookups empty.
     */
    public static void load(ResourceManager manager) {
        GEO_MODELS.clear();
        MODEL_BONES.clear();
        TARGET_TO_GEO.clear();
        TARGET_TO_MODEL.clear();
        TARGET_TO_CONDITIONAL_MODEL.clear();
        if (manager == null) {
            return;
        }
        loadGeoModels(manager);
        loadModelBones(manager);
        loadMappings(manager);
    }

    public static BedrockGeoModel getGeoModel(ResourceLocation geoId) {
        return geoId == null ? null : GEO_MODELS.get(geoId);
    }

    public static ResourceLocation getGeoForTarget(ResourceLocation targetId) {
        return targetId == null ? null : TARGET_TO_GEO.get(targetId);
    }

    public static ResourceLocation getModelForTarget(ResourceLocation targetId) {
        return targetId == null ? null : TARGET_TO_MODEL.get(targetId);
    }

    /**
     * The stack is tested against the conditional list first, and the unconditional model is
     * returned only when no conditional entry applies; null or m_41619_-flagged stacks and a null
     * player yield null.
     */
    public static ResourceLocation getModelForTarget(ItemStack stack, Player player) {
        if (stack == null || stack.m_41619_() || player == null) {
            return null;
        }
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (itemId == null) {
            return null;
        }
        // The target id takes its first part from itemId.m_135827_() and its second part as
        // "item/" plus itemId.m_135815_(), so mapping files must name items with that "item/"
        // prefix in their target.
        ResourceLocation targetId = ResourceLocationCompat.fromNamespaceAndPath(itemId.m_135827_(), "item/" + itemId.m_135815_());
        List<ModelCondition> conditional = TARGET_TO_CONDITIONAL_MODEL.get(targetId);
        if (conditional != null && !conditional.isEmpty()) {
            // The first entry whose enchantment is present wins; entries without a required
            // enchantment never reach this list because loadMappings puts those in
            // TARGET_TO_MODEL.
            for (ModelCondition entry : conditional) {
                if (entry == null || entry.modelId == null) {
                    continue;
                }
                if (entry.requiredEnchant != null && !hasEnchantment(player, stack, entry.requiredEnchant)) {
                    continue;
                }
                return entry.modelId;
            }
        }
        return TARGET_TO_MODEL.get(targetId);
    }

    /**
     * Returns a read-only snapshot of every model id any mapping refers to, unconditional ones
     * first; an id used by several targets appears several times.
     */
    public static Collection<ResourceLocation> getMappedModelIds() {
        ArrayList<ResourceLocation> ids = new ArrayList<>(TARGET_TO_MODEL.values());
        for (List<ModelCondition> entries : TARGET_TO_CONDITIONAL_MODEL.values()) {
            if (entries == null) {
                continue;
            }
            for (ModelCondition entry : entries) {
                if (entry == null || entry.modelId == null) {
                    continue;
                }
                ids.add(entry.modelId);
            }
        }
        return Collections.unmodifiableCollection(ids);
    }

    /**
     * A mapped geometry takes precedence; if the geometry id is mapped but no file with that id
     * parsed, this falls through to the model bones. Only the unconditional model is consulted
     * here, never the enchantment-gated ones.
     */
    public static BedrockGeoModel getBonesForTarget(ResourceLocation targetId) {
        ResourceLocation geoId = getGeoForTarget(targetId);
        if (geoId != null) {
            BedrockGeoModel geo = getGeoModel(geoId);
            if (geo != null) {
                return geo;
            }
        }
        ResourceLocation modelId = getModelForTarget(targetId);
        return modelId == null ? null : MODEL_BONES.get(modelId);
    }

    private static void loadGeoModels(ResourceManager manager) {
        // The returned map is used raw, so keys and values are cast by hand below.
        Map geos = manager.m_214159_("geo", loc -> loc.m_135815_().startsWith("geo/") && loc.m_135815_().endsWith(".geo.json"));
        for (Object entryObj : geos.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            ResourceLocation id = (ResourceLocation) entry.getKey();
            try (InputStreamReader reader = new InputStreamReader(((Resource) entry.getValue()).m_215507_())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                BedrockGeoModel model = parseGeo(json);
                if (model == null) {
                    continue;
                }
                GEO_MODELS.put(id, model);
            } catch (Exception ex) {
                // ignore bad files
            }
        }
    }

    private static void loadModelBones(ResourceManager manager) {
        Map models = manager.m_214159_("models", loc -> loc.m_135815_().startsWith("models/") && loc.m_135815_().endsWith(".json"));
        for (Object entryObj : models.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            ResourceLocation id = (ResourceLocation) entry.getKey();
            try (InputStreamReader reader = new InputStreamReader(((Resource) entry.getValue()).m_215507_())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                BedrockGeoModel model = parseModelAsBones(json);
                if (model == null) {
                    continue;
                }
                MODEL_BONES.put(id, model);
            } catch (Exception ex) {
                // ignore bad files
            }
        }
    }

    /**
     * Only the first geometry entry is used. A bone without "name", or a pivot or rotation with
     * fewer than three numbers, throws and the caller drops the whole file.
     */
    private static BedrockGeoModel parseGeo(JsonObject json) {
        if (json == null) {
            return null;
        }
        JsonArray geos = json.getAsJsonArray("minecraft:geometry");
        if (geos == null || geos.isEmpty()) {
            return null;
        }
        JsonObject geo = geos.get(0).getAsJsonObject();
        JsonArray bones = geo.getAsJsonArray("bones");
        if (bones == null) {
            return null;
        }
        // Pivots are gathered in a first pass so a child can find its parent's pivot even when the
        // parent is listed after it. With duplicate names the last pivot wins.
        HashMap<String, float[]> pivotByName = new HashMap<>();
        for (JsonElement boneEl : bones) {
            JsonObject bone = boneEl.getAsJsonObject();
            String name = bone.get("name").getAsString();
            float px = 0.0f;
            float py = 0.0f;
            float pz = 0.0f;
            if (bone.has("pivot")) {
                JsonArray pivot = bone.getAsJsonArray("pivot");
                px = pivot.get(0).getAsFloat();
                py = pivot.get(1).getAsFloat();
                pz = pivot.get(2).getAsFloat();
            }
            pivotByName.put(name, new float[]{px, py, pz});
        }

        BedrockGeoModel model = new BedrockGeoModel();
        for (JsonElement boneEl : bones) {
            JsonObject bone = boneEl.getAsJsonObject();
            String name = bone.get("name").getAsString();
            String parentName = bone.has("parent") ? bone.get("parent").getAsString() : null;
            float px = 0.0f;
            float py = 0.0f;
            float pz = 0.0f;
            float rx = 0.0f;
            float ry = 0.0f;
            float rz = 0.0f;
            if (bone.has("pivot")) {
                JsonArray pivot = bone.getAsJsonArray("pivot");
                px = pivot.get(0).getAsFloat();
                py = pivot.get(1).getAsFloat();
                pz = pivot.get(2).getAsFloat();
            }
            if (bone.has("rotation")) {
                JsonArray rotation = bone.getAsJsonArray("rotation");
                rx = rotation.get(0).getAsFloat();
                ry = rotation.get(1).getAsFloat();
                rz = rotation.get(2).getAsFloat();
            }

            // The local pivot is the offset from the parent's pivot, e.g. pivot (0,24,0) under a
            // parent at (0,12,0) gives (0,12,0). With no parent, or a parent name absent from the
            // file, it equals the absolute pivot.
            float localX = px;
            float localY = py;
            float localZ = pz;
            if (parentName != null) {
                float[] pPivot = pivotByName.get(parentName);
                if (pPivot != null) {
                    localX = px - pPivot[0];
                    localY = py - pPivot[1];
                    localZ = pz - pPivot[2];
                }
            }

            BedrockBone bedrockBone = new BedrockBone(
                    name,
                    parentName,
                    new Vector3f(px, py, pz),
                    new Vector3f(rx, ry, rz),
                    new Vector3f(localX, localY, localZ)
            );
            model.addBone(bedrockBone);
        }

        return model;
    }

    /**
     * Files with neither "elements" nor "groups" yield null and are not stored. Groups are parsed
     * first because they fill elementParents, which the element loop reads by index.
     */
    private static BedrockGeoModel parseModelAsBones(JsonObject json) {
        if (json == null) {
            return null;
        }
        if (!json.has("elements") && !json.has("groups")) {
            return null;
        }
        JsonArray elements = json.getAsJsonArray("elements");
        JsonArray groups = json.getAsJsonArray("groups");
        Map<Integer, String> elementParents = new HashMap<>();
        Map<String, Vector3f> groupPivots = new HashMap<>();
        Map<String, String> groupParents = new HashMap<>();
        BedrockGeoModel model = new BedrockGeoModel();
        if (groups != null) {
            parseGroups(groups, null, groupPivots, groupParents, elementParents, model);
        }

        if (elements == null) {
            return model;
        }
        int index = 0;
        for (JsonElement el : elements) {
            JsonObject elem = el.getAsJsonObject();
            // Unnamed elements get "cube_" plus their array position, e.g. the third unnamed
            // element becomes "cube_2".
            String name = elem.has("name") ? elem.get("name").getAsString() : "cube_" + index;
            Vector3f from = readVec3(elem, "from", new Vector3f(0.0f, 0.0f, 0.0f));
            Vector3f to = readVec3(elem, "to", new Vector3f(0.0f, 0.0f, 0.0f));
            Vector3f rotation = new Vector3f(0.0f, 0.0f, 0.0f);
            Vector3f pivot;
            // A rotation turns one axis only: the angle goes to x, y or z as named, the axis
            // defaults to "y", and any other axis string leaves all three angles zero.
            if (elem.has("rotation")) {
                JsonObject rot = elem.getAsJsonObject("rotation");
                float angle = rot.has("angle") ? rot.get("angle").getAsFloat() : 0.0f;
                String axis = "y";
                if (rot.has("axis")) {
                    axis = rot.get("axis").getAsString();
                }
                if ("x".equals(axis)) {
                    rotation.x = angle;
                }
                if ("y".equals(axis)) {
                    rotation.y = angle;
                }
                if ("z".equals(axis)) {
                    rotation.z = angle;
                }
                if (rot.has("origin")) {
                    JsonArray origin = rot.getAsJsonArray("origin");
                    pivot = new Vector3f(origin.get(0).getAsFloat(), origin.get(1).getAsFloat(), origin.get(2).getAsFloat());
                } else {
                    // Without an explicit origin the pivot is the box centre, e.g. from (0,0,0) to
                    // (4,8,2) gives (2,4,1).
                    pivot = new Vector3f((from.x + to.x) * 0.5f, (from.y + to.y) * 0.5f, (from.z + to.z) * 0.5f);
                }
            } else {
                pivot = new Vector3f((from.x + to.x) * 0.5f, (from.y + to.y) * 0.5f, (from.z + to.z) * 0.5f);
            }

            // The index counts every element, matching the numeric child indices that parseGroups
            // recorded, so an element listed under a group gets that group as its parent.
            String parent = elementParents.get(index);
            Vector3f localPivot = pivot;
            if (parent != null) {
                Vector3f parentPivot = groupPivots.get(parent);
                if (parentPivot != null) {
                    localPivot = new Vector3f(pivot.x - parentPivot.x, pivot.y - parentPivot.y, pivot.z - parentPivot.z);
                }
            }
            BedrockBone bone = new BedrockBone(name, parent, pivot, rotation, localPivot);
            model.addBone(bone);
            // Incremented only after the bone is added, so it stays equal to the element's
            // position in the array.
            index++;
        }
        return model;
    }

    /**
     * Recursively walks a group tree, adding one bone per named group and recording which group
     * each numeric element index belongs to.
     */
    private static void parseGroups(JsonArray groups, String parentName, Map<String, Vector3f> groupPivots,
                                    Map<String, String> groupParents, Map<Integer, String> elementParents, BedrockGeoModel model) {
        for (JsonElement groupEl : groups) {
            JsonObject group;
            // Entries that are not objects or have no "name" are skipped along with all of their
            // children.
            if (!groupEl.isJsonObject() || !(group = groupEl.getAsJsonObject()).has("name")) continue;
            String name = group.get("name").getAsString();
            Vector3f origin = readVec3(group, "origin", new Vector3f(0.0f, 0.0f, 0.0f));
            Vector3f rotation = readVec3(group, "rotation", new Vector3f(0.0f, 0.0f, 0.0f));
            Vector3f localPivot = origin;
            if (parentName != null) {
                Vector3f parentPivot = groupPivots.get(parentName);
                if (parentPivot != null) {
                    localPivot = new Vector3f(origin.x - parentPivot.x, origin.y - parentPivot.y, origin.z - parentPivot.z);
                }
            }
            // Stored before the children are walked so nested groups can compute their local pivot
            // from this origin; a later group with the same name replaces it.
            groupPivots.put(name, origin);
            if (parentName != null) {
                groupParents.put(name, parentName);
            }
            model.addBone(new BedrockBone(name, parentName, origin, rotation, localPivot));
            if (!group.has("children")) continue;
            JsonArray children = group.getAsJsonArray("children");
            for (JsonElement childEl : children) {
                // Numbers are element indices; if several groups list the same index, the group
                // visited last becomes its parent.
                if (childEl.isJsonPrimitive() && childEl.getAsJsonPrimitive().isNumber()) {
                    elementParents.put(childEl.getAsInt(), name);
                    continue;
                }
                if (!childEl.isJsonObject()) continue;
                // A nested group object is wrapped in a one-element array so the same loop handles
                // it, with this group as the parent.
                JsonArray nested = new JsonArray();
                nested.add(childEl);
                parseGroups(nested, name, groupPivots, groupParents, elementParents, model);
            }
        }
    }

    /**
     * Returns the fallback when the key is missing or the array has fewer than three entries;
     * extra entries are ignored. A value that is not an array throws, which the file loader
     * catches.
     */
    private static Vector3f readVec3(JsonObject obj, String key, Vector3f fallback) {
        if (!obj.has(key)) {
            return fallback;
        }
        JsonArray arr = obj.getAsJsonArray(key);
        if (arr == null || arr.size() < 3) {
            return fallback;
        }
        return new Vector3f(arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat());
    }

    private static void loadMappings(ResourceManager manager) {
        // Reads every file under "punchy/" whose name ends in "rp_geo_map.json"; across files,
        // entries are applied in the iteration order of the returned map.
        Map maps = manager.m_214159_("punchy", loc -> loc.m_135815_().startsWith("punchy/") && loc.m_135815_().endsWith("rp_geo_map.json"));
        for (Object entryObj : maps.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            try (InputStreamReader reader = new InputStreamReader(((Resource) entry.getValue()).m_215507_())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Each mapping needs a "target"; "geo" and "model" are independent, so one entry
                // may set both.
                JsonArray mappings = json.getAsJsonArray("mappings");
                if (mappings == null) {
                    continue;
                }
                for (JsonElement mapEl : mappings) {
                    JsonObject map = mapEl.getAsJsonObject();
                    if (!map.has("target")) {
                        continue;
                    }
                    ResourceLocation targetId = ResourceLocation.m_135820_(map.get("target").getAsString());
                    if (targetId == null) {
                        continue;
                    }
                    if (map.has("geo")) {
                        ResourceLocation geoId = ResourceLocation.m_135820_(map.get("geo").getAsString());
                        if (geoId != null) {
                            TARGET_TO_GEO.put(targetId, geoId);
                        }
                    }
                    if (map.has("model")) {
                        ResourceLocation modelId = resolveModelId(map.get("model").getAsString());
                        if (modelId != null) {
                            ResourceLocation requiredEnchant = null;
                            if (map.has("require_enchant")) {
                                requiredEnchant = ResourceLocation.m_135820_(map.get("require_enchant").getAsString());
                            }
                            // A gated model is appended to the target's list, while an ungated one
                            // overwrites any earlier ungated model for the same target.
                            if (requiredEnchant != null) {
                                TARGET_TO_CONDITIONAL_MODEL.computeIfAbsent(targetId, key -> new ArrayList<>())
                                        .add(new ModelCondition(modelId, requiredEnchant));
                            } else {
                                TARGET_TO_MODEL.put(targetId, modelId);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Normalises a short model reference to the full id used as a key in MODEL_BONES, e.g.
     * "punchy:glove" becomes "punchy:models/glove.json"; parts already carrying the prefix or
     * suffix are left as they are.
     */
    private static ResourceLocation resolveModelId(String modelId) {
        ResourceLocation raw = ResourceLocation.m_135820_(modelId);
        if (raw == null) {
            return null;
        }
        String path = raw.m_135815_();
        if (!path.startsWith("models/")) {
            path = "models/" + path;
        }
        if (!path.endsWith(".json")) {
            path = path + ".json";
        }
        return ResourceLocationCompat.fromNamespaceAndPath(raw.m_135827_(), path);
    }

    /**
     * Pairs a model id with the enchantment that must be present for getModelForTarget to choose
     * it.
     */
    private static final class ModelCondition {
        private final ResourceLocation modelId;
        private final ResourceLocation requiredEnchant;

        private ModelCondition(ResourceLocation modelId, ResourceLocation requiredEnchant) {
            this.modelId = modelId;
            this.requiredEnchant = requiredEnchant;
        }
    }

    /**
     * Looks the id up in the enchantment registry reachable from the player's level and requires
     * the m_44843_ result for this stack to be above zero. Any throwable from that lookup chain
     * counts as not having the enchantment, so a bad enchant id in a mapping only disables its
     * entry.
     */
    private static boolean hasEnchantment(Player player, ItemStack stack, ResourceLocation enchantId) {
        try {
            if (player == null || stack == null || stack.m_41619_() || enchantId == null) {
                return false;
            }
            HolderLookup.RegistryLookup<Enchantment> registry =
                    player.m_9236_().m_9598_().m_255025_(Registries.f_256762_);
            ResourceKey<Enchantment> key = ResourceKey.m_135785_(Registries.f_256762_, enchantId);
            Holder.Reference<Enchantment> holder = registry.m_255043_(key);
            return EnchantmentHelper.m_44843_(holder.m_203334_(), stack) > 0;
        } catch (Throwable t) {
            return false;
        }
    }
}
