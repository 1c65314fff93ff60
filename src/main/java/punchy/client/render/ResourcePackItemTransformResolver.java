/*
 * Looks up the display transform that the highest-priority resource pack gives an item. It reads
 * the item definition JSON for the stack's item, reduces its model tree to one model id, then
 * reads that model's "display" entry for the requested context, climbing "parent" links until a
 * model defines one. resolve is the only public entry: resolveModelId recurses through the tree
 * with resolveBranch and resolveFallback, and loadDisplayTransform recurses up the parent chain.
 * Parsed JSON is cached per resource location in two static maps, which are emptied whenever the
 * client returns a different ResourceManager instance. Missing resources, unparsable JSON and
 * nodes that match nothing all end in null.
 */
package punchy.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * 从“当前资源包”中筛选物品变换，避免把其他资源包的数值误当成当前效果。
 */
public final class ResourcePackItemTransformResolver {
    /**
     * Item definitions keyed by their full "items/<path>.json" location; a null value records a
     * failed lookup, so it is not retried until the manager changes.
     */
    private static final Map<ResourceLocation, JsonObject> ITEM_DEFINITIONS = new HashMap<>();
    /**
     * Model JSON keyed by "models/<path>.json"; parent-chain walks for different items share these
     * entries.
     */
    private static final Map<ResourceLocation, JsonObject> MODEL_DEFINITIONS = new HashMap<>();
    /**
     * The manager that both caches were filled from; resolve compares it by identity.
     */
    private static ResourceManager cachedManager;

    private ResourcePackItemTransformResolver() {
    }

    /**
     * Returns null when any step fails; otherwise the transform from the first model on the chosen
     * chain that has a display entry for the context.
     */
    public static ItemTransform resolve(ItemStack stack, ItemDisplayContext context) {
        if (stack == null || stack.m_41619_() || context == null) return null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91098_() == null) return null;

        ResourceManager manager = mc.m_91098_();
        // A reload that produces a new manager instance invalidates both caches, so cached JSON
        // never outlives the packs it was read from.
        if (manager != cachedManager) {
            cachedManager = manager;
            ITEM_DEFINITIONS.clear();
            MODEL_DEFINITIONS.clear();
        }

        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (itemId == null) return null;

        // Item "minecraft:stick" maps to "minecraft:items/stick.json" in the same namespace.
        ResourceLocation itemDefId = new ResourceLocation(itemId.m_135827_(), "items/" + itemId.m_135815_() + ".json");
        JsonObject itemDef = loadTopResourceJson(manager, itemDefId, ITEM_DEFINITIONS);
        if (itemDef == null || !itemDef.has("model") || !itemDef.get("model").isJsonObject()) {
            return null;
        }

        JsonObject modelNode = itemDef.getAsJsonObject("model");
        ResourceLocation modelId = resolveModelId(modelNode, stack, context);
        if (modelId == null) return null;

