/*
 * Loads keyframed bone animation clips from JSON resources, where each file holds an "animations"
 * object whose members become AnimationClip objects with per-bone tracks, loop flags and effect
 * and sound markers. Discovery gathers matching JSON ids under two search roots, expands each id
 * into its stack of resources, and ranks them by where their source pack sits in the client's
 * selected pack list. readClipsFromResource and buildClip turn each ranked resource into clips.
 * loadAllWithPackVariants groups these by clip name into per-pack option variants, with the
 * top-ranked clip also stored under the default option, and loadAll reduces that to one clip per
 * name. A file that fails to read or parse is skipped so that the others still load.
 */
package punchy.client.animation.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

/**
 * Holds no per-instance state: every method is static and the only fields are constants.
 */
public class PunchyAnimationLoader {

    /**
     * Option id under which the highest-priority clip for each name is stored, and what
     * optionIdFromPackId returns for a null or blank pack id and for "vanilla" or "mod_resources".
     */
    public static final String DEFAULT_PACK_OPTION_ID = "punchy_default";
    /**
     * Option id for resources in the punchy namespace under animations/ and for any pack id that
     * isPunchyBuiltInPackId accepts. It already starts with "pack:", so optionIdFromPackId would
     * return it unchanged.
     */
    private static final String BUILTIN_PACK_OPTION_ID = "pack:punchy:punchy";

    private static final List<ResourceLocation> INTERNAL_ANIMATION_IDS = List.of(
        new ResourceLocation("punchy", "animations/player_3_p.animation.json"),
        new ResourceLocation("minecraft", "punchy/animations/player.animation.json")
    );

