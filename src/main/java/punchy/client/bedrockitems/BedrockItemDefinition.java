/*
 * Turns JSON item definition files from the resource manager into immutable per-item render
 * settings, then loads the geometry, textures and animation clips those settings point to. loadAll
 * finds the files, sorts their ids and hands each one to parse, which reads many alias keys and
 * builds a BedrockItemDefinition, or returns null to drop the file. Callers must run loadResources
 * afterwards, and again on each reload, before the model, clip and texture-size getters return
 * anything. The nested specs parse the per-bone options, and BonePhysicsSpec merges duplicate
 * entries for the same bone field by field.
 */
package punchy.client.bedrockitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;
import punchy.util.ResourceLocationCompat;

/**
 * Holds one definition in two layers. The final fields are fixed when the definition is built from
 * JSON. The model, clip and texture-size caches start empty, and loadResources clears and refills
 * them, so their contents depend on the last manager passed in.
 */
final class BedrockItemDefinition {
    /**
     * Used only to map each modelPartsAnimation object onto CustomAnimationEntry. The rest of the
     * JSON is read by hand.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final ResourceLocation id;
    private final List<String> items;
    private final ResourceLocation geoId;
    private final ResourceLocation textureId;
    private final List<ResourceLocation> animationFiles;
    private final List<PunchyTuningConfig.CustomAnimationEntry> modelPartsAnimation;
    private final List<String> definitionParticleEffects;
    private final Map<HumanoidArm, DisplayTransform> displayTransforms;
    private final Map<String, Integer> boneEmission;
    private final Map<String, ResourceLocation> boneTextures;
    private final Map<String, TextureAnimSpec> boneTextureAnim;
    private final List<DynamicBoneTextureSpec> dynamicBoneTextures;
    private final Map<String, BoneMirrorSpec> boneMirror;
    private final Map<String, BonePhysicsSpec> bonePhysics;
    private final Set<String> disablePhysicsBones;
    private final Set<String> cameraTransparentBones;
    private final boolean boneEmissionBlur;
    private final boolean boneEmissionClamp;
    private final int boneEmissionStrength;
    private final int textureAnimFrames;
    private final int textureAnimFrameTime;
    private final int textureAnimFrameHeight;
    private final boolean physicsFeedback;
    private final String customName;

    /**
     * Base model for geoId. It is null until loadResources succeeds, and it stays null when the
     * manager is null or the geo cannot be loaded.
     */
    private BedrockItemGeoModel geoModel;
    /**
     * Keyed by model id. It holds the base model and every geo referenced by a dynamic bone spec,
     * which is how getGeoModel(ResourceLocation) resolves override ids. loadResources clears it
     * first, so models from an earlier manager do not survive a reload.
     */
    private final Map<ResourceLocation, BedrockItemGeoModel> geoModelCache = new HashMap<>();
    /**
     * Clips from every animation file, merged with putAll, so a clip name that appears in two
     * files keeps the clip from the later file. applyBoneMirrorOverrides edits these clips'
     * keyframes in place.
     */
    private final Map<String, AnimationClip> animations = new HashMap<>();
    /**
     * Width and height of the base texture. Both stay 0 until loadResources manages to read that
     * texture.
     */
    private int texturePixelWidth = 0;
    private int texturePixelHeight = 0;
    /**
     * Maps a texture id to a two-element array that loadResources reads as width then height. Only
     * successful reads are stored, so a missing key means the texture was not found or could not
     * be read.
     */
    private final Map<ResourceLocation, int[]> textureSizeCache = new HashMap<>();

    BedrockItemDefinition(ResourceLocation id,
                                  List<String> items,
                                  ResourceLocation geoId,
                                  ResourceLocation textureId,
                                  List<ResourceLocation> animationFiles,
                                  List<PunchyTuningConfig.CustomAnimationEntry> modelPartsAnimation,
                                  List<String> definitionParticleEffects,
                                  Map<String, Integer> boneEmission,
                                  Map<String, ResourceLocation> boneTextures,
                                  Map<String, TextureAnimSpec> boneTextureAnim,
                                  List<DynamicBoneTextureSpec> dynamicBoneTextures,
                                  Map<String, BoneMirrorSpec> boneMirror,
                                  Map<String, BonePhysicsSpec> bonePhysics,
                                  Set<String> disablePhysicsBones,
                                  Set<String> cameraTransparentBones,
                                  boolean boneEmissionBlur,
                                  boolean boneEmissionClamp,
                                  int boneEmissionStrength,
                                  int textureAnimFrames,
                                  int textureAnimFrameTime,
                                  int textureAnimFrameHeight,
                                  boolean physicsFeedback,
                                  Map<HumanoidArm, DisplayTransform> displayTransforms,
                                  String customName) {
        // Null inputs become empty immutable collections. items, animationFiles,
        // modelPartsAnimation and displayTransforms are kept as passed in, while the collections
        // from definitionParticleEffects onward are copied into new containers, so only those are
        // isolated from later changes by the caller.
        this.id = id;
        this.items = items == null ? List.of() : items;
        this.geoId = geoId;
        this.textureId = textureId;
        this.animationFiles = animationFiles == null ? List.of() : animationFiles;
        this.modelPartsAnimation = modelPartsAnimation == null ? List.of() : modelPartsAnimation;
        this.definitionParticleEffects = definitionParticleEffects == null ? List.of() : new ArrayList<>(definitionParticleEffects);
        this.displayTransforms = displayTransforms == null ? Map.of() : displayTransforms;
        this.boneEmission = boneEmission == null ? Map.of() : new HashMap<>(boneEmission);
        this.boneTextures = boneTextures == null ? Map.of() : new HashMap<>(boneTextures);
        this.boneTextureAnim = boneTextureAnim == null ? Map.of() : new HashMap<>(boneTextureAnim);
        this.dynamicBoneTextures = dynamicBoneTextures == null ? List.of() : List.copyOf(dynamicBoneTextures);
        this.boneMirror = boneMirror == null ? Map.of() : new HashMap<>(boneMirror);
        this.bonePhysics = bonePhysics == null ? Map.of() : new HashMap<>(bonePhysics);
        this.disablePhysicsBones = disablePhysicsBones == null ? Set.of() : new HashSet<>(disablePhysicsBones);
        this.cameraTransparentBones = cameraTransparentBones == null ? Set.of() : new HashSet<>(cameraTransparentBones);
        this.boneEmissionBlur = boneEmissionBlur;
        this.boneEmissionClamp = boneEmissionClamp;
        this.boneEmissionStrength = Mth.m_14045_(boneEmissionStrength, 0, 100);
        // Frame count and frame time are floored at 1, while a frame height below 1 becomes 0, the
        // same value parse uses when frame_height is absent. For example, frames -3 becomes 1,
        // frameHeight 0 stays 0 and frameHeight 16 stays 16.
        this.textureAnimFrames = textureAnimFrames < 1 ? 1 : textureAnimFrames;
        this.textureAnimFrameTime = textureAnimFrameTime < 1 ? 1 : textureAnimFrameTime;
        this.textureAnimFrameHeight = textureAnimFrameHeight < 1 ? 0 : textureAnimFrameHeight;
        this.physicsFeedback = physicsFeedback;
        this.customName = customName;
    }