        return loadDisplayTransform(manager, modelId, context);
    }

    /**
     * Picks a single model id from the node without testing the stack's state. Conditions take
     * on_false before on_true, range dispatch takes the first entry that yields an id, and only a
     * display_context select looks at the context. Anything unrecognised goes to "fallback".
     */
    private static ResourceLocation resolveModelId(JsonObject node, ItemStack stack, ItemDisplayContext context) {
        if (node == null) return null;
        String type = getString(node, "type");
        if ("minecraft:model".equals(type)) {
            String model = getString(node, "model");
            return model == null ? null : ResourceLocation.m_135820_(model);
        }
        if ("minecraft:condition".equals(type)) {
            String property = getString(node, "property");
            // The using_item property and every other condition property follow the same order:
            // on_false first, then on_true if on_false gives nothing.
            if ("minecraft:using_item".equals(property)) {
                ResourceLocation onFalse = resolveBranch(node, "on_false", stack, context);
                if (onFalse != null) return onFalse;
                return resolveBranch(node, "on_true", stack, context);
            }
            ResourceLocation onFalse = resolveBranch(node, "on_false", stack, context);
            if (onFalse != null) return onFalse;
            return resolveBranch(node, "on_true", stack, context);
        }
        if ("minecraft:range_dispatch".equals(type)) {
            JsonArray entries = node.getAsJsonArray("entries");
            if (entries != null) {
                // Entries are tried in array order and their thresholds are never read; "fallback"
                // is used only when no entry resolves.
                for (JsonElement entryEl : entries) {
                    if (!entryEl.isJsonObject()) continue;
                    JsonObject entry = entryEl.getAsJsonObject();
                    if (!entry.has("model") || !entry.get("model").isJsonObject()) continue;
                    ResourceLocation resolved = resolveModelId(entry.getAsJsonObject("model"), stack, context);
                    if (resolved != null) return resolved;
                }
            }
            return resolveFallback(node, stack, context);
        }
        if ("minecraft:select".equals(type)) {
            String property = getString(node, "property");
            if (property == null) return resolveFallback(node, stack, context);
            if ("minecraft:display_context".equals(property)) {
                String contextName = toDisplayContextName(context);
                JsonArray cases = node.getAsJsonArray("cases");
                if (cases != null) {
                    // The first case whose "when" matches decides, and its result is returned even
                    // if null, so later cases and the fallback are not tried.
                    for (JsonElement caseEl : cases) {
                        if (!caseEl.isJsonObject()) continue;
                        JsonObject caseObj = caseEl.getAsJsonObject();
                        if (!matchesDisplayContext(caseObj.get("when"), contextName)) continue;
                        if (caseObj.has("model") && caseObj.get("model").isJsonObject()) {
                            return resolveModelId(caseObj.getAsJsonObject("model"), stack, context);
                        }
                    }
                }
                return resolveFallback(node, stack, context);
            }
            // Component selects, and selects on any other property, resolve through "fallback"
            // below.
            if ("minecraft:component".equals(property)) {
                return resolveFallback(node, stack, context);
            }
        }
        return resolveFallback(node, stack, context);
    }

    private static ResourceLocation resolveFallback(JsonObject node, ItemStack stack, ItemDisplayContext context) {
        if (node == null || !node.has("fallback") || !node.get("fallback").isJsonObject()) return null;
        return resolveModelId(node.getAsJsonObject("fallback"), stack, context);
    }

    private static ResourceLocation resolveBranch(JsonObject node, String branchKey, ItemStack stack, ItemDisplayContext context) {
        if (node == null || branchKey == null || !node.has(branchKey) || !node.get(branchKey).isJsonObject()) {
            return null;
        }
        return resolveModelId(node.getAsJsonObject(branchKey), stack, context);
    }

    /**
     * "when" may be a single string or an array of strings; non-primitive array elements are
     * skipped, and objects never match.
     */
    private static boolean matchesDisplayContext(JsonElement whenElement, String contextName) {
        if (whenElement == null || contextName == null) return false;
        if (whenElement.isJsonPrimitive()) {
            return contextName.equals(whenElement.getAsString());
        }
        if (whenElement.isJsonArray()) {
            for (JsonElement el : whenElement.getAsJsonArray()) {
                if (el == null || !el.isJsonPrimitive()) continue;
                if (contextName.equals(el.getAsString())) return true;
            }
        }
        return false;
    }

    /**
     * These names are the keys used both in select cases and in a model's "display" object; any
     * other constant becomes its enum name in lower case.
     */
    private static String toDisplayContextName(ItemDisplayContext context) {
        return switch (context) {
            case FIRST_PERSON_LEFT_HAND -> "firstperson_lefthand";
            case FIRST_PERSON_RIGHT_HAND -> "firstperson_righthand";
            case THIRD_PERSON_LEFT_HAND -> "thirdperson_lefthand";
            case THIRD_PERSON_RIGHT_HAND -> "thirdperson_righthand";
            case HEAD -> "head";
            case GUI -> "gui";
            case GROUND -> "ground";
            case FIXED -> "fixed";
            default -> context.name().toLowerCase(Locale.ROOT);
        };
    }

    private static ItemTransform loadDisplayTransform(ResourceManager manager, ResourceLocation modelId, ItemDisplayContext context) {
        // Model "minecraft:item/stick" is read from "minecraft:models/item/stick.json".
        ResourceLocation modelResId = new ResourceLocation(modelId.m_135827_(), "models/" + modelId.m_135815_() + ".json");
        JsonObject modelJson = loadTopResourceJson(manager, modelResId, MODEL_DEFINITIONS);
        if (modelJson == null) return null;

        // A display entry in the child takes precedence, so a parent is read only when the child
        // has none for this context.
        ItemTransform direct = parseDisplayTransform(modelJson, context);
        if (direct != null) return direct;

        String parent = getString(modelJson, "parent");
        if (parent == null || parent.isBlank()) return null;
        ResourceLocation parentId = ResourceLocation.m_135820_(parent);
        // A model naming itself as parent ends the walk instead of recursing.
        if (parentId == null || parentId.equals(modelId)) return null;
        return loadDisplayTransform(manager, parentId, context);
    }

    private static ItemTransform parseDisplayTransform(JsonObject modelJson, ItemDisplayContext context) {
        if (modelJson == null || context == null || !modelJson.has("display") || !modelJson.get("display").isJsonObject()) {
            return null;
        }
        JsonObject display = modelJson.getAsJsonObject("display");
        String key = toDisplayContextName(context);
        if (!display.has(key) || !display.get(key).isJsonObject()) {
            return null;
        }
        JsonObject entry = display.getAsJsonObject(key);
        Vector3f rotation = readVec3(entry, "rotation", new Vector3f());
        // Model translations are in sixteenths, then clamped to [-5, 5]: [16, 0, 120] becomes [1,
        // 0, 7.5], then [1, 0, 5].
        Vector3f translation = readVec3(entry, "translation", new Vector3f()).mul(0.0625f);
        translation.set(Math.max(-5f, Math.min(5f, translation.x)),
                Math.max(-5f, Math.min(5f, translation.y)),
                Math.max(-5f, Math.min(5f, translation.z)));
        // Missing or short arrays fall back to zero rotation, zero translation and unit scale.
        Vector3f scale = readVec3(entry, "scale", new Vector3f(1f, 1f, 1f));
        return new ItemTransform(rotation, translation, scale);
    }

    private static JsonObject loadTopResourceJson(ResourceManager manager, ResourceLocation id, Map<ResourceLocation, JsonObject> cache) {
        if (manager == null || id == null) return null;
        // containsKey rather than a null check, so cached misses return null without another
        // lookup.
        if (cache.containsKey(id)) return cache.get(id);
        List<Resource> stack = manager.m_213829_(id);
        if (stack == null || stack.isEmpty()) {
            cache.put(id, null);
            return null;
        }
        // 关键：Resource 列表按包加载顺序排列，最后一个才是“当前生效”的资源。
        Resource resource = stack.get(stack.size() - 1);
        // A parse error, or JSON whose root is not an object, is caught and cached as null like a
        // missing file.
        try (InputStreamReader reader = new InputStreamReader(resource.m_215507_())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            cache.put(id, json);
            return json;
        } catch (Exception ignored) {
            cache.put(id, null);
            return null;
        }
    }

    /**
     * Only the first three elements are read, so [1, 2, 3, 4] gives (1, 2, 3); fewer than three
     * returns the fallback.
     */
    private static Vector3f readVec3(JsonObject obj, String key, Vector3f fallback) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonArray()) {
            return fallback;
        }
        JsonArray array = obj.getAsJsonArray(key);
        if (array.size() < 3) return fallback;
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    /**
     * Numbers and booleans come back as their string form; arrays, objects and JSON null give
     * null.
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) return null;
        return obj.get(key).getAsString();
    }
}