    /**
     * Reads every clip from the single resource behind id and returns the one under the trimmed
     * name. It returns null if an argument is missing or blank, if the lookup or read throws, or
     * if no clip has that key. Unlike loadAll, the clip is returned without passing through
     * AnimationClip.copyOf.
     */
    public static AnimationClip load(ResourceManager manager, ResourceLocation id,
                                     String animationNameInJson) {
        if (manager == null || id == null || animationNameInJson == null || animationNameInJson.isBlank()) {
            return null;
        }
        try {
            Resource resource = manager.m_215593_(id);
            Map<String, AnimationClip> clips = readClipsFromResource(resource);
            return clips.get(animationNameInJson.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reduces the variant map to one clip per name. loadAllWithPackVariants inserts a
     * DEFAULT_PACK_OPTION_ID entry for every name it returns, so the first-value fallback only
     * matters for maps that lack that key. Names with an empty variant map are left out.
     */
    public static Map<String, AnimationClip> loadAll(ResourceManager manager) {
        HashMap<String, AnimationClip> selected = new HashMap<>();
        Map<String, LinkedHashMap<String, AnimationClip>> variants = loadAllWithPackVariants(manager);
        for (Map.Entry<String, LinkedHashMap<String, AnimationClip>> entry : variants.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            AnimationClip clip = entry.getValue().get(DEFAULT_PACK_OPTION_ID);
            if (clip == null) {
                // Falls back to the first variant in the map's insertion order.
                clip = entry.getValue().values().iterator().next();
            }
            if (clip != null) {
                selected.put(entry.getKey(), AnimationClip.copyOf(clip));
            }
        }
        return selected;
    }

    /**
     * Returns clip variants keyed by clip name -> (packOptionId -> clip).
     * Priority defaults to the effective runtime active pack stack.
     */
    public static Map<String, LinkedHashMap<String, AnimationClip>> loadAllWithPackVariants(ResourceManager manager) {
        // Entries arrive sorted from highest to lowest priority, so the first clip seen for a name
        // wins both per option id and overall. For example, if packs A (priority 2) and B
        // (priority 1) both define "punch", the final map is {punchy_default: A's clip, pack:a:
        // A's clip, pack:b: B's clip}. A null manager yields an empty map.
        HashMap<String, LinkedHashMap<String, AnimationClip>> result = new HashMap<>();
        if (manager == null) {
            return result;
        }

        List<AnimationResourceEntry> entries = collectAnimationResourceEntries(manager);
        HashMap<String, AnimationClip> selectedByPriority = new HashMap<>();

        for (AnimationResourceEntry animationResourceEntry : entries) {
            if (animationResourceEntry == null || animationResourceEntry.resource == null) {
                continue;
            }
            Map<String, AnimationClip> clips = readClipsFromResource(animationResourceEntry.resource);
            if (clips.isEmpty()) {
                continue;
            }
            // Every clip in one resource shares the same option id, because the id depends only on
            // the resource and its location.
            String optionId = optionIdForAnimationEntry(animationResourceEntry);
            for (Map.Entry<String, AnimationClip> entry : clips.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // Names are trimmed here, so keys with surrounding spaces merge with their trimmed
                // form, and blank names are dropped.
                String clipName = entry.getKey().trim();
                if (clipName.isBlank()) {
                    continue;
                }
                LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(clipName, ignored -> new LinkedHashMap<>());
                // putIfAbsent keeps the higher-ranked clip when two resources map to the same
                // option id, for example two resources from the same pack.
                variants.putIfAbsent(optionId, AnimationClip.copyOf(entry.getValue()));
                // Records the overall winner for this name, which is the first clip seen in
                // priority order regardless of its option id.
                selectedByPriority.putIfAbsent(clipName, AnimationClip.copyOf(entry.getValue()));
            }
        }

        // Rebuilds each name's variant map so that the default option comes first in iteration
        // order, followed by the per-pack variants in the order they were first seen.
        for (Map.Entry<String, AnimationClip> entry : selectedByPriority.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(entry.getKey(), ignored -> new LinkedHashMap<>());
            LinkedHashMap<String, AnimationClip> ordered = new LinkedHashMap<>();
            ordered.put(DEFAULT_PACK_OPTION_ID, AnimationClip.copyOf(entry.getValue()));
            for (Map.Entry<String, AnimationClip> variant : variants.entrySet()) {
                if (variant == null || variant.getKey() == null || variant.getValue() == null) {
                    continue;
                }
                // A variant whose own option id is already DEFAULT_PACK_OPTION_ID (for example
                // from the vanilla pack) is dropped here, because that key already holds the
                // top-ranked clip.
                ordered.putIfAbsent(variant.getKey(), AnimationClip.copyOf(variant.getValue()));
            }
            result.put(entry.getKey(), ordered);
        }
        return result;
    }

    /**
     * Locations in the punchy namespace under animations/ always map to the built-in option,
     * whichever pack supplied them. All other locations map through optionIdFromPackId using the
     * resource's m_215506_ value, which is the same value used as the key into the pack priority
     * map.
     */
    private static String optionIdForAnimationEntry(AnimationResourceEntry entry) {
        if (entry != null && entry.id != null
            && "punchy".equals(entry.id.m_135827_())
            && entry.id.m_135815_() != null
            && entry.id.m_135815_().startsWith("animations/")) {
            return BUILTIN_PACK_OPTION_ID;
        }
        return optionIdFromPackId(entry != null && entry.resource != null ? entry.resource.m_215506_() : null);
    }

    /**
     * Turns each discovered id into one entry per resource in its stack, tagged with a pack
     * priority, and then sorts the entries by rank. Returns an empty list when discovery finds
     * nothing.
     */
    private static List<AnimationResourceEntry> collectAnimationResourceEntries(ResourceManager manager) {
        Map<ResourceLocation, Boolean> animationResources = discoverAnimationResourceIds(manager);
        if (animationResources.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, Integer> packPriorities = resolvePackPriorities();
        // resolvePackPriorities assigns weights of 1 and above, so fallback priorities start at 0
        // or below and always rank under every selected pack. An empty priority map gives a
        // starting value of -1.
        int nextFallbackPriority = packPriorities.values().stream().mapToInt(Integer::intValue).min().orElse(0) - 1;
        int discoveryOrder = 0;
        ArrayList<AnimationResourceEntry> entries = new ArrayList<>();

        for (ResourceLocation id : animationResources.keySet()) {
            List<Resource> stack = tryGetResourceStack(manager, id);
            if (stack != null && !stack.isEmpty()) {
                int stackOrder = 0;
                // Walks the stack from its last element to its first, so the last element gets
                // stackOrder 0 and sorts first among resources with equal priority and discovery
                // order.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Resource resource = stack.get(i);
                    if (resource == null) {
                        continue;
                    }
                    // Java evaluates the getOrDefault argument before the call, so the counter
                    // drops for every resource, matched or not. For example, with priorities {a:2,
                    // b:1} the counter starts at 0; a resource from pack a gets 2 and the counter
                    // becomes -1, and the next unmatched resource gets -1.
                    int priority = packPriorities.getOrDefault(resource.m_215506_(), nextFallbackPriority--);
                    entries.add(new AnimationResourceEntry(id, resource, priority, discoveryOrder, stackOrder++));
                }
                // discoveryOrder advances once per id, not once per resource, so every resource in
                // one stack shares the same value.
                discoveryOrder++;
                continue;
            }
            // Used when no stack is available: only the single resource from m_215593_ is ranked.
            // If that lookup throws, the id is skipped, but discoveryOrder still advances.
            try {
                Resource resource = manager.m_215593_(id);
                int priority = packPriorities.getOrDefault(resource.m_215506_(), nextFallbackPriority--);
                entries.add(new AnimationResourceEntry(id, resource, priority, discoveryOrder, 0));
            } catch (Exception ignored) {
                // Keep behavior robust if one file fails while others can still load.
            }
            discoveryOrder++;
        }

        // reversed() applies only to the packPriority comparison, so higher priority sorts first
        // while the later tie-breakers sort in ascending order, with the id string as the final
        // deterministic tie-breaker.
        entries.sort(Comparator
            .comparingInt(AnimationResourceEntry::packPriority).reversed()
            .thenComparingInt(AnimationResourceEntry::discoveryOrder)
            .thenComparingInt(AnimationResourceEntry::stackOrder)
            .thenComparing(entry -> entry.id.toString()));
        return entries;
    }

    /**
     * The LinkedHashMap keeps discovery order, which becomes the discoveryOrder tie-breaker, and
     * putIfAbsent drops ids found under both roots. Only the keys are used; the Boolean value is
     * always TRUE.
     */
    private static Map<ResourceLocation, Boolean> discoverAnimationResourceIds(ResourceManager manager) {
        LinkedHashMap<ResourceLocation, Boolean> result = new LinkedHashMap<>();
        if (manager == null) {
            return result;
        }

        collectAnimationResourceIds(manager, "animations", "punchy", "animations/", result);
        // Second root: files placed in the minecraft namespace under punchy/animations/.
        collectAnimationResourceIds(manager, "punchy/animations", "minecraft", "punchy/animations/", result);
        return result;
    }

    private static void collectAnimationResourceIds(ResourceManager manager,
                                                    String searchPath,
                                                    String namespace,
                                                    String prefix,
                                                    Map<ResourceLocation, Boolean> result) {
        // The predicate admits only ids in the given namespace whose path starts with prefix and
        // ends in .json. Only the keys of the returned map are kept; the resources are looked up
        // again per id in collectAnimationResourceEntries.
        Map<ResourceLocation, Resource> found = manager.m_214159_(
            searchPath,
            id -> id.m_135827_().equals(namespace) && id.m_135815_().startsWith(prefix) && id.m_135815_().endsWith(".json")
        );
        for (ResourceLocation id : found.keySet()) {
            if (id.m_135815_().endsWith("player_3_p.animation.json")) continue; // third-person clips: PunchyThirdPersonAnimationLoader
            result.putIfAbsent(id, Boolean.TRUE);
        }
    }

    /**
     * Returns null, never an empty list, so the caller's single null-or-empty check sends both
     * cases to the single-resource fallback. The list is copied into a new ArrayList before it is
     * returned, and any exception also yields null.
     */
    private static List<Resource> tryGetResourceStack(ResourceManager manager, ResourceLocation id) {
        if (manager == null || id == null) {
            return null;
        }
        try {
            List<Resource> stack = manager.m_213829_(id);
            if (stack == null || stack.isEmpty()) {
                return null;
            }
            return new ArrayList<>(stack);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Gives the first, highest-ranked pack a weight equal to the list size, and each later pack
     * one less. For example, [builtin, b, a] gives builtin 3, b 2, a 1. A duplicate id keeps its
     * first, higher weight, yet still consumes a weight value, so no weight falls below 1.
     */
    private static Map<String, Integer> resolvePackPriorities() {
        HashMap<String, Integer> priorities = new HashMap<>();
        List<String> selected = getSelectedResourcePackIdsHighToLow();
        int weight = selected.size();
        for (String packId : selected) {
            if (packId == null || packId.isBlank()) {
                continue;
            }
            priorities.putIfAbsent(packId, weight--);
        }
        return priorities;
    }

    /**
     * Returns an empty list when no client instance exists. If reading the repository throws
     * partway through, the ids collected so far are still reversed and used.
     */
    private static List<String> getSelectedResourcePackIdsHighToLow() {
        Minecraft client = Minecraft.m_91087_();
        if (client == null) {
            return List.of();
        }
        ArrayList<String> result = new ArrayList<>();
        try {
            PackRepository repository = client.m_91099_();
            if (repository != null) {
                for (String packId : repository.m_10523_()) {
                    if (packId == null || packId.isBlank()) {
                        continue;
                    }
                    result.add(packId);
                }
            }
        } catch (Exception ignored) {
            // Keep fallback priorities robust if pack repository access fails.
        }
        // selectedIds is low->high; convert to high->low.
        Collections.reverse(result);
        // The pack found by resolveActiveBuiltInPackId is put first only if it is not already
        // listed; otherwise its existing position decides its rank.
        String builtinPackId = resolveActiveBuiltInPackId(client);
        if (builtinPackId != null && !builtinPackId.isBlank() && !result.contains(builtinPackId)) {
            // Built-in pack is placed first, so it gets the highest priority.
            result.add(0, builtinPackId);
        }
        return result;
    }

    /**
     * Looks up a fixed marker resource, default_tuning.json in the minecraft namespace, and
     * returns the m_215506_ value of whatever resource is found. It returns null if the resource
     * is absent, if the value is blank, or if the lookup throws.
     */
    private static String resolveActiveBuiltInPackId(Minecraft client) {
        if (client == null || client.m_91098_() == null) {
            return null;
        }
        try {
            ResourceLocation id = new ResourceLocation("minecraft", "punchy/compat/default_tuning.json");
            return client.m_91098_().m_213713_(id)
                .map(Resource::m_215506_)
                .filter(packId -> packId != null && !packId.isBlank())
                .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Expects a top-level JSON object with an "animations" object, and each member whose value is
     * an object is built into a clip under its untrimmed key. Because the map is returned after
     * the catch, clips built before a failing member are kept, while the failing member and all
     * later ones are lost. A null resource or a missing "animations" object gives an empty map.
     */
    private static Map<String, AnimationClip> readClipsFromResource(Resource resource) {
        HashMap<String, AnimationClip> clips = new HashMap<>();
        if (resource == null) {
            return clips;
        }
        try {
            // InputStreamReader without an explicit charset decodes with the platform default. The
            // try-with-resources block closes the reader, and with it the stream, on both success
            // and failure.
            try (InputStreamReader reader = new InputStreamReader(resource.m_215507_())) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // getAsJsonObject returns null when the key is absent but throws when the value is
                // not an object; the outer catch turns that into an empty result.
                JsonObject animationsObj = root.getAsJsonObject("animations");
                if (animationsObj == null) {
                    return clips;
                }
                for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                    if (entry == null || entry.getKey() == null) {
                        continue;
                    }
                    if (!entry.getValue().isJsonObject()) {
                        continue;
                    }
                    AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                    if (clip != null) {
                        clips.put(entry.getKey(), clip);
                    }
                }
            }
        } catch (Exception ignored) {
            // Ignore fatal read/parse issues for a single file while keeping the rest operational.
        }
        return clips;
    }

    /**
     * Each of the rotation, position and scale channels may be a single array, which applies at
     * time 0, or an object mapping time strings to values. Values at equal times merge into one
     * builder in a TreeMap ordered by ascending time. A non-numeric time key makes
     * Float.parseFloat throw, which ends the whole file's parse. Because the channels run in the
     * order rotation, position, scale, a later channel's interpolation overwrites an earlier one
     * at the same time.
     */
    private static BoneTrack parseBoneTrack(String boneName, JsonObject data, float animationLength, boolean stretchToLength) {
        BoneTrack track = new BoneTrack(boneName);

        // Group channel values by keyframe time
        TreeMap<Float, KeyframeBuilder> builders = new TreeMap<>();

        if (data.has("rotation")) {
            JsonElement rotEl = data.get("rotation");
            if (rotEl.isJsonArray()) {
                // Shorthand: Single value, applies to time 0.0
                KeyframeBuilder b = getBuilder(builders, 0.0f);
                b.rotationEuler = parseRotation(rotEl);
                // The Euler vector and the quaternion both come from parseRotation. For object
                // keyframes, parseRotation takes "post" before "vector" before "pre".
                b.rotation = parseEuler(rotEl);
                Vector3f rotV2 = parseRotationV2(rotEl);
                // A bare array has no separate endpoints, so the pre and post V2 rotations get
                // independent copies of the same vector.
                b.rotationPreEulerV2 = (rotV2 != null) ? new Vector3f(rotV2) : null;
                b.rotationPostEulerV2 = (rotV2 != null) ? new Vector3f(rotV2) : null;
            } else if (rotEl.isJsonObject()) {
                // Full: Map of time -> value
                for (Map.Entry<String, JsonElement> entry : rotEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.rotationEuler = parseRotation(entry.getValue());
                    b.rotation = parseEuler(entry.getValue());
                    Vector3f preV2 = parseRotationEndpointV2(entry.getValue(), "pre");
                    Vector3f postV2 = parseRotationEndpointV2(entry.getValue(), "post");
                    if (preV2 != null || postV2 != null) {
                        // When only one endpoint is given, the other mirrors it. For example,
                        // {"pre":[0,10,0]} sets pre to (0,10,0) and post to a copy of it.
                        b.rotationPreEulerV2 = preV2 != null ? preV2 : (postV2 != null ? new Vector3f(postV2) : null);
                        b.rotationPostEulerV2 = postV2 != null ? postV2 : (preV2 != null ? new Vector3f(preV2) : null);
                    } else {
                        // Covers keyframe objects with neither "pre" nor "post". parseRotationV2
                        // then unwraps "vector", or yields a zero vector when that is absent.
                        Vector3f rotV2 = parseRotationV2(entry.getValue());
                        if (rotV2 != null) {
                            b.rotationPreEulerV2 = new Vector3f(rotV2);
                            b.rotationPostEulerV2 = new Vector3f(rotV2);
                        }
                    }
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null) {
                        b.interpolation = interpolation;
                    }
                }
            }
        }

        if (data.has("position")) {
            JsonElement posEl = data.get("position");
            if (posEl.isJsonArray()) {
                KeyframeBuilder b = getBuilder(builders, 0.0f);
                b.position = parsePosition(posEl, boneName);
                b.positionV2 = parsePositionV2(posEl);
            } else if (posEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : posEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.position = parsePosition(entry.getValue(), boneName);
                    b.positionV2 = parsePositionV2(entry.getValue());
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null) {
                        b.interpolation = interpolation;
                    }
                }
            }
        }

        if (data.has("scale")) {
            JsonElement scaleEl = data.get("scale");
            if (scaleEl.isJsonArray()) {
                getBuilder(builders, 0.0f).scale = parseScale(scaleEl, boneName);
            } else if (scaleEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : scaleEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.scale = parseScale(entry.getValue(), boneName);
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null) {
                        b.interpolation = interpolation;
                    }
                }
            }
        }

        // Only runs for hold_on_last_frame clips, since buildClip passes that flag as
        // stretchToLength. If the last keyframe ends more than 0.0001 before the clip length, it
        // is moved to the end. For example, with length 2.0 and a last key at 1.5, that pose now
        // lands at 2.0 and no key remains at 1.5.
        if (stretchToLength && animationLength > 0.0f && !builders.isEmpty()) {
            Float lastTime = builders.lastKey();
            if (lastTime != null && animationLength - lastTime > 0.0001f && !builders.containsKey(animationLength)) {
                KeyframeBuilder last = builders.remove(lastTime);
                if (last != null) {
                    builders.put(animationLength, last);
                }
            }
        }

        //Build keyframes from grouped map
        for (Map.Entry<Float, KeyframeBuilder> entry : builders.entrySet()) {
            KeyframeBuilder b = entry.getValue();
            // Each Keyframe gets fresh copies of the vectors and the quaternion rather than the
            // builder's instances.
            Vector3f pos = b.position != null ? new Vector3f(b.position) : null;
            Vector3f rotEuler = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
            Quaternionf rot = b.rotation != null ? new Quaternionf(b.rotation) : null;
            Vector3f scl = b.scale != null ? new Vector3f(b.scale) : null;
            // Times where no channel supplied lerp_mode or easing default to linear interpolation.
            String interpolation = b.interpolation != null ? b.interpolation : "linear";
            Vector3f posV2 = b.positionV2 != null ? new Vector3f(b.positionV2) : null;
            Vector3f rotPreV2 = b.rotationPreEulerV2 != null ? new Vector3f(b.rotationPreEulerV2) : null;
            Vector3f rotPostV2 = b.rotationPostEulerV2 != null ? new Vector3f(b.rotationPostEulerV2) : null;

            track.addKeyframe(new Keyframe(entry.getKey(), pos, rotEuler, rot, scl, interpolation,
                posV2, rotPreV2, rotPostV2, null, null, null));
        }

        return track;
    }