    /**
     * Collects every definition JSON and parses it, returning only definitions that parsed. A null
     * manager or a search that finds no files gives an empty immutable list.
     */
    static List<BedrockItemDefinition> loadAll(ResourceManager manager) {
        if (manager == null) {
            return List.of();
        }
        Map<ResourceLocation, Resource> found = new HashMap<>();
        // First search: files ending in .json whose path starts with
        // punchy/model_parts_items/definitions/.
        found.putAll(manager.m_214159_(
            "punchy/model_parts_items/definitions",
            loc -> loc.m_135815_().startsWith("punchy/model_parts_items/definitions/")
                && loc.m_135815_().endsWith(".json")
        ));
        // Fallback search, run only when the first one found nothing. It accepts any .json file
        // under a /definitions/ folder anywhere below punchy/model_parts_items, so files from the
        // two layouts are never mixed in one load.
        if (found.isEmpty()) {
            found.putAll(manager.m_214159_(
                "punchy/model_parts_items",
                loc -> loc.m_135815_().contains("/definitions/")
                    && loc.m_135815_().endsWith(".json")
            ));
        }
        if (found.isEmpty()) {
            return List.of();
        }
        // Sorting by the full id string, ignoring case, gives a stable order across runs. For
        // example, ns:a.json, ns:B.json and ns:c.json come out as a, B, c, whereas case-sensitive
        // ordering would put B first.
        ArrayList<ResourceLocation> ids = new ArrayList<>(found.keySet());
        ids.sort((a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        ArrayList<BedrockItemDefinition> defs = new ArrayList<>();
        for (ResourceLocation id : ids) {
            Resource res = found.get(id);
            if (res == null) {
                continue;
            }
            // A definition that fails to parse, or lacks a required field, is dropped silently and
            // the remaining files still load.
            BedrockItemDefinition def = parse(id, res);
            if (def != null) {
                defs.add(def);
            }
        }
        return defs;
    }

    /**
     * Reads one definition file. Any exception anywhere in the method is caught at the end and
     * turns into null, which drops the whole definition. That includes a key holding the wrong
     * JSON type, such as a string where getAsJsonArray or getAsJsonObject expects another kind.
     */
    private static BedrockItemDefinition parse(ResourceLocation id, Resource res) {
        try (InputStreamReader reader = new InputStreamReader(res.m_215507_())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            ArrayList<String> items = new ArrayList<>();
            // items wins over item. Non-primitive and blank entries are skipped, and names are
            // trimmed. With neither key present, items stays empty and the check below rejects the
            // file.
            if (json.has("items")) {
                JsonArray itemsArr = json.getAsJsonArray("items");
                if (itemsArr != null) {
                    for (JsonElement el : itemsArr) {
                        if (el == null || !el.isJsonPrimitive()) {
                            continue;
                        }
                        String itemName = el.getAsString();
                        if (itemName == null || itemName.isBlank()) {
                            continue;
                        }
                        items.add(itemName.trim());
                    }
                }
            } else if (json.has("item")) {
                String itemValue = json.get("item").getAsString();
                if (itemValue != null && !itemValue.isBlank()) {
                    items.add(itemValue.trim());
                }
            }
            // geo is kept exactly as written, while texture goes through normalizeTextureId. For
            // example, texture "ns:item/blade" is stored as ns:textures/item/blade.png.
            ResourceLocation geoId = json.has("geo")
                ? ResourceLocation.m_135820_(json.get("geo").getAsString())
                : null;
            ResourceLocation textureId = json.has("texture")
                ? ResourceLocation.m_135820_(json.get("texture").getAsString())
                : null;
            if (textureId != null) {
                textureId = normalizeTextureId(textureId);
            }
            // The animations array wins over the single animation key. Non-primitive array entries
            // are skipped.
            ArrayList<ResourceLocation> animations = new ArrayList<>();
            if (json.has("animations")) {
                JsonArray animationsArr = json.getAsJsonArray("animations");
                if (animationsArr != null) {
                    for (JsonElement el : animationsArr) {
                        if (el == null || !el.isJsonPrimitive()) {
                            continue;
                        }
                        ResourceLocation animationId = ResourceLocation.m_135820_(el.getAsString());
                        if (animationId != null) {
                            animations.add(animationId);
                        }
                    }
                }
            } else if (json.has("animation")) {
                ResourceLocation singleAnimationId = ResourceLocation.m_135820_(json.get("animation").getAsString());
                if (singleAnimationId != null) {
                    animations.add(singleAnimationId);
                }
            }
            ArrayList<PunchyTuningConfig.CustomAnimationEntry> modelParts = new ArrayList<>();
            // Only object entries are mapped through Gson. Anything else in the array is skipped
            // rather than failing the file.
            if (json.has("modelPartsAnimation")) {
                JsonArray modelPartsArr = json.getAsJsonArray("modelPartsAnimation");
                if (modelPartsArr != null) {
                    for (JsonElement el : modelPartsArr) {
                        if (el == null || !el.isJsonObject()) {
                            continue;
                        }
                        PunchyTuningConfig.CustomAnimationEntry entry = GSON.fromJson(el, PunchyTuningConfig.CustomAnimationEntry.class);
                        if (entry != null) {
                            modelParts.add(entry);
                        }
                    }
                }
            }

            HashMap<HumanoidArm, DisplayTransform> display = new HashMap<>();
            // For each arm, the third-person transform is preferred and the first-person one is
            // the fallback. An arm with neither is left out of the map, so getDisplayTransform
            // returns null for it.
            if (json.has("display")) {
                JsonObject displayObj = json.getAsJsonObject("display");
                DisplayTransform right = readDisplay(displayObj, "thirdperson_righthand");
                if (right == null) {
                    right = readDisplay(displayObj, "firstperson_righthand");
                }
                if (right != null) {
                    display.put(HumanoidArm.RIGHT, right);
                }
                DisplayTransform left = readDisplay(displayObj, "thirdperson_lefthand");
                if (left == null) {
                    left = readDisplay(displayObj, "firstperson_lefthand");
                }
                if (left != null) {
                    display.put(HumanoidArm.LEFT, left);
                }
            }

            // customName wins over name, and a blank value counts as no name at all. When
            // customName is present but blank, name is not consulted.
            String customName = null;
            if (json.has("customName")) {
                String customNameValue = json.get("customName").getAsString();
                if (customNameValue != null && !customNameValue.isBlank()) {
                    customName = customNameValue;
                }
            } else if (json.has("name")) {
                String nameValue = json.get("name").getAsString();
                if (nameValue != null && !nameValue.isBlank()) {
                    customName = nameValue;
                }
            }

            // Items, geo and texture are all required. Because this check runs before the optional
            // keys below are read, a bad value in one of those keys can only fail a file that
            // would otherwise have been kept.
            if (items.isEmpty() || geoId == null || textureId == null) {
                return null;
            }
            // Only the first alias present is read, in the order physicsFeedback, fallingFeedBack,
            // fallingFeedback. If that key holds a non-primitive, the flag stays false even when a
            // later alias holds a valid value.
            boolean physicsFeedback = false;
            if (json.has("physicsFeedback")) {
                JsonElement feedbackValue = json.get("physicsFeedback");
                if (feedbackValue != null && feedbackValue.isJsonPrimitive()) {
                    physicsFeedback = feedbackValue.getAsBoolean();
                }
            } else if (json.has("fallingFeedBack")) {
                JsonElement feedbackValue = json.get("fallingFeedBack");
                if (feedbackValue != null && feedbackValue.isJsonPrimitive()) {
                    physicsFeedback = feedbackValue.getAsBoolean();
                }
            } else if (json.has("fallingFeedback")) {
                JsonElement feedbackValue = json.get("fallingFeedback");
                if (feedbackValue != null && feedbackValue.isJsonPrimitive()) {
                    physicsFeedback = feedbackValue.getAsBoolean();
                }
            }

            // These defaults match what the constructor stores for a file that sets none of the
            // optional keys.
            Map<String, Integer> boneEmission = Map.of();
            boolean boneEmissionBlur = false;
            boolean boneEmissionClamp = false;
            int boneEmissionStrength = 100;
            int textureAnimFrames = 1;
            int textureAnimFrameTime = 1;
            int textureAnimFrameHeight = 0;
            Map<String, ResourceLocation> boneTextures = Map.of();
            Map<String, TextureAnimSpec> boneTextureAnim = Map.of();
            List<DynamicBoneTextureSpec> dynamicBoneTextures = List.of();
            Map<String, BoneMirrorSpec> boneMirror = Map.of();
            Map<String, BonePhysicsSpec> bonePhysics = Map.of();
            Set<String> disablePhysicsBones = Set.of();
            Set<String> cameraTransparentBones = Set.of();
            // Each numeric entry is an emission value for one bone. A few reserved keys, matched
            // ignoring case, set global options instead. Bone keys are stored as written, without
            // trimming.
            if (json.has("bone_emission") && json.get("bone_emission").isJsonObject()) {
                JsonObject boneObj = json.getAsJsonObject("bone_emission");
                if (boneObj != null) {
                    HashMap<String, Integer> boneEmissionMap = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : boneObj.entrySet()) {
                        String key = entry.getKey();
                        if (key == null || key.isBlank()) {
                            continue;
                        }
                        // blur and clamp are reserved option keys. Even when their value is not a
                        // primitive, they are skipped, so they never become bone entries.
                        if ("blur".equalsIgnoreCase(key)) {
                            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                                boneEmissionBlur = entry.getValue().getAsBoolean();
                            }
                            continue;
                        }
                        if ("clamp".equalsIgnoreCase(key)) {
                            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                                boneEmissionClamp = entry.getValue().getAsBoolean();
                            }
                            continue;
                        }
                        // strength, intensity and brightness are aliases for the same option, and
                        // the last one read wins. Values are clamped to 0–100, so 250 becomes 100
                        // and -5 becomes 0.
                        if ("strength".equalsIgnoreCase(key)
                            || "intensity".equalsIgnoreCase(key)
                            || "brightness".equalsIgnoreCase(key)) {
                            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                                int strength = entry.getValue().getAsInt();
                                if (strength < 0) {
                                    strength = 0;
                                } else if (strength > 100) {
                                    strength = 100;
                                }
                                boneEmissionStrength = strength;
                            }
                            continue;
                        }
                        // Non-numeric values are ignored. For example, {"glow":150,"dark":-5}
                        // gives glow 100 and drops dark, because -5 clamps to 0.
                        JsonElement emissionValue = entry.getValue();
                        if (emissionValue == null || !emissionValue.isJsonPrimitive() || !emissionValue.getAsJsonPrimitive().isNumber()) {
                            continue;
                        }
                        int emission = emissionValue.getAsInt();
                        if (emission < 0) {
                            emission = 0;
                        } else if (emission > 100) {
                            emission = 100;
                        }
                        // Bones that end up at 0 are not stored, so every stored emission value is
                        // between 1 and 100.
                        if (emission <= 0) {
                            continue;
                        }
                        boneEmissionMap.put(key, emission);
                    }
                    // An empty result keeps the shared Map.of() default rather than an empty
                    // HashMap.
                    if (!boneEmissionMap.isEmpty()) {
                        boneEmission = boneEmissionMap;
                    }
                }
            }
            // Object form: each bone name maps to a texture id. Names are trimmed and textures go
            // through normalizeTextureId.
            if (json.has("bone_textures")) {
                JsonElement boneTexEl = json.get("bone_textures");
                if (boneTexEl.isJsonObject()) {
                    JsonObject texObj = boneTexEl.getAsJsonObject();
                    HashMap<String, ResourceLocation> boneTextureMap = new HashMap<>();
                    for (Map.Entry entry : texObj.entrySet()) {
                        String boneName = (String)entry.getKey();
                        if (boneName == null || boneName.isBlank() || entry.getValue() == null || !((JsonElement)entry.getValue()).isJsonPrimitive()) continue;
                        boneName = boneName.trim();
                        ResourceLocation texId = ResourceLocation.m_135820_(((JsonElement)entry.getValue()).getAsString());
                        if (texId == null) continue;
                        texId = BedrockItemDefinition.normalizeTextureId(texId);
                        boneTextureMap.put(boneName, texId);
                    }
                    if (!boneTextureMap.isEmpty()) {
                        boneTextures = boneTextureMap;
                    }
                } else if (boneTexEl.isJsonArray()) {
                    JsonArray boneTexArr = boneTexEl.getAsJsonArray();
                    HashMap<String, ResourceLocation> boneTextureMap = new HashMap<>();
                    for (JsonElement el : boneTexArr) {
                        ResourceLocation texId;
                        JsonObject obj;
                        if (el == null || !el.isJsonObject()) continue;
                        obj = el.getAsJsonObject();
                        if (!obj.has("texture") || !obj.get("texture").isJsonPrimitive()) continue;
                        texId = ResourceLocation.m_135820_(obj.get("texture").getAsString());
                        if (texId == null) continue;
                        texId = BedrockItemDefinition.normalizeTextureId(texId);
                        // bones is read with getAsJsonArray, so a non-array value throws and the
                        // whole definition is dropped. A missing bones key only skips that entry.
                        JsonArray bones = obj.has("bones") ? obj.getAsJsonArray("bones") : null;
                        if (bones == null) continue;
                        for (JsonElement boneEl : bones) {
                            String boneName;
                            if (boneEl == null || !boneEl.isJsonPrimitive() || (boneName = boneEl.getAsString()) == null || boneName.isBlank()) continue;
                            // When a bone appears under several textures, the later array entry
                            // overwrites the earlier one.
                            boneTextureMap.put(boneName.trim(), texId);
                        }
                    }
                    if (!boneTextureMap.isEmpty()) {
                        boneTextures = boneTextureMap;
                    }
                }
            }
            // These global values are floored at 1, but only when their key is present. A
            // non-numeric value throws and drops the definition.
            if (json.has("texture_anim") && json.get("texture_anim").isJsonObject()) {
                JsonObject animObj = json.getAsJsonObject("texture_anim");
                if (animObj.has("frames")) {
                    textureAnimFrames = Math.max(1, animObj.get("frames").getAsInt());
                }
                if (animObj.has("frametime")) {
                    textureAnimFrameTime = Math.max(1, animObj.get("frametime").getAsInt());
                }
                if (animObj.has("frame_height")) {
                    // An explicit frame_height of 0 or less becomes 1, while an absent key leaves
                    // 0. This keeps "not set" distinct from any value that was written.
                    textureAnimFrameHeight = Math.max(1, animObj.get("frame_height").getAsInt());
                }
            }
            // Each bone key maps to its own frame settings built by TextureAnimSpec.fromJson. Keys
            // are stored without trimming, and non-object values are skipped.
            if (json.has("bone_texture_anim") && json.get("bone_texture_anim").isJsonObject()) {
                JsonObject animObj = json.getAsJsonObject("bone_texture_anim");
                if (animObj != null) {
                    HashMap<String, TextureAnimSpec> textureAnimMap = new HashMap<>();
                    for (Map.Entry<String, JsonElement> entry : animObj.entrySet()) {
                        String key = entry.getKey();
                        TextureAnimSpec spec;
                        if (key == null || key.isBlank() || entry.getValue() == null || !entry.getValue().isJsonObject()) {
                            continue;
                        }
                        spec = TextureAnimSpec.fromJson(entry.getValue().getAsJsonObject());
                        if (spec == null) {
                            continue;
                        }
                        textureAnimMap.put(key, spec);
                    }
                    if (!textureAnimMap.isEmpty()) {
                        boneTextureAnim = textureAnimMap;
                    }
                }
            }
            // The snake_case key wins over the camelCase one. The value may be a single object or
            // an array of objects.
            if (json.has("dynamic_bone_textures")) {
                dynamicBoneTextures = parseDynamicBoneTextures(json.get("dynamic_bone_textures"));
            } else if (json.has("dynamicBoneTextures")) {
                dynamicBoneTextures = parseDynamicBoneTextures(json.get("dynamicBoneTextures"));
            }
            // Bone names are trimmed. A value that BoneMirrorSpec.fromJson cannot turn into a spec
            // is skipped.
            if (json.has("bone_mirror")) {
                JsonElement mirrorEl = json.get("bone_mirror");
                if (mirrorEl != null && mirrorEl.isJsonObject()) {
                    HashMap<String, BoneMirrorSpec> mirrorMap = new HashMap<>();
                    JsonObject mirrorObj = mirrorEl.getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : mirrorObj.entrySet()) {
                        String bone = entry.getKey();
                        BoneMirrorSpec spec;
                        if (bone == null || bone.isBlank() || entry.getValue() == null) {
                            continue;
                        }
                        spec = BoneMirrorSpec.fromJson(entry.getValue());
                        if (spec == null) {
                            continue;
                        }
                        mirrorMap.put(bone.trim(), spec);
                    }
                    if (!mirrorMap.isEmpty()) {
                        boneMirror = mirrorMap;
                    }
                }
            }
            // bone_physics wins over bonePhysics. A null element is passed through on purpose,
            // because parseBonePhysics maps it to an empty map.
            JsonElement bonePhysicsEl = null;
            if (json.has("bone_physics")) {
                bonePhysicsEl = json.get("bone_physics");
            } else if (json.has("bonePhysics")) {
                bonePhysicsEl = json.get("bonePhysics");
            }
            bonePhysics = parseBonePhysics(bonePhysicsEl);
            JsonElement physicsEl = null;
            // disable_physics_bones wins over disable_pendulum_bones. Only an array is read, and
            // it yields trimmed, non-blank, de-duplicated names.
            if (json.has("disable_physics_bones")) {
                physicsEl = json.get("disable_physics_bones");
            } else if (json.has("disable_pendulum_bones")) {
                physicsEl = json.get("disable_pendulum_bones");
            }
            if (physicsEl != null && physicsEl.isJsonArray()) {
                HashSet<String> disabledBones = new HashSet<>();
                for (JsonElement el : physicsEl.getAsJsonArray()) {
                    String boneName;
                    if (el == null || !el.isJsonPrimitive() || (boneName = el.getAsString()) == null || boneName.isBlank()) continue;
                    disabledBones.add(boneName.trim());
                }
                if (!disabledBones.isEmpty()) {
                    disablePhysicsBones = disabledBones;
                }
            }
            // camera_transparent_bones wins over inside_visible_bones. A non-array value yields
            // nothing and keeps the empty default.
            JsonElement cameraTransparentEl = null;
            if (json.has("camera_transparent_bones")) {
                cameraTransparentEl = json.get("camera_transparent_bones");
            } else if (json.has("inside_visible_bones")) {
                cameraTransparentEl = json.get("inside_visible_bones");
            }
            if (cameraTransparentEl != null) {
                Set<String> cameraTransparentSet = parseBoneNameSet(cameraTransparentEl);
                if (!cameraTransparentSet.isEmpty()) {
                    cameraTransparentBones = cameraTransparentSet;
                }
            }
            // Particle effects are gathered last. They never make a definition invalid, because
            // unusable entries are simply skipped.
            List<String> definitionParticleEffects = readDefinitionParticleEffects(json);
            return new BedrockItemDefinition(
                id,
                items,
                geoId,
                textureId,
                animations,
                modelParts,
                definitionParticleEffects,
                boneEmission,
                boneTextures,
                boneTextureAnim,
                dynamicBoneTextures,
                boneMirror,
                bonePhysics,
                disablePhysicsBones,
                cameraTransparentBones,
                boneEmissionBlur,
                boneEmissionClamp,
                boneEmissionStrength,
                textureAnimFrames,
                textureAnimFrameTime,
                textureAnimFrameHeight,
                physicsFeedback,
                display,
                customName
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts one object of bone to spec, or an array of such objects. Specs for a bone that
     * repeats across the array are merged in array order. Any other JSON kind, or an empty result,
     * gives Map.of().
     */
    static Map<String, BonePhysicsSpec> parseBonePhysics(JsonElement element) {
        if (element == null || element.isJsonNull()) return Map.of();
        HashMap<String, BonePhysicsSpec> out = new HashMap<>();
        if (element.isJsonObject()) {
            appendBonePhysicsObject(out, element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (child == null || !child.isJsonObject()) continue;
                appendBonePhysicsObject(out, child.getAsJsonObject());
            }
        }
        return out.isEmpty() ? Map.of() : out;
    }

    /**
     * Accepts one spec object or an array of them. Entries that are not objects, or that fromJson
     * rejects, are skipped, and an empty result gives List.of().
     */
    private static List<DynamicBoneTextureSpec> parseDynamicBoneTextures(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        ArrayList<DynamicBoneTextureSpec> out = new ArrayList<>();
        if (element.isJsonObject()) {
            DynamicBoneTextureSpec spec = DynamicBoneTextureSpec.fromJson(element.getAsJsonObject());
            if (spec != null) {
                out.add(spec);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                DynamicBoneTextureSpec spec;
                if (child == null || !child.isJsonObject()) {
                    continue;
                }
                spec = DynamicBoneTextureSpec.fromJson(child.getAsJsonObject());
                if (spec != null) {
                    out.add(spec);
                }
            }
        }
        return out.isEmpty() ? List.of() : out;
    }

    /**
     * Adds every usable spec from one object. Blank keys are skipped, and so are specs that are
     * null or isEmpty, meaning no creature, slime or pendulum physics.
     */
    private static void appendBonePhysicsObject(Map<String, BonePhysicsSpec> out, JsonObject object) {
        if (object == null) return;
        for (Map.Entry entry : object.entrySet()) {
            String key = (String)entry.getKey();
            if (key == null || key.isBlank()) continue;
            BonePhysicsSpec spec = BonePhysicsSpec.fromJson((JsonElement)entry.getValue());
            if (spec == null || spec.isEmpty()) continue;
            // Keys are trimmed before the lookup, so " tail" and "tail" in two array elements
            // merge into one entry. The later spec is passed as the merge argument, so its
            // non-default values win.
            BonePhysicsSpec previous = out.get(key = key.trim());
            out.put(key, previous == null ? spec : previous.merge(spec));
        }
    }

    /**
     * Returns trimmed, non-blank names from an array. Non-arrays give Set.of(), and an array with
     * no usable names gives an empty HashSet, which the caller checks with isEmpty.
     */
    private static Set<String> parseBoneNameSet(JsonElement element) {
        if (element == null || !element.isJsonArray()) return Set.of();
        HashSet<String> out = new HashSet<>();
        for (JsonElement el : element.getAsJsonArray()) {
            String value;
            if (el == null || !el.isJsonPrimitive() || (value = el.getAsString()) == null || value.isBlank()) continue;
            out.add(value.trim());
        }
        return out;
    }

    /**
     * Reads five alias keys in a fixed order and concatenates their results, so an effect given
     * under both particle and particles appears twice.
     */
    private static List<String> readDefinitionParticleEffects(JsonObject json) {
        if (json == null) {
            return List.of();
        }
        ArrayList<String> out = new ArrayList<>();
        appendDefinitionParticleEffects(out, json.get("particle"));
        appendDefinitionParticleEffects(out, json.get("particles"));
        appendDefinitionParticleEffects(out, json.get("particle_effects"));
        appendDefinitionParticleEffects(out, json.get("particle_emission"));
        appendDefinitionParticleEffects(out, json.get("particleEmission"));
        return out.isEmpty() ? List.of() : out;
    }

    /**
     * Flattens nested arrays by recursion. Objects become one script string and strings are
     * normalized. Numbers, booleans and nulls contribute nothing.
     */
    private static void appendDefinitionParticleEffects(List<String> out, JsonElement element) {
        if (out == null || element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                appendDefinitionParticleEffects(out, child);
            }
            return;
        }
        if (element.isJsonObject()) {
            String fromObject = definitionParticleObjectToScript(element.getAsJsonObject());
            if (fromObject != null && !fromObject.isBlank()) {
                out.add(fromObject);
            }
            return;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return;
        }
        String normalized = normalizeDefinitionParticleEffect(element.getAsString());
        if (normalized != null && !normalized.isBlank()) {
            out.add(normalized);
        }
    }

    /**
     * Turns a string into a particle(...) script. For example, "particle(type=x)" is returned
     * unchanged, "size=2" becomes "particle(size=2)", and a bare id becomes "particle(type=<id>)"
     * when m_135820_ yields a location. Otherwise the result is null.
     */
    private static String normalizeDefinitionParticleEffect(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.startsWith("particle(") && trimmed.endsWith(")")) {
            return trimmed;
        }
        if (trimmed.contains("=")) {
            return "particle(" + trimmed + ")";
        }
        ResourceLocation parsed = ResourceLocation.m_135820_(trimmed);
        if (parsed != null) {
            return "particle(type=" + parsed + ")";
        }
        return null;
    }

    /**
     * Turns an object into one "particle(k=v, k=v)" string, with entries in the object's order.
     * For example, {"type":"minecraft:flame","offset":[0,1,0],"count":3} becomes
     * "particle(type=minecraft:flame, offset=0:1:0, count=3)". An object with no usable entries
     * gives null.
     */
    private static String definitionParticleObjectToScript(JsonObject object) {
        if (object == null) {
            return null;
        }
        // A primitive enabled value that reads false drops the whole effect. A non-primitive
        // enabled value is ignored, and the effect is built.
        if (object.has("enabled") && object.get("enabled").isJsonPrimitive() && !object.get("enabled").getAsBoolean()) {
            return null;
        }
        java.util.StringJoiner joiner = new java.util.StringJoiner(", ");
        for (Map.Entry entry : object.entrySet()) {
            String key = (String)entry.getKey();
            // The enabled flag and the emission render hints are never copied into the script.
            if (key == null || key.isBlank() || "enabled".equalsIgnoreCase(key) || isIgnoredDefinitionParticleRenderHint(key)) {
                continue;
            }
            // triggers and on_animation are expanded into their own token lists instead of
            // becoming one key=value pair. If they are not objects, they fall through to the
            // generic conversion.
            if ("triggers".equalsIgnoreCase(key) && entry.getValue() != null && ((JsonElement)entry.getValue()).isJsonObject()) {
                appendDefinitionTriggerTokens(joiner, ((JsonElement)entry.getValue()).getAsJsonObject());
                continue;
            }
            if ("on_animation".equalsIgnoreCase(key) && entry.getValue() != null && ((JsonElement)entry.getValue()).isJsonObject()) {
                appendOnAnimationTokens(joiner, ((JsonElement)entry.getValue()).getAsJsonObject());
                continue;
            }
            String value = definitionParticleValueToToken((JsonElement)entry.getValue());
            if (value == null || value.isBlank()) {
                continue;
            }
            // Values that convert to null or blank are dropped. An empty array, for example,
            // converts to "" and is skipped.
            joiner.add(key.trim() + "=" + value);
        }
        String body = joiner.toString();
        if (body.isBlank()) {
            return null;
        }
        return "particle(" + body + ")";
    }

    /**
     * Matches the six emissive and emission render-hint keys after trimming and lower-casing.
     * "Emissive_Strength " is therefore ignored too.
     */
    private static boolean isIgnoredDefinitionParticleRenderHint(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        return "emissive_strength".equals(normalized)
            || "emission_strength".equals(normalized)
            || "emissive_blur".equals(normalized)
            || "emission_blur".equals(normalized)
            || "emissive_clamp".equals(normalized)
            || "emission_clamp".equals(normalized);
    }

    /**
     * Converts a JSON value into one token. Primitives use their string form, and arrays use colon
     * or pipe joins depending on their length. An xyz object becomes a colon triple, and anything
     * else gives null.
     */
    private static String definitionParticleValueToToken(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        // An array containing any non-primitive, such as a nested array or object, is rejected as
        // a whole instead of being partly joined.
        if (value.isJsonArray()) {
            JsonArray arr = value.getAsJsonArray();
            boolean allPrimitive = true;
            for (JsonElement element : arr) {
                if (element == null || !element.isJsonPrimitive()) {
                    allPrimitive = false;
                    break;
                }
            }
            if (!allPrimitive) {
                return null;
            }
            // Exactly three elements are treated as a vector and joined with colons, so [0, 1.5,
            // 0] becomes "0:1.5:0".
            if (arr.size() == 3) {
                java.util.StringJoiner vecJoiner = new java.util.StringJoiner(":");
                for (JsonElement element : arr) {
                    vecJoiner.add(element.getAsString());
                }
                return vecJoiner.toString();
            }
            // Any other length is joined as a list with pipes, so ["a","b"] becomes "a|b" and a
            // single element stays as it is.
            java.util.StringJoiner listJoiner = new java.util.StringJoiner("|");
            for (JsonElement element : arr) {
                listJoiner.add(element.getAsString());
            }
            return listJoiner.toString();
        }
        if (value.isJsonObject()) {
            JsonObject obj = value.getAsJsonObject();
            // An object with primitive x, y and z becomes the same colon triple as a three-element
            // array, and its other keys are ignored.
            if (obj.has("x") && obj.has("y") && obj.has("z")
                && obj.get("x").isJsonPrimitive()
                && obj.get("y").isJsonPrimitive()
                && obj.get("z").isJsonPrimitive()) {
                return obj.get("x").getAsString() + ":" + obj.get("y").getAsString() + ":" + obj.get("z").getAsString();
            }
        }
        return null;
    }

    /**
     * Expands a triggers object into trigger_*=true tokens. Only triggers that read true are
     * emitted, so a false trigger adds no token.
     */
    private static void appendDefinitionTriggerTokens(java.util.StringJoiner joiner, JsonObject triggers) {
        if (joiner == null || triggers == null) {
            return;
        }
        // Each line lists the accepted aliases for one trigger. Aliases are matched exactly as
        // written, including their spelling and case.
        appendTrueTrigger(joiner, triggers, "trigger_jump", "jump", "triggerJump");
        appendTrueTrigger(joiner, triggers, "trigger_landing", "landing", "triggerLanding");
        appendTrueTrigger(joiner, triggers, "trigger_walking", "walking", "walkgin", "triggerWalking");
        appendTrueTrigger(joiner, triggers, "trigger_sprinting", "sprinting", "triggerSprinting");
        appendTrueTrigger(joiner, triggers, "trigger_swimming", "swimming", "swiming", "triggerSwimming");
        appendTrueTrigger(joiner, triggers, "trigger_attacking", "attacking", "attack", "triggerAttacking");
        appendTrueTrigger(joiner, triggers, "trigger_mining", "mining", "triggerMining");

        // A primitive falling value adds the trigger only when it reads true.
        JsonElement falling = triggers.get("falling");
        if (falling != null && !falling.isJsonNull()) {
            if (falling.isJsonPrimitive()) {
                if (readBoolean(falling, false)) {
                    joiner.add("trigger_falling=true");
                }
            } else if (falling.isJsonObject()) {
                JsonObject obj = falling.getAsJsonObject();
                // An object value always enables the trigger, and may add a minimum height. For
                // example, {"min_blocks":-2} yields trigger_falling=true and
                // trigger_falling_min_blocks=0.0.
                joiner.add("trigger_falling=true");
                Float minBlocks = readFallingMinBlocks(obj);
                if (minBlocks != null) {
                    joiner.add("trigger_falling_min_blocks=" + minBlocks);
                }
            }
        }

        // Biome names are joined with pipes. For example, ["a"," b "] becomes trigger_biomes=a|b.
        List<String> biomeNames = readTriggerBiomeNames(triggers.get("biome"));
        if (!biomeNames.isEmpty()) {
            joiner.add("trigger_biomes=" + String.join("|", biomeNames));
        }
    }

    /**
     * name is trimmed, while timecode is written in its raw string form. Either token is skipped
     * when its value is absent or not a primitive.
     */
    private static void appendOnAnimationTokens(java.util.StringJoiner joiner, JsonObject onAnimation) {
        if (joiner == null || onAnimation == null) {
            return;
        }
        JsonElement name = onAnimation.get("name");
        JsonElement timecode = onAnimation.get("timecode");
        if (name != null && name.isJsonPrimitive()) {
            String n = name.getAsString();
            if (n != null && !n.isBlank()) {
                joiner.add("on_animation_name=" + n.trim());
            }
        }
        if (timecode != null && timecode.isJsonPrimitive()) {
            joiner.add("on_animation_timecode=" + timecode.getAsString());
        }
    }

    /**
     * Emits tokenKey=true once when any alias reads true. With no aliases or a null argument, it
     * emits nothing.
     */
    private static void appendTrueTrigger(java.util.StringJoiner joiner,
                                          JsonObject triggers,
                                          String tokenKey,
                                          String... keys) {
        if (joiner == null || triggers == null || tokenKey == null || keys == null || keys.length == 0) {
            return;
        }
        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            JsonElement element = triggers.get(key);
            // An alias that reads false does not stop the search, so
            // {"jump":false,"triggerJump":true} still emits trigger_jump=true.
            if (readBoolean(element, false)) {
                joiner.add(tokenKey + "=true");
                return;
            }
        }
    }

    /**
     * Lenient boolean reader. Non-primitives, unrecognized strings and conversion errors all
     * return the fallback.
     */
    private static boolean readBoolean(JsonElement element, boolean fallback) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean();
            }
            if (element.getAsJsonPrimitive().isNumber()) {
                // Numbers count as true when getAsInt is non-zero.
                return element.getAsInt() != 0;
            }
            if (!element.getAsJsonPrimitive().isString()) {
                return fallback;
            }
            String value = element.getAsString();
            if (value == null) {
                return fallback;
            }
            // Strings are trimmed and lower-cased, so " Yes" reads true and "NO" reads false.
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
                return true;
            }
            if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
                return false;
            }
            return fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Returns the first numeric value among five aliases, raising negatives to 0, or null when
     * none is numeric. A non-numeric alias is skipped rather than ending the search.
     */
    private static Float readFallingMinBlocks(JsonObject obj) {
        if (obj == null) {
            return null;
        }
        String[] keys = new String[]{"min_blocks", "minBlocks", "min_height", "minHeight", "min"};
        for (String key : keys) {
            JsonElement element = obj.get(key);
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                continue;
            }
            float value = element.getAsFloat();
            return value < 0.0F ? 0.0F : value;
        }
        return null;
    }

    /**
     * Accepts a string, an array of strings, or an object wrapping either one. Non-string array
     * elements are skipped, and values are trimmed.
     */
    private static List<String> readTriggerBiomeNames(JsonElement biome) {
        if (biome == null || biome.isJsonNull()) {
            return List.of();
        }
        ArrayList<String> out = new ArrayList<>();
        if (biome.isJsonPrimitive() && biome.getAsJsonPrimitive().isString()) {
            String value = biome.getAsString();
            if (value != null && !value.isBlank()) {
                out.add(value.trim());
            }
            return out;
        }
        if (biome.isJsonArray()) {
            for (JsonElement element : biome.getAsJsonArray()) {
                if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    continue;
                }
                String value = element.getAsString();
                if (value != null && !value.isBlank()) {
                    out.add(value.trim());
                }
            }
            return out;
        }
        if (!biome.isJsonObject()) {
            return out;
        }
        // names wins over biomes. A wrapper is only used when neither list key exists, and then
        // name wins over biome. The recursion means a wrapper can hold a string, an array or
        // another wrapper.
        JsonObject obj = biome.getAsJsonObject();
        JsonElement names = obj.get("names");
        if (names == null) {
            names = obj.get("biomes");
        }
        if (names != null) {
            out.addAll(readTriggerBiomeNames(names));
            return out;
        }
        JsonElement one = obj.get("name");
        if (one == null) {
            one = obj.get("biome");
        }
        if (one != null) {
            out.addAll(readTriggerBiomeNames(one));
        }
        return out;
    }

    /**
     * A key that is present but not an object throws in getAsJsonObject, which propagates to parse
     * and drops the definition.
     */
    private static DisplayTransform readDisplay(JsonObject displayObj, String key) {
        if (displayObj == null || key == null || !displayObj.has(key)) {
            return null;
        }
        JsonObject entry = displayObj.getAsJsonObject(key);
        return DisplayTransform.fromJson(entry);
    }

    ResourceLocation getId() {
        return this.id;
    }

    List<String> getItems() {
        return this.items;
    }

    ResourceLocation getGeoId() {
        return this.geoId;
    }

    ResourceLocation getTextureId() {
        return this.textureId;
    }

    List<ResourceLocation> getAnimationFiles() {
        return this.animationFiles;
    }

    List<PunchyTuningConfig.CustomAnimationEntry> getModelPartsAnimation() {
        return this.modelPartsAnimation;
    }

    List<String> getDefinitionParticleEffects() {
        return this.definitionParticleEffects;
    }

    Map<String, Integer> getBoneEmission() {
        return this.boneEmission;
    }

    Map<String, ResourceLocation> getBoneTextures() {
        return this.boneTextures;
    }

    Map<String, TextureAnimSpec> getBoneTextureAnim() {
        return this.boneTextureAnim;
    }

    List<DynamicBoneTextureSpec> getDynamicBoneTextures() {
        return this.dynamicBoneTextures;
    }

    Set<String> getDisablePhysicsBones() {
        return this.disablePhysicsBones;
    }

    Set<String> getCameraTransparentBones() {
        return this.cameraTransparentBones;
    }

    boolean isBoneEmissionBlur() {
        return this.boneEmissionBlur;
    }

    boolean isBoneEmissionClamp() {
        return this.boneEmissionClamp;
    }

    int getBoneEmissionStrength() {
        return this.boneEmissionStrength;
    }

    int getTextureAnimFrames() {
        return this.textureAnimFrames;
    }

    int getTextureAnimFrameTime() {
        return this.textureAnimFrameTime;
    }

    int getTextureAnimFrameHeight() {
        return this.textureAnimFrameHeight;
    }

    boolean isPhysicsFeedbackEnabled() {
        return this.physicsFeedback;
    }

    int getTexturePixelWidth() {
        return this.texturePixelWidth;
    }

    int getTexturePixelHeight() {
        return this.texturePixelHeight;
    }

    /**
     * Returns the cached size array for any texture loaded in the last loadResources, or null when
     * that texture was not loaded or could not be read.
     */
    int[] getTexturePixelSize(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        return this.textureSizeCache.get(id);
    }

    Map<String, BonePhysicsSpec> getBonePhysics() {
        return this.bonePhysics;
    }

    /**
     * True when at least one bone spec enables creature physics.
     */
    boolean hasCreatureBonePhysics() {
        if (this.bonePhysics == null || this.bonePhysics.isEmpty()) return false;
        for (BonePhysicsSpec spec : this.bonePhysics.values()) {
            if (spec == null || !spec.enableCreaturePhysics()) continue;
            return true;
        }
        return false;
    }

    boolean hasSlimeBonePhysics() {
        if (this.bonePhysics == null || this.bonePhysics.isEmpty()) return false;
        for (BonePhysicsSpec spec : this.bonePhysics.values()) {
            if (spec == null || !spec.enableSlimePhysics()) continue;
            return true;
        }
        return false;
    }

    /**
     * A definition without a custom name matches every stack. With a name, the stack must be
     * non-null and must have a display name that equals it. A stack for which m_41619_ is true, or
     * m_41788_ is false, never matches.
     */
    boolean matchesCustomName(ItemStack stack) {
        if (this.customName == null || this.customName.isBlank()) {
            return true;
        }
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (!stack.m_41788_()) {
            return false;
        }
        Component name = stack.m_41786_();
        if (name == null) {
            return false;
        }
        String value = name.getString();
        if (value == null) {
            return false;
        }
        // Both sides are trimmed and compared ignoring case, so a stack named " Flame Sword"
        // matches customName "flame sword".
        return value.trim().equalsIgnoreCase(this.customName.trim());
    }

    boolean hasCustomName() {
        return this.customName != null && !this.customName.isBlank();
    }

    /**
     * Returns null for an arm the definition did not configure.
     */
    DisplayTransform getDisplayTransform(HumanoidArm arm) {
        return this.displayTransforms.get(arm);
    }

    /**
     * Reloads everything that depends on the manager. The cache is cleared before the base model
     * is loaded, so models from an earlier manager are never reused. A null manager leaves the
     * model null and the clips empty.
     */
    void loadResources(ResourceManager manager) {
        this.geoModelCache.clear();
        this.geoModel = this.loadGeoModel(manager, this.geoId);
        this.animations.clear();
        if (manager == null) {
            return;
        }
        // The texture-size cache is cleared only when a manager is present. With a null manager,
        // the old sizes stay available.
        this.textureSizeCache.clear();
        if (this.textureId != null) {
            this.loadTextureSize(manager, this.textureId);
            int[] size = this.textureSizeCache.get(this.textureId);
            // If the base texture cannot be read, the width and height keep whatever values they
            // had before this call.
            if (size != null) {
                this.texturePixelWidth = size[0];
                this.texturePixelHeight = size[1];
            }
        }
        // Sizes for per-bone textures are cached so that getTexturePixelSize can answer for them.
        for (ResourceLocation tex : this.boneTextures.values()) {
            this.loadTextureSize(manager, tex);
        }
        for (DynamicBoneTextureSpec spec : this.dynamicBoneTextures) {
            if (spec == null) {
                continue;
            }
            // Any type other than geo counts as a texture spec. A null fallback is tolerated
            // because loadTextureSize ignores null ids.
            if (spec.isTextureType()) {
                this.loadTextureSize(manager, spec.fallbackResource());
                for (ResourceLocation tex : spec.resourceMap().values()) {
                    this.loadTextureSize(manager, tex);
                }
                continue;
            }
            // Geo specs preload their fallback and mapped models into geoModelCache, where
            // getGeoModel(ResourceLocation) looks them up.
            if (spec.fallbackResource() != null) {
                this.loadGeoModel(manager, spec.fallbackResource());
            }
            for (ResourceLocation geo : spec.resourceMap().values()) {
                this.loadGeoModel(manager, geo);
            }
        }
        // Clips from later files overwrite clips of the same name from earlier files.
        for (ResourceLocation animId : this.animationFiles) {
            Map<String, AnimationClip> loaded = BedrockItemAnimationLoader.loadAll(manager, animId);
            if (loaded == null || loaded.isEmpty()) {
                continue;
            }
            this.animations.putAll(loaded);
        }
        // Mirroring runs only after every clip is loaded, so it reaches clips from all files. It
        // changes their keyframes in place.
        if (!this.boneMirror.isEmpty()) {
            this.applyBoneMirrorOverrides();
        }
    }

    BedrockItemGeoModel getGeoModel() {
        return this.geoModel;
    }

    /**
     * Returns the cached geo model for an override geo id that differs from the base one
     * (null if it was not loaded), otherwise the base geo model.
     */
    BedrockItemGeoModel getGeoModel(ResourceLocation overrideGeoId) {
        if (overrideGeoId != null && !overrideGeoId.equals(this.geoId)) {
            return this.geoModelCache.get(overrideGeoId);
        }
        return this.geoModel;
    }

    Map<String, AnimationClip> getAnimations() {
        return this.animations;
    }

    /**
     * Walks every track of every clip. For each bone with a non-default BoneMirrorSpec, it flips
     * keyframe values as the spec requires.
     */
    private void applyBoneMirrorOverrides() {
        for (Map.Entry<String, AnimationClip> clipEntry : this.animations.entrySet()) {
            AnimationClip clip = clipEntry.getValue();
            if (clip == null) {
                continue;
            }
            for (Map.Entry<String, BoneTrack> trackEntry : clip.getTracks().entrySet()) {
                String boneName = trackEntry.getKey();
                BoneMirrorSpec spec;
                BoneTrack track;
                // Tracks are skipped when their bone has no spec, when the spec is default (both
                // flags null), or when the track is null.
                if (boneName == null || (spec = this.boneMirror.get(boneName)) == null || spec.isDefault() || (track = trackEntry.getValue()) == null) {
                    continue;
                }
                for (Keyframe key : track.getKeyframes()) {
                    if (key == null) {
                        continue;
                    }
                    // Position x is negated only when mirrorPosition is exactly Boolean.FALSE. A
                    // true or null flag leaves positions unchanged.
                    if (spec.mirrorPosition == Boolean.FALSE && key.position() != null) {
                        key.position().x = -key.position().x;
                    }
                    // The same rule holds for rotation: only Boolean.FALSE flips it. Euler x and y
                    // are negated and z is kept, so (30, 45, 10) becomes (-30, -45, 10).
                    if (spec.mirrorRotation != Boolean.FALSE || key.rotationEuler() == null) continue;
                    key.rotationEuler().x = -key.rotationEuler().x;
                    key.rotationEuler().y = -key.rotationEuler().y;
                    // The quaternion is rebuilt from the new Euler angles, converted from degrees
                    // to radians, so both forms of the rotation stay consistent. Keyframes without
                    // a quaternion keep only the Euler change.
                    if (key.rotation() == null) continue;
                    float rx = (float)Math.toRadians(key.rotationEuler().x);
                    float ry = (float)Math.toRadians(key.rotationEuler().y);
                    float rz = (float)Math.toRadians(key.rotationEuler().z);
                    key.rotation().set(new org.joml.Quaternionf().rotationXYZ(rx, ry, rz));
                }
            }
        }
    }

    /**
     * Returns a cached model when one exists. Otherwise it loads the model and caches it only on
     * success, so a failed id is tried again on the next call.
     */
    private BedrockItemGeoModel loadGeoModel(ResourceManager manager, ResourceLocation modelId) {
        if (manager == null || modelId == null) {
            return null;
        }
        BedrockItemGeoModel cached = this.geoModelCache.get(modelId);
        if (cached != null) {
            return cached;
        }
        BedrockItemGeoModel loaded = BedrockItemGeoLoader.load(manager, modelId);
        if (loaded != null) {
            this.geoModelCache.put(modelId, loaded);
        }
        return loaded;
    }

    /**
     * Adds the textures/ prefix and the .png suffix where they are missing, keeping the namespace.
     * For example, ns:item/blade becomes ns:textures/item/blade.png. Paths under
     * punchy/model_parts_items/textures/ only get .png added.
     */
    private static ResourceLocation normalizeTextureId(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        String path = id.m_135815_();
        if (path == null || path.isBlank()) {
            return id;
        }
        String normalized = path;
        if (normalized.startsWith("punchy/model_parts_items/textures/")) {
            if (!normalized.endsWith(".png")) {
                normalized = normalized + ".png";
            }
            return ResourceLocationCompat.fromNamespaceAndPath(id.m_135827_(), normalized);
        }
        if (!normalized.startsWith("textures/")) {
            normalized = "textures/" + normalized;
        }
        if (!normalized.endsWith(".png")) {
            normalized = normalized + ".png";
        }
        return ResourceLocationCompat.fromNamespaceAndPath(id.m_135827_(), normalized);
    }

    /**
     * Adds the geo/ prefix and ensures a .geo.json suffix, replacing a bare .json ending. For
     * example, ns:item/sword.json becomes ns:geo/item/sword.geo.json and ns:sword becomes
     * ns:geo/sword.geo.json. Paths under punchy/model_parts_items/geo/ only get the suffix fixed.
     */
    private static ResourceLocation normalizeGeoId(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        String path = id.m_135815_();
        if (path == null || path.isBlank()) {
            return id;
        }
        String normalized = path;
        if (normalized.startsWith("punchy/model_parts_items/geo/")) {
            if (!normalized.endsWith(".geo.json")) {
                normalized = normalized.endsWith(".json")
                    ? normalized.substring(0, normalized.length() - 5) + ".geo.json"
                    : normalized + ".geo.json";
            }
            return ResourceLocationCompat.fromNamespaceAndPath(id.m_135827_(), normalized);
        }
        if (!normalized.startsWith("geo/")) {
            normalized = "geo/" + normalized;
        }
        if (!normalized.endsWith(".geo.json")) {
            normalized = normalized.endsWith(".json")
                ? normalized.substring(0, normalized.length() - 5) + ".geo.json"
                : normalized + ".geo.json";
        }
        return ResourceLocationCompat.fromNamespaceAndPath(id.m_135827_(), normalized);
    }

    /**
     * Reads a texture once per load and caches its two dimensions. A missing resource or a read
     * error leaves no entry, and the error is swallowed.
     */
    private void loadTextureSize(ResourceManager manager, ResourceLocation id) {
        if (manager == null || id == null) {
            return;
        }
        if (this.textureSizeCache.containsKey(id)) {
            return;
        }
        try {
            Optional<Resource> resourceOpt = manager.m_213713_(id);
            if (resourceOpt.isEmpty()) {
                return;
            }
            try (InputStream stream = resourceOpt.get().m_215507_()) {
                // The image is decoded only to read its size, and it is closed right after the
                // size is cached.
                NativeImage image = NativeImage.m_85058_(stream);
                if (image != null) {
                    this.textureSizeCache.put(id, new int[]{image.m_84982_(), image.m_85084_()});
                    image.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rotation, translation and scale for one arm, read from a display entry.
     */
    static final class DisplayTransform {
        final float rotX;
        final float rotY;
        final float rotZ;
        final float transX;
        final float transY;
        final float transZ;
        final float scaleX;
        final float scaleY;
        final float scaleZ;

        private DisplayTransform(float rotX, float rotY, float rotZ,
                                 float transX, float transY, float transZ,
                                 float scaleX, float scaleY, float scaleZ) {
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.transX = transX;
            this.transY = transY;
            this.transZ = transZ;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }

        /**
         * Missing or short vectors fall back to zero rotation, zero translation and unit scale.
         */
        static DisplayTransform fromJson(JsonObject obj) {
            if (obj == null) {
                return null;
            }
            float[] rot = readVec3(obj, "rotation", 0.0f, 0.0f, 0.0f);
            float[] trans = readVec3(obj, "translation", 0.0f, 0.0f, 0.0f);
            float[] scale = readVec3(obj, "scale", 1.0f, 1.0f, 1.0f);
            return new DisplayTransform(rot[0], rot[1], rot[2], trans[0], trans[1], trans[2], scale[0], scale[1], scale[2]);
        }

        /**
         * Only the first three elements are read. An array with fewer than three gives the
         * defaults, so "scale":[2] becomes 1, 1, 1, while a non-array value throws.
         */
        private static float[] readVec3(JsonObject obj, String key, float defX, float defY, float defZ) {
            if (obj == null || !obj.has(key)) {
                return new float[]{defX, defY, defZ};
            }
            JsonArray arr = obj.getAsJsonArray(key);
            if (arr == null || arr.size() < 3) {
                return new float[]{defX, defY, defZ};
            }
            return new float[]{arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat()};
        }
    }

    /**
     * Frame settings for one bone, using the same flooring rules as the global texture_anim block.
     */
    static final class TextureAnimSpec {
        final int frames;
        final int frameTime;
        final int frameHeight;

        private TextureAnimSpec(int frames, int frameTime, int frameHeight) {
            this.frames = frames;
            this.frameTime = frameTime;
            this.frameHeight = frameHeight;
        }

        /**
         * frames and frametime default to 1 and are floored at 1. frame_height is 0 when absent
         * and at least 1 when given.
         */
        static TextureAnimSpec fromJson(JsonObject obj) {
            if (obj == null) {
                return null;
            }
            int frames = obj.has("frames") ? Math.max(1, obj.get("frames").getAsInt()) : 1;
            int frameTime = obj.has("frametime") ? Math.max(1, obj.get("frametime").getAsInt()) : 1;
            int frameHeight = obj.has("frame_height") ? Math.max(1, obj.get("frame_height").getAsInt()) : 0;
            return new TextureAnimSpec(frames, frameTime, frameHeight);
        }
    }

    /**
     * Per-bone mirror flags. A null flag means the spec says nothing about that channel.
     */
    static final class BoneMirrorSpec {
        final Boolean mirrorPosition;
        final Boolean mirrorRotation;

        private BoneMirrorSpec(Boolean mirrorPosition, Boolean mirrorRotation) {
            this.mirrorPosition = mirrorPosition;
            this.mirrorRotation = mirrorRotation;
        }

        /**
         * Default specs are skipped entirely by applyBoneMirrorOverrides.
         */
        boolean isDefault() {
            return this.mirrorPosition == null && this.mirrorRotation == null;
        }

        /**
         * A primitive sets both flags to the same value. In an object, each of position and
         * rotation is optional. Any other JSON kind gives null, and parse then skips the bone.
         */
        static BoneMirrorSpec fromJson(JsonElement el) {
            if (el == null || el.isJsonNull()) {
                return null;
            }
            if (el.isJsonPrimitive()) {
                boolean mirror = el.getAsBoolean();
                return new BoneMirrorSpec(mirror, mirror);
            }
            if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                Boolean pos = obj.has("position") ? obj.get("position").getAsBoolean() : null;
                Boolean rot = obj.has("rotation") ? obj.get("rotation").getAsBoolean() : null;
                return new BoneMirrorSpec(pos, rot);
            }
            return null;
        }
    }

    /**
     * Describes a per-bone texture or geo override. resourceMap holds normalized ids, keyed by
     * trimmed names, and fallbackResource is the alternative resource.
     */
    record DynamicBoneTextureSpec(
        String type,
        String bone,
        String source,
        ResourceLocation fallbackResource,
        Map<String, ResourceLocation> resourceMap
    ) {
        static final String TYPE_TEXTURE = "texture";
        static final String TYPE_GEO = "geo";
        static final String SOURCE_AXOL_VARIANTS = "axol_variants";

        /**
         * A blank type becomes texture, and the map is copied into an immutable one, so records
         * built directly follow the same rules as those built by fromJson.
         */
        DynamicBoneTextureSpec {
            type = type == null || type.isBlank() ? TYPE_TEXTURE : type.trim();
            resourceMap = resourceMap == null ? Map.of() : Map.copyOf(resourceMap);
        }

        /**
         * Unknown type strings count as texture types, which is why isTextureType and isGeoType
         * are exact opposites.
         */
        boolean isTextureType() {
            return !TYPE_GEO.equalsIgnoreCase(type);
        }

        boolean isGeoType() {
            return TYPE_GEO.equalsIgnoreCase(type);
        }

        /**
         * Compares source ignoring case. A null source is false.
         */
        boolean usesAxolVariants() {
            return SOURCE_AXOL_VARIANTS.equalsIgnoreCase(source);
        }

        /**
         * Texture-type specs must name a bone, while geo specs may omit it. A spec needs at least
         * a fallback or one map entry, or it is rejected with null.
         */
        static DynamicBoneTextureSpec fromJson(JsonObject obj) {
            if (obj == null) {
                return null;
            }
            String type = readString(obj, "type");
            if (type == null || type.isBlank()) {
                type = TYPE_TEXTURE;
            }
            boolean geoType = TYPE_GEO.equalsIgnoreCase(type);
            String bone = readString(obj, "bone");
            if (!geoType && (bone == null || bone.isBlank())) {
                return null;
            }
            String source = readString(obj, "source");
            if (source != null) {
                source = source.trim();
            }
            ResourceLocation fallback = readResourceId(obj, "fallback", geoType);
            HashMap<String, ResourceLocation> map = new HashMap<>();
            JsonObject mapObj = obj.has("map") && obj.get("map").isJsonObject() ? obj.getAsJsonObject("map") : null;
            if (mapObj != null) {
                for (Map.Entry entry : mapObj.entrySet()) {
                    ResourceLocation resource;
                    String key = (String)entry.getKey();
                    if (key == null || key.isBlank()) continue;
                    if (entry.getValue() == null || !((JsonElement)entry.getValue()).isJsonPrimitive()) continue;
                    resource = ResourceLocation.m_135820_(((JsonElement)entry.getValue()).getAsString());
                    if (resource == null) continue;
                    // Map values are normalized by type: geo specs go through normalizeGeoId and
                    // all others through normalizeTextureId.
                    map.put(key.trim(), geoType ? BedrockItemDefinition.normalizeGeoId(resource) : BedrockItemDefinition.normalizeTextureId(resource));
                }
            }
            if (fallback == null && map.isEmpty()) {
                return null;
            }
            return new DynamicBoneTextureSpec(type.trim(), bone == null ? null : bone.trim(), source, fallback, map);
        }

        /**
         * Returns the trimmed string value of a primitive key. An absent, non-primitive or blank
         * value gives null.
         */
        private static String readString(JsonObject obj, String key) {
            if (obj == null || key == null || !obj.has(key) || obj.get(key) == null || !obj.get(key).isJsonPrimitive()) {
                return null;
            }
            String value = obj.get(key).getAsString();
            return value == null || value.isBlank() ? null : value.trim();
        }

        /**
         * Normalizes the fallback id the same way as map values, so fallback and map entries share
         * one path layout.
         */
        private static ResourceLocation readResourceId(JsonObject obj, String key, boolean geoType) {
            String value = readString(obj, key);
            if (value == null) {
                return null;
            }
            ResourceLocation id = ResourceLocation.m_135820_(value);
            if (id == null) {
                return null;
            }
            return geoType ? BedrockItemDefinition.normalizeGeoId(id) : BedrockItemDefinition.normalizeTextureId(id);
        }
    }

    /**
     * Physics options for one bone. The percent fields are stored as 0–100, and the scale methods
     * divide them by 100, so 50 gives 0.5.
     */
    record BonePhysicsSpec(
        boolean enableCreaturePhysics,
        boolean enableSlimePhysics,
        ToolTuning.PhysicsMode pendulumMode,
        ToolTuning.PhysicsSettings pendulumSettings,
        float impactInclinationPercent,
        float fallInclinationPercent,
        float impactTranslationPercent,
        float fallTranslationPercent,
        float slimeImpactPercent,
        float slimeFallPercent
    ) {
        /**
         * 100 is both the default and the marker merge treats as "not set".
         */
        private static final float DEFAULT_INCLINATION_PERCENT = 100.0f;

        /**
         * A spec is empty when it enables neither creature nor slime physics and has no pendulum
         * mode other than NONE. Empty specs are never stored.
         */
        boolean isEmpty() {
            return !enableCreaturePhysics
                && !enableSlimePhysics
                && (pendulumMode == null || pendulumMode == ToolTuning.PhysicsMode.NONE);
        }

        float impactInclinationScale() {
            return impactInclinationPercent / 100.0f;
        }

        float fallInclinationScale() {
            return fallInclinationPercent / 100.0f;
        }

        float impactTranslationScale() {
            return impactTranslationPercent / 100.0f;
        }

        float fallTranslationScale() {
            return fallTranslationPercent / 100.0f;
        }

        float slimeImpactScale() {
            return slimeImpactPercent / 100.0f;
        }

        float slimeFallScale() {
            return slimeFallPercent / 100.0f;
        }

        /**
         * Combines two specs for the same bone: flags are ORed, other's non-NONE mode wins, and
         * settings are merged field by field. Percents also prefer other, except when other holds
         * exactly 100, so an explicit 100 in other keeps the current value.
         */
        BonePhysicsSpec merge(BonePhysicsSpec other) {
            if (other == null) {
                return this;
            }
            return new BonePhysicsSpec(
                this.enableCreaturePhysics || other.enableCreaturePhysics,
                this.enableSlimePhysics || other.enableSlimePhysics,
                choosePendulumMode(this.pendulumMode, other.pendulumMode),
                mergePendulumSettings(this.pendulumSettings, other.pendulumSettings),
                choosePercent(this.impactInclinationPercent, other.impactInclinationPercent),
                choosePercent(this.fallInclinationPercent, other.fallInclinationPercent),
                choosePercent(this.impactTranslationPercent, other.impactTranslationPercent),
                choosePercent(this.fallTranslationPercent, other.fallTranslationPercent),
                choosePercent(this.slimeImpactPercent, other.slimeImpactPercent),
                choosePercent(this.slimeFallPercent, other.slimeFallPercent)
            );
        }

        /**
         * A null input gives null. An array merges its children in order, and a primitive gives a
         * simple on/off spec. An object reads all options through alias keys, and any other JSON
         * kind gives null.
         */
        static BonePhysicsSpec fromJson(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return null;
            }
            if (element.isJsonArray()) {
                BonePhysicsSpec merged = null;
                for (JsonElement child : element.getAsJsonArray()) {
                    BonePhysicsSpec childSpec = fromJson(child);
                    if (childSpec == null) {
                        continue;
                    }
                    merged = merged == null ? childSpec : merged.merge(childSpec);
                }
                return merged;
            }
            // true enables both creature and slime physics, with no pendulum and all percents at
            // 100. false gives a spec that isEmpty rejects.
            if (element.isJsonPrimitive()) {
                boolean enabled = readBoolean(element, false);
                return new BonePhysicsSpec(enabled, enabled, ToolTuning.PhysicsMode.NONE, null, DEFAULT_INCLINATION_PERCENT, DEFAULT_INCLINATION_PERCENT, DEFAULT_INCLINATION_PERCENT, DEFAULT_INCLINATION_PERCENT, DEFAULT_INCLINATION_PERCENT, DEFAULT_INCLINATION_PERCENT);
            }
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject obj = element.getAsJsonObject();
            boolean creature = false;
            boolean slime = false;
            // Only the first alias present is read: enableCreaturePhysics, then creature, then
            // puffer. Slime uses enableSlimePhysics, then slime.
            if (obj.has("enableCreaturePhysics")) {
                creature = readBoolean(obj.get("enableCreaturePhysics"), false);
            } else if (obj.has("creature")) {
                creature = readBoolean(obj.get("creature"), false);
            } else if (obj.has("puffer")) {
                creature = readBoolean(obj.get("puffer"), false);
            }
            if (obj.has("enableSlimePhysics")) {
                slime = readBoolean(obj.get("enableSlimePhysics"), false);
            } else if (obj.has("slime")) {
                slime = readBoolean(obj.get("slime"), false);
            }
            ToolTuning.PhysicsMode pendulumMode = readPendulumMode(obj);
            ToolTuning.PhysicsSettings pendulumSettings = readPendulumSettings(obj);
            // Each percent takes the first readable alias, and falls back to 100 when none of them
            // can be read.
            float impactPercent = readPercent(obj,
                "impactInclinationPercent",
                "impact_inclination_percent",
                "impactInclination",
                "impact_inclination",
                "landingInclinationPercent",
                "landing_inclination_percent",
                "landingInclination",
                "landing_inclination");
            float fallPercent = readPercent(obj,
                "fallInclinationPercent",
                "fall_inclination_percent",
                "fallInclination",
                "fall_inclination",
                "upwardInclinationPercent",
                "upward_inclination_percent",
                "upwardInclination",
                "upward_inclination");
            float impactTranslationPercent = readPercent(obj,
                "impactTranslationPercent",
                "impact_translation_percent",
                "landingTranslationPercent",
                "landing_translation_percent",
                "impactTranslation",
                "impact_translation",
                "landingTranslation",
                "landing_translation");
            float fallTranslationPercent = readPercent(obj,
                "fallTranslationPercent",
                "fall_translation_percent",
                "upwardTranslationPercent",
                "upward_translation_percent",
                "fallTranslation",
                "fall_translation",
                "upwardTranslation",
                "upward_translation");
            float slimeImpactPercent = readPercent(obj,
                "slimeImpactPercent",
                "slime_impact_percent",
                "impactSlimePercent",
                "impact_slime_percent",
                "slimeImpact",
                "slime_impact");
            float slimeFallPercent = readPercent(obj,
                "slimeFallPercent",
                "slime_fall_percent",
                "fallSlimePercent",
                "fall_slime_percent",
                "slimeFall",
                "slime_fall");
            return new BonePhysicsSpec(
                creature,
                slime,
                pendulumMode,
                pendulumSettings,
                impactPercent,
                fallPercent,
                impactTranslationPercent,
                fallTranslationPercent,
                slimeImpactPercent,
                slimeFallPercent
            );
        }

        /**
         * Keeps current whenever other equals the default, as merge describes.
         */
        private static float choosePercent(float current, float other) {
            return other != DEFAULT_INCLINATION_PERCENT ? other : current;
        }

        /**
         * A null or NONE mode in other never replaces a real mode in current.
         */
        private static ToolTuning.PhysicsMode choosePendulumMode(ToolTuning.PhysicsMode current, ToolTuning.PhysicsMode other) {
            return other != null && other != ToolTuning.PhysicsMode.NONE ? other : current;
        }

        /**
         * Always returns a copy or null, never one of the inputs. Fields set in other override
         * those in current, and unset (null) fields keep current's values.
         */
        private static ToolTuning.PhysicsSettings mergePendulumSettings(ToolTuning.PhysicsSettings current, ToolTuning.PhysicsSettings other) {
            if (current == null) {
                return other == null ? null : other.copy();
            }
            if (other == null) {
                return current.copy();
            }
            ToolTuning.PhysicsSettings merged = current.copy();
            if (other.limitDeg != null) merged.limitDeg = other.limitDeg;
            if (other.limitDegUp != null) merged.limitDegUp = other.limitDegUp;
            if (other.limitDegDown != null) merged.limitDegDown = other.limitDegDown;
            if (other.force != null) merged.force = other.force;
            if (other.speed != null) merged.speed = other.speed;
            if (other.cameraSens != null) merged.cameraSens = other.cameraSens;
            if (other.gravity != null) merged.gravity = other.gravity;
            if (other.motionSens != null) merged.motionSens = other.motionSens;
            if (other.invert != null) merged.invert = other.invert;
            return merged;
        }

        /**
         * The first alias present and non-null whose value converts to a float is passed through
         * Mth.m_14036_ with 0 and 100. A value that fails to convert moves on to the next alias.
         */
        private static float readPercent(JsonObject obj, String... keys) {
            if (obj == null || keys == null) {
                return DEFAULT_INCLINATION_PERCENT;
            }
            for (String key : keys) {
                JsonElement value;
                if (key == null || !obj.has(key) || (value = obj.get(key)) == null || value.isJsonNull()) {
                    continue;
                }
                try {
                    return Mth.m_14036_(value.getAsFloat(), 0.0f, 100.0f);
                } catch (RuntimeException ignored) {
                    // Malformed value: try the next key.
                }
            }
            return DEFAULT_INCLINATION_PERCENT;
        }

        /**
         * Tries pendulum_mode, pendulumMode, pendulum and physics_mode in order, and the first
         * result that is not NONE wins. So {"pendulum_mode":"none","pendulum":"full"} gives
         * FULL_PENDULUM.
         */
        private static ToolTuning.PhysicsMode readPendulumMode(JsonObject obj) {
            if (obj == null) {
                return ToolTuning.PhysicsMode.NONE;
            }
            ToolTuning.PhysicsMode parsed = parsePendulumMode(obj.get("pendulum_mode"));
            if (parsed != ToolTuning.PhysicsMode.NONE) {
                return parsed;
            }
            parsed = parsePendulumMode(obj.get("pendulumMode"));
            if (parsed != ToolTuning.PhysicsMode.NONE) {
                return parsed;
            }
            parsed = parsePendulumMode(obj.get("pendulum"));
            if (parsed != ToolTuning.PhysicsMode.NONE) {
                return parsed;
            }
            return parsePendulumMode(obj.get("physics_mode"));
        }

        /**
         * true means FULL_PENDULUM and false means NONE. Strings are matched against fixed
         * spellings. Numbers and unknown strings give NONE, and getAsString failures on objects or
         * arrays are caught and also give NONE.
         */
        private static ToolTuning.PhysicsMode parsePendulumMode(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return ToolTuning.PhysicsMode.NONE;
            }
            try {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                    return element.getAsBoolean() ? ToolTuning.PhysicsMode.FULL_PENDULUM : ToolTuning.PhysicsMode.NONE;
                }
                String value = element.getAsString();
                if (value == null) {
                    return ToolTuning.PhysicsMode.NONE;
                }
                // Lower-cases the value and turns hyphens and spaces into underscores, so "Forward
                // Pendulum" and "forward-pendulum" both become forward_pendulum.
                String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
                return switch (normalized) {
                    case "foward", "forward", "pendulum_foward", "pendulum_forward", "foward_pendulum", "forward_pendulum" -> ToolTuning.PhysicsMode.FORWARD_PENDULUM;
                    case "full", "full_pendulum", "pendulum_full" -> ToolTuning.PhysicsMode.FULL_PENDULUM;
                    default -> ToolTuning.PhysicsMode.NONE;
                };
            } catch (RuntimeException ignored) {
                return ToolTuning.PhysicsMode.NONE;
            }
        }

        /**
         * Reads each setting through its aliases. Null is returned when none is present, so merge
         * can tell "no settings" apart from settings that were given.
         */
        private static ToolTuning.PhysicsSettings readPendulumSettings(JsonObject obj) {
            if (obj == null) {
                return null;
            }
            ToolTuning.PhysicsSettings settings = new ToolTuning.PhysicsSettings();
            settings.limitDeg = readOptionalFloat(obj, "limit_deg", "limitDeg", "pendulum_limit_deg", "pendulumLimitDeg");
            settings.limitDegUp = readOptionalFloat(obj, "limit_deg_up", "limitDegUp", "pendulum_limit_deg_up", "pendulumLimitDegUp");
            settings.limitDegDown = readOptionalFloat(obj, "limit_deg_down", "limitDegDown", "pendulum_limit_deg_down", "pendulumLimitDegDown");
            settings.force = readOptionalFloat(obj, "force", "pendulum_force", "pendulumForce");
            settings.speed = readOptionalFloat(obj, "speed", "pendulum_speed", "pendulumSpeed");
            settings.cameraSens = readOptionalFloat(obj, "camera_sens", "cameraSens", "pendulum_camera_sens", "pendulumCameraSens");
            settings.gravity = readOptionalFloat(obj, "gravity", "pendulum_gravity", "pendulumGravity");
            settings.motionSens = readOptionalFloat(obj, "motion_sens", "motionSens", "pendulum_motion_sens", "pendulumMotionSens");
            settings.invert = readOptionalBoolean(obj, "invert", "pendulum_invert", "pendulumInvert");
            return hasPendulumSettings(settings) ? settings : null;
        }

        /**
         * True when at least one setting field is non-null.
         */
        private static boolean hasPendulumSettings(ToolTuning.PhysicsSettings settings) {
            return settings != null && (
                settings.limitDeg != null
                    || settings.limitDegUp != null
                    || settings.limitDegDown != null
                    || settings.force != null
                    || settings.speed != null
                    || settings.cameraSens != null
                    || settings.gravity != null
                    || settings.motionSens != null
                    || settings.invert != null
            );
        }

        /**
         * Returns the first alias whose value converts to a float, or null when none does. A
         * failed conversion does not stop the search.
         */
        private static Float readOptionalFloat(JsonObject obj, String... keys) {
            if (obj == null || keys == null) {
                return null;
            }
            for (String key : keys) {
                JsonElement value;
                if (key == null || !obj.has(key) || (value = obj.get(key)) == null || value.isJsonNull()) {
                    continue;
                }
                try {
                    return value.getAsFloat();
                } catch (RuntimeException ignored) {
                    // Ignore malformed values.
                }
            }
            return null;
        }

        /**
         * Returns the first alias whose value converts through getAsBoolean, or null. A failed
         * conversion moves on to the next alias.
         */
        private static Boolean readOptionalBoolean(JsonObject obj, String... keys) {
            if (obj == null || keys == null) {
                return null;
            }
            for (String key : keys) {
                JsonElement value;
                if (key == null || !obj.has(key) || (value = obj.get(key)) == null || value.isJsonNull()) {
                    continue;
                }
                try {
                    return value.getAsBoolean();
                } catch (RuntimeException ignored) {
                    // Ignore malformed values.
                }
            }
            return null;
        }
    }
}