    /**
     * Keys are boxed floats, so time strings that parse to the same value, such as "0.5" and
     * "0.50", share one builder.
     */
    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        return map.computeIfAbsent(time, k -> new KeyframeBuilder());
    }

    // Helper to hold partial data before building the final Keyframe
    private static class KeyframeBuilder {
        Vector3f position;
        Vector3f positionV2;
        Vector3f rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
        String interpolation;
        Vector3f rotationPreEulerV2;
        Vector3f rotationPostEulerV2;
    }

    /**
     * A value that is not an array gives a zero vector, and an array with fewer than three
     * elements throws from JsonArray.get. For example, [1,2,3] gives (1,-3,-2) on ordinary bones
     * and (-1,-3,2) on itemgrip bones.
     */
    private static Vector3f parsePosition(JsonElement el, String boneName) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray()) {
            return new Vector3f(0);
        }
        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();
        if (shouldFlipGripZ(boneName)) {
            // ItemGrip bones: X negated, Y/Z swapped with only the new Y negated.
            return new Vector3f(-x, -z, y);
        }
        // JSON → Minecraft: X same, Y and Z swapped and both negated
        return new Vector3f(x, -z, -y);
    }

    /**
     * For example, [1,2,3] gives (1,-2,3). Bone names play no part here, unlike in parsePosition.
     */
    private static Vector3f parsePositionV2(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray()) {
            return new Vector3f(0);
        }
        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();
        // V2 keeps the source axes and only negates Y.
        return new Vector3f(x, -y, z);
    }

    /**
     * Input is in degrees: parseRotation swaps the axes, and each component is converted to
     * radians. For example, [90,0,0] stays (90,0,0) after the swap and becomes a quarter turn
     * about X.
     */
    private static Quaternionf parseEuler(JsonElement el) {
        // Reuse parseRotation which handles the Y/Z swap
        Vector3f e = parseRotation(el);
        // Convert to radians
        float rx = (float) Math.toRadians(e.x);
        float ry = (float) Math.toRadians(e.y);
        float rz = (float) Math.toRadians(e.z);
        // Create Quaternion (ZYX Euler order)
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    private static Vector3f parseRotationEndpoint(JsonElement el, String member) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (!el.isJsonObject()) {
            return parseRotation(el);
        }
        JsonObject obj = el.getAsJsonObject();
        if (!obj.has(member)) {
            return null;
        }
        JsonElement endpoint = obj.get(member);
        if (endpoint == null || endpoint.isJsonNull()) {
            return null;
        }
        return parseRotation(endpoint);
    }

    /**
     * A bare array is returned for either endpoint. An object yields null when the named member is
     * absent or JSON null, which lets parseBoneTrack mirror the other endpoint or fall back to
     * parseRotationV2.
     */
    private static Vector3f parseRotationEndpointV2(JsonElement el, String member) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (!el.isJsonObject()) {
            return parseRotationV2(el);
        }
        JsonObject obj = el.getAsJsonObject();
        if (!obj.has(member)) {
            return null;
        }
        JsonElement endpoint = obj.get(member);
        if (endpoint == null || endpoint.isJsonNull()) {
            return null;
        }
        return parseRotationV2(endpoint);
    }

    /**
     * For example, [10,20,30] gives (10,-30,20). A value that is not an array, after unwrapping,
     * gives a zero vector.
     */
    private static Vector3f parseRotation(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray()) {
            return new Vector3f(0);
        }

        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();
        return new Vector3f(x, -z, y);
    }

    /**
     * Keeps the source axes and signs unchanged, so [10,20,30] stays (10,20,30).
     */
    private static Vector3f parseRotationV2(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray()) {
            return new Vector3f(0);
        }
        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();
        return new Vector3f(x, y, z);
    }

    /**
     * Defaults to unit scale when the value is not an array. Any bone whose name contains "item",
     * which includes itemgrip bones, gets Y and Z swapped without negation, so [1,2,3] becomes
     * (1,3,2).
     */
    private static Vector3f parseScale(JsonElement el, String boneName) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray()) {
            return new Vector3f(1, 1, 1);
        }
        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();

        if (shouldSwapScaleAxes(boneName)) {
            return new Vector3f(x, z, y);
        }
        return new Vector3f(x, y, z);
    }

    /**
     * Only keyframe objects carry interpolation; bare arrays return null. lerp_mode takes
     * precedence over easing, and the result is trimmed and lowercased, so " Catmullrom " becomes
     * "catmullrom".
     */
    private static String readInterpolation(JsonElement el) {
        if (el == null || !el.isJsonObject()) {
            return null;
        }
        JsonObject obj = el.getAsJsonObject();
        if (obj.has("lerp_mode")) {
            String lerpMode = obj.get("lerp_mode").getAsString();
            return lerpMode.trim().toLowerCase(Locale.ROOT);
        }
        if (obj.has("easing")) {
            String easing = obj.get("easing").getAsString();
            return easing.trim().toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * The match is a case-insensitive substring test, so "Left_ItemGrip" also matches.
     */
    private static boolean shouldSwapScaleAxes(String boneName) {
        if (boneName == null) return false;
        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("item");
    }

    private static boolean shouldFlipGripZ(String boneName) {
        if (boneName == null) return false;
        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("itemgrip");
    }

    /**
     * Object keyframes resolve in the order post, vector, pre. An object with none of these is
     * returned unchanged, so the callers' array check fails and they fall back to their default
     * vectors.
     */
    private static JsonElement unwrapKeyframeElement(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        if (!el.isJsonObject()) return el;

        JsonObject obj = el.getAsJsonObject();
        if (obj.has("post")) return obj.get("post");
        if (obj.has("vector")) return obj.get("vector");
        if (obj.has("pre")) return obj.get("pre");
        return el;
    }

    /**
     * Reads the keys effects, effect, events and event in that order, then sound_effects. Effect
     * strings are lowercased; sound names keep their case.
     */
    static void parseEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null) {
            return;
        }

        if (animData.has("effects")) {
            collectEffectStrings(clip, animData.get("effects"));
        }
        if (animData.has("effect")) {
            collectEffectStrings(clip, animData.get("effect"));
        }
        if (animData.has("events")) {
            collectEffectStrings(clip, animData.get("events"));
        }
        if (animData.has("event")) {
            collectEffectStrings(clip, animData.get("event"));
        }
        if (animData.has("sound_effects")) {
            collectSoundEffects(clip, animData.get("sound_effects"));
        }
    }

    /**
     * A "timeline" value that is not an object makes getAsJsonObject throw, and that exception
     * propagates out of buildClip. Time keys that are not numeric map to 0 through parseTime.
     */
    static void parseTimelineEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null || !animData.has("timeline")) {
            return;
        }
        JsonObject timeline = animData.getAsJsonObject("timeline");
        for (Map.Entry<String, JsonElement> entry : timeline.entrySet()) {
            float time = parseTime(entry.getKey());
            collectTimelineEffects(clip, time, entry.getValue());
        }
    }

    /**
     * Walks strings, arrays and object values recursively, ignoring object keys and non-string
     * primitives. Strings are split on semicolons, trimmed and lowercased, so "Shake; Flash;" adds
     * "shake" and "flash".
     */
    private static void collectEffectStrings(AnimationClip clip, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) {
                return;
            }
            for (String part : value.split(";")) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                clip.addEffect(trimmed.toLowerCase(Locale.ROOT));
            }
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectEffectStrings(clip, child);
            }
            return;
        }

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectEffectStrings(clip, entry.getValue());
            }
        }
    }

    /**
     * Same traversal as collectEffectStrings, but every part is recorded at the given time, and
     * parts with a sound prefix are also registered as sound effects.
     */
    private static void collectTimelineEffects(AnimationClip clip, float time, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) {
                return;
            }
            for (String part : value.split(";")) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                String normalized = trimmed.toLowerCase(Locale.ROOT);
                clip.addTimelineEffect(time, normalized);
                String legacySound = extractLegacyTimelineSoundEffect(normalized);
                if (legacySound != null) {
                    clip.addSoundEffect(time, legacySound);
                }
            }
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectTimelineEffects(clip, time, child);
            }
            return;
        }

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectTimelineEffects(clip, time, entry.getValue());
            }
        }
    }

    /**
     * Strips a sound prefix and returns the rest, so "play_sound_swing" gives "swing". The length
     * check ensures something follows the prefix; otherwise null is returned.
     */
    private static String extractLegacyTimelineSoundEffect(String normalizedEffect) {
        if (normalizedEffect == null || normalizedEffect.isBlank()) {
            return null;
        }
        if (normalizedEffect.startsWith("play_hamster_sound_") && normalizedEffect.length() > "play_hamster_sound_".length()) {
            return normalizedEffect.substring("play_hamster_sound_".length()).trim();
        }
        if (normalizedEffect.startsWith("play_sound_") && normalizedEffect.length() > "play_sound_".length()) {
            return normalizedEffect.substring("play_sound_".length()).trim();
        }
        return null;
    }

    /**
     * Expects an object mapping time strings to either {"effect": name} or a bare string. Names
     * are trimmed but not lowercased, other shapes are skipped, and an "effect" value that is not
     * a primitive throws from getAsString.
     */
    private static void collectSoundEffects(AnimationClip clip, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) {
            return;
        }

        if (!element.isJsonObject()) {
            return;
        }

        JsonObject obj = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            float time = parseTime(entry.getKey());
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonObject()) {
                JsonObject soundObj = value.getAsJsonObject();
                if (soundObj.has("effect")) {
                    String effect = soundObj.get("effect").getAsString();
                    if (effect != null && !effect.isBlank()) {
                        clip.addSoundEffect(time, effect.trim());
                    }
                }
                continue;
            }

            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String effect = value.getAsString();
                if (effect != null && !effect.isBlank()) {
                    clip.addSoundEffect(time, effect.trim());
                }
            }
        }
    }

    /**
     * Blank or non-numeric keys map to 0. parseBoneTrack does not use this method and calls
     * Float.parseFloat directly, so there such keys throw instead.
     */
    private static float parseTime(String key) {
        if (key == null || key.isEmpty()) {
            return 0.0f;
        }
        try {
            return Float.parseFloat(key);
        } catch (NumberFormatException ignored) {
            return 0.0f;
        }
    }

    /**
     * Boolean true, or the strings "loop" or "true", set looping, while "hold_on_last_frame" sets
     * only the hold flag. Any other value, including numbers, leaves both flags false, so the two
     * flags are never true together.
     */
    private static LoopInfo parseLoopInfo(JsonObject animData) {
        boolean loop = false;
        boolean holdOnLastFrame = false;
        if (animData != null && animData.has("loop")) {
            JsonElement loopEl = animData.get("loop");
            if (loopEl.isJsonPrimitive()) {
                if (loopEl.getAsJsonPrimitive().isBoolean()) {
                    loop = loopEl.getAsBoolean();
                } else if (loopEl.getAsJsonPrimitive().isString()) {
                    String value = loopEl.getAsString().toLowerCase(Locale.ROOT).trim();
                    if ("hold_on_last_frame".equals(value)) {
                        holdOnLastFrame = true;
                    } else if ("loop".equals(value) || "true".equals(value)) {
                        loop = true;
                    }
                }
            }
        }
        return new LoopInfo(loop, holdOnLastFrame);
    }

    /**
     * A missing animation_length gives 0, which also disables stretching in parseBoneTrack. The
     * two defined-flags record whether the keys were present, since the defaults alone cannot tell
     * an absent key from an explicit 0 or false. A bone value that is not an object throws and
     * ends the file's parse.
     */
    private static AnimationClip buildClip(String name, JsonObject animData) {
        if (name == null || animData == null) {
            return null;
        }
        float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0.0f;
        LoopInfo loopInfo = parseLoopInfo(animData);
        AnimationClip clip = new AnimationClip(name, length, loopInfo.loop);
        clip.setHoldOnLastFrame(loopInfo.holdOnLastFrame);
        clip.setLengthDefined(animData.has("animation_length"));
        clip.setLoopDefined(animData.has("loop"));

        if (animData.has("bones")) {
            JsonObject bonesObj = animData.getAsJsonObject("bones");
            for (String boneName : bonesObj.keySet()) {
                JsonObject boneData = bonesObj.getAsJsonObject(boneName);
                clip.addTrack(parseBoneTrack(boneName, boneData, length, loopInfo.holdOnLastFrame));
            }
        }

        parseEffects(clip, animData);
        parseTimelineEffects(clip, animData);

        return clip;
    }

    /**
     * Normalizes by trimming and lowercasing. "Vanilla" gives the default option, an id already
     * starting with "pack:" is returned lowercased, and recognized built-in ids give the built-in
     * option. Anything else is prefixed, so "file/MyPack.zip" gives "pack:file/mypack.zip". The
     * "pack:" check runs before the built-in check.
     */
    public static String optionIdFromPackId(String packId) {
        if (packId == null || packId.isBlank()) {
            return DEFAULT_PACK_OPTION_ID;
        }
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        if ("vanilla".equals(normalized) || "mod_resources".equals(normalized)) {
            return DEFAULT_PACK_OPTION_ID;
        }
        if (normalized.startsWith("pack:")) {
            return normalized;
        }
        if (isPunchyBuiltInPackId(normalized)) {
            return BUILTIN_PACK_OPTION_ID;
        }
        return "pack:" + normalized;
    }

    /**
     * Accepts "punchy" as a whole id, as a namespace prefix, or as the last segment after ":", "/"
     * or "\", ignoring case and surrounding spaces. For example, "mods:punchy" and
     * "builtin/punchy" both match.
     */
    private static boolean isPunchyBuiltInPackId(String packId) {
        if (packId == null || packId.isBlank()) {
            return false;
        }
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        return "punchy".equals(normalized)
            || normalized.startsWith("punchy:")
            || normalized.endsWith(":punchy")
            || normalized.endsWith("/punchy")
            || normalized.endsWith("\\punchy")
            || "builtin/punchy".equals(normalized)
            || "builtin\\punchy".equals(normalized);
    }

    /**
     * The last three components exist only as sort keys for collectAnimationResourceEntries:
     * priority in descending order, then discovery order and position in the resource stack in
     * ascending order.
     */
    private record AnimationResourceEntry(ResourceLocation id, Resource resource, int packPriority, int discoveryOrder, int stackOrder) {
    }

    /**
     * Pairs the two loop flags from parseLoopInfo, which buildClip applies separately.
     */
    private record LoopInfo(boolean loop, boolean holdOnLastFrame) {
    }
}
