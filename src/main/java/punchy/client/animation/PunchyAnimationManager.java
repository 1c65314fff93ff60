/*
 * Keeps all client-side animation state in static fields: clips loaded from resource packs, the
 * choice of clip variant by name, hand and mix-pack selection, and the per-arm render, sound, mesh
 * and movement effects of whatever clip POSE_HANDLER or SWIM_HANDLER is playing. loadAnimations
 * fills ALL_CLIP_VARIANTS and ALL_CLIPS, then assignKnownClips copies fixed names into the public
 * clip fields. Name lookups go through resolveClipByOptionWithSource, whose results stay in
 * CLIP_RESOLUTION_CACHE until a reload or a mix-pack selection change clears it. Per-frame update
 * methods read the handlers' current clip and time and write ITEM_OVERRIDES, sound tracking and
 * suppressor state, which resolveRenderStack and the dual-handed checks then read together with
 * activeSourceArm.
 */
package punchy.client.animation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import punchy.client.PunchyClient;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Has only static members, so every caller shares one set of clips, overrides and source-arm
 * state.
 */
public class PunchyAnimationManager {
    /**
     * Effect names looked up on clips. The two start names are interchangeable:
     * resolveLastOffhandStartTime takes the later of them, and stop_if_offhand_item closes the
     * window they open.
     */
    private static final String EFFECT_DUAL_HANDED = "dual_handed";
    private static final String EFFECT_DUAL_HANDED_IF_HAS_OFF_ITEM = "dual_handed_if_has_off_item";
    private static final String EFFECT_START_WITH_OFFHAND = "start_here_if_off_hand_item";
    private static final String EFFECT_START_WITH_OFFHAND_ALIAS = "start_if_offhand_item";
    private static final String EFFECT_STOP_WITH_OFFHAND = "stop_if_offhand_item";

    /**
     * Both handlers are read by the dual-handed, offhand-hidden and movement-force checks, and
     * loadAnimations stops both with a blend-out before it replaces the clips they may be holding.
     */
    public static final PoseHandler POSE_HANDLER = new PoseHandler();
    public static final PoseHandler SWIM_HANDLER = new PoseHandler();
    /**
     * Each public clip field is set only by assignKnownClips from ALL_CLIPS and stays null when no
     * loaded pack supplies that name.
     */
    public static AnimationClip PUNCH_CLIP;
    public static AnimationClip INTERACT_CLIP;
    public static AnimationClip USE_BOW_RIGHT_CLIP;
    public static AnimationClip USE_BOW_LEFT_CLIP;
    public static AnimationClip ATTACK_CLIP;
    public static AnimationClip ATTACK_SPEAR_CLIP;
    public static AnimationClip ATTACK_TRIDENT_CLIP;
    public static AnimationClip ATTACK_MACE_CLIP;
    public static AnimationClip USE_SPEAR_POSE_1;
    public static AnimationClip USE_SPEAR_POSE_2;
    public static AnimationClip USE_SPEAR_POSE_3_RIGHT;
    public static AnimationClip USE_SPEAR_POSE_3_LEFT;
    public static AnimationClip USE_SHIELD_RIGHT_CLIP;
    public static AnimationClip USE_SHIELD_LEFT_CLIP;
    public static AnimationClip USE_CROSSBOW_RIGHT_CLIP;
    public static AnimationClip USE_CROSSBOW_LEFT_CLIP;
    public static AnimationClip USE_CROSSBOW_SHOT_CLIP;
    public static AnimationClip USE_TRIDENT_CLIP;
    public static AnimationClip USE_TRIDENT_THROW_CLIP;
    public static AnimationClip USE_EAT_CLIP;
    public static AnimationClip USE_DRINK_CLIP;
    public static AnimationClip SWIMING_CLIP;
    public static AnimationClip SWIMING_ABOVE_CLIP;
    public static AnimationClip ROWING_CLIP;
    public static AnimationClip ROWING_BACK_CLIP;
    public static AnimationClip FALLING_IN_WATER_CLIP;
    public static AnimationClip USE_TRIDENT_THROW_LOYALTY_CLIP;
    public static AnimationClip USE_TRIDENT_THROW_RIPTIDE_CLIP;
    public static AnimationClip MINING_FORWARD_CLIP;
    public static AnimationClip MINING_SIDEWAYS_CLIP;
    public static AnimationClip MINING_DIGGING_CLIP;
    public static AnimationClip MINING_USE_FORWARD_CLIP;
    public static AnimationClip MINING_USE_DIGGING_CLIP;
    public static AnimationClip PUT_OUT_FIRE_CLIP;
    public static AnimationClip HAND_IN_CLIP;
    public static AnimationClip HAND_OUT_CLIP;
    public static AnimationClip WAKE_UP_CLIP;
    /**
     * Divisor used by clipSpeedMultiplier; setAnimationSpeed keeps it between 0.5 and 7.0. At the
     * default 5.5, a use_bow clip gets 1 / 5.5 ≈ 0.18 and an interact clip gets 5.4 / 5.5 ≈ 0.98.
     */
    public static float ANIMATION_SPEED = 5.5f;
    /**
     * Per-arm item overrides rebuilt on each updateItemOverrides call from the pose clip's
     * effects; resolveRenderStack and isItemForceShown read them.
     */
    private static final EnumMap<HumanoidArm, ItemOverrideState> ITEM_OVERRIDES = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm equip overrides set from outside through setEquipOverride; entries are created once
     * and then only switched between active and inactive.
     */
    private static final EnumMap<HumanoidArm, EquipOverrideState> EQUIP_OVERRIDES = new EnumMap<>(HumanoidArm.class);
    /**
     * Arm that started the current action. hide_item, shouldHideBaseItem, the trident-throw hiding
     * and the dual-handed blacklist checks all depend on it; while it is null those paths do
     * nothing or block, depending on the caller.
     */
    private static HumanoidArm activeSourceArm;
    /**
     * Clip and time reached on the previous updateSoundEffects call, used to find which sound
     * effects lie in the newly played span.
     */
    private static AnimationClip lastSoundClip;
    private static float lastSoundTime;
    /**
     * Every sound started by playTrackedSound, kept so it can be stopped when the clip changes,
     * stops early or is reloaded.
     */
    private static final List<SimpleSoundInstance> ACTIVE_ANIMATION_SOUNDS = new ArrayList<>();
    /**
     * Set to true by loadAnimations only when some loaded variant carries sound effects; while
     * false, updateSoundEffects only resets.
     */
    public static boolean SOUND_ENABLED = false;
    private static boolean suppressOffhandForAttack;
    private static AnimationClip suppressOffhandClip;
    /**
     * One default clip per clip name, chosen by loadAnimations from that name's variants.
     */
    private static final Map<String, AnimationClip> ALL_CLIPS = new HashMap<>();
    /**
     * Clip name to variants keyed by pack option id, kept in the order the loader returned them.
     */
    private static final Map<String, LinkedHashMap<String, AnimationClip>> ALL_CLIP_VARIANTS = new HashMap<>();
    /**
     * Keys are normalizeTypeKey results, so lookups must normalise the type the same way.
     */
    private static final Map<String, List<String>> TYPE_CLIP_ALIASES = buildTypeClipAliases();
    /**
     * Key is "clipName|option", with "__auto__" when no option is given; values include misses
     * with a null clip.
     */
    private static final Map<String, ClipResolution> CLIP_RESOLUTION_CACHE = new HashMap<>();

    public record PackOption(String optionId, String label) {
    }

    /**
     * note records which path produced the clip, for example "preferred_option_variant" or a
     * chained form such as "type_fallback:attack:resource_order_default".
     */
    public record ClipResolution(AnimationClip clip, String optionId, String note) {
    }

    /**
     * Candidate order matters, because resolveTypeFallbackClipWithSource returns the first one
     * that resolves. "mining" and "mining_v2" both normalise to "mining", so the second put
     * replaces the first with an identical list, and "useItem" is stored under "useitem".
     */
    private static Map<String, List<String>> buildTypeClipAliases() {
        Map<String, List<String>> map = new HashMap<>();
        map.put(normalizeTypeKey("attack"), List.of("attack"));
        map.put(normalizeTypeKey("mining"), List.of("mining", "mining_foward", "mining_forward", "mining_sideways", "mining_digging"));
        map.put(normalizeTypeKey("mining_v2"), List.of("mining", "mining_foward", "mining_forward", "mining_sideways", "mining_digging"));
        map.put(normalizeTypeKey("useItem"), List.of("use_item", "useitem", "interaction", "interact", "mining_use_foward", "mining_use_forward", "mining_use_digging"));
        map.put(normalizeTypeKey("interaction"), List.of("interaction", "interact", "use_item", "useitem"));
        map.put(normalizeTypeKey("spear_charge"), List.of(
                "use_spear_pose_1",
                "use_spear_pose_1_left",
                "use_spear_pose_1_right",
                "use_spear_pose_2",
                "use_spear_pose_2_left",
                "use_spear_pose_2_right",
                "use_spear_pose_3",
                "use_spear_pose_3_left",
                "use_spear_pose_3_right"
        ));
        map.put(normalizeTypeKey("inspect"), List.of("inspect"));
        map.put(normalizeTypeKey("hand_in"), List.of("hand_in", "handin"));
        map.put(normalizeTypeKey("hand_out"), List.of("hand_out", "handout"));
        map.put(normalizeTypeKey("falling"), List.of("falling"));
        map.put(normalizeTypeKey("triggerable"), List.of("triggerable"));
        map.put(normalizeTypeKey("use_shield"), List.of("use_shield"));
        map.put(normalizeTypeKey("use_bow"), List.of("use_bow"));
        map.put(normalizeTypeKey("use_crossbow"), List.of("use_crossbow"));
        map.put(normalizeTypeKey("use_crossbow_shot"), List.of("use_crossbow_shot"));
        map.put(normalizeTypeKey("useEat"), List.of("use_eat", "useeat"));
        map.put(normalizeTypeKey("useDrink"), List.of("use_drink", "usedrink"));
        map.put(normalizeTypeKey("idle"), List.of("idle"));
        return map;
    }

    /**
     * Order matters: the maps and cache are emptied and sounds and both handlers are stopped
     * before the new set is read, so no cached resolution, playing sound or handler still points
     * at a clip from the previous set.
     */
    public static void loadAnimations(ResourceManager manager) {
        ALL_CLIPS.clear();
        ALL_CLIP_VARIANTS.clear();
        CLIP_RESOLUTION_CACHE.clear();
        // Reset before the scan so a reload whose packs carry no sound effects turns sound
        // playback off.
        SOUND_ENABLED = false;
        stopActiveAnimationSounds(Minecraft.m_91087_());
        lastSoundClip = null;
        lastSoundTime = 0.0f;
        POSE_HANDLER.stopImmediateWithBlendOut();
        SWIM_HANDLER.stopImmediateWithBlendOut();

        Map<String, LinkedHashMap<String, AnimationClip>> loadedVariants = PunchyAnimationLoader.loadAllWithPackVariants(manager);
        for (Map.Entry<String, LinkedHashMap<String, AnimationClip>> entry : loadedVariants.entrySet()) {
            // Clip names with no usable variants are left out of both maps, so lookups for them
            // resolve to null.
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            LinkedHashMap<String, AnimationClip> variants = new LinkedHashMap<>();
            for (Map.Entry<String, AnimationClip> variant : entry.getValue().entrySet()) {
                if (variant == null || variant.getKey() == null || variant.getValue() == null) {
                    continue;
                }
                // Any single variant with sound effects turns sound playback on for the whole set.
                if (!variant.getValue().getSoundEffects().isEmpty()) {
                    SOUND_ENABLED = true;
                }
                variants.put(variant.getKey(), AnimationClip.copyOf(variant.getValue()));
            }
            if (variants.isEmpty()) {
                continue;
            }
            // A name enters ALL_CLIP_VARIANTS only when at least one variant survived the null
            // checks.
            ALL_CLIP_VARIANTS.put(entry.getKey(), variants);
            // The default clip is the "punchy_default" variant when present, otherwise the first
            // variant in loader order.
            AnimationClip merged = variants.get("punchy_default");
            if (merged == null) {
                merged = variants.values().iterator().next();
            }
            if (merged == null) {
                continue;
            }
            ALL_CLIPS.put(entry.getKey(), AnimationClip.copyOf(merged));
        }
        // Must run after ALL_CLIPS is filled, since the public fields are read straight from it.
        assignKnownClips();
    }

    public static List<String> getMixPackAnimationNames() {
        return PunchyTuningConfig.getMixPackSlotIds();
    }

    public static String getMixPackEntryLabel(String entryId) {
        return PunchyTuningConfig.getMixPackSlotLabel(entryId);
    }

    /**
     * Returns an empty list when the config has no options for the slot; "punchy_default" is never
     * offered as a choice.
     */
    public static List<PackOption> getMixPackOptions(String animationName) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotOptionIds(animationName);
        if (optionIds == null || optionIds.isEmpty()) {
            return List.of();
        }
        List<PackOption> options = new ArrayList<>();
        for (String optionId : optionIds) {
            if ("punchy_default".equals(optionId)) {
                continue;
            }
            options.add(new PackOption(optionId, packOptionLabel(optionId)));
        }
        return options;
    }

    public static String getSelectedMixPackOption(String animationName) {
        return PunchyTuningConfig.getMixPackSelectedOption(animationName);
    }

    /**
     * Returns false and reloads nothing when the config reports no change. On a change the active
     * profile is reloaded, with the client's m_91098_ when available and null otherwise, and then
     * the resolution cache is dropped so later lookups see the new choice.
     */
    public static boolean selectMixPackOption(String animationName, String optionId) {
        PunchyTuningConfig.getMixPackSelectedOption(animationName);
        boolean changed = PunchyTuningConfig.setMixPackSelection(animationName, optionId);
        if (!changed) {
            return false;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.m_91098_() != null) {
            PunchyTuningConfig.reloadActiveProfileFast(client.m_91098_());
        } else {
            PunchyTuningConfig.reloadActiveProfileFast(null);
        }
        rebuildActiveClipsFromSelections();
        PunchyTuningConfig.getMixPackSelectedOption(animationName);
        return true;
    }

    public static List<String> getMixPackEntryTypes(String animationName) {
        return PunchyTuningConfig.getMixPackSlotEntryTypes(animationName);
    }

    public static List<String> getMixPackExpandableEntryTypes(String animationName) {
        return PunchyTuningConfig.getMixPackExpandableEntryTypes(animationName);
    }

    /**
     * Starts from the entry type's option ids and puts the slot's main selection in front when it
     * is missing. Config ids ["pack:a"] with main "pack:b" give [pack:b, pack:a]. A null list from
     * the config yields nothing even with a main selection; "punchy_default" is dropped after the
     * insertion, so a main selection of that value adds nothing.
     */
    public static List<PackOption> getMixPackTypeOptions(String animationName, String entryType) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(animationName, entryType);
        if (optionIds == null) {
            return List.of();
        }
        List<String> normalizedOptionIds = new ArrayList<>(optionIds);
        String selectedMain = getSelectedMixPackOption(animationName);
        if (selectedMain != null && !selectedMain.isBlank() && !normalizedOptionIds.contains(selectedMain)) {
            normalizedOptionIds.add(0, selectedMain);
        }
        if (normalizedOptionIds.isEmpty()) {
            return List.of();
        }
        List<PackOption> out = new ArrayList<>();
        for (String optionId : normalizedOptionIds) {
            if ("punchy_default".equals(optionId)) {
                continue;
            }
            out.add(new PackOption(optionId, packOptionLabel(optionId)));
        }
        return out;
    }

    public static String getSelectedMixPackTypeOption(String animationName, String entryType) {
        return PunchyTuningConfig.getMixPackSelectedEntryTypeOption(animationName, entryType);
    }

    public static boolean hasExplicitMixPackTypeOption(String animationName, String entryType) {
        return PunchyTuningConfig.hasMixPackEntryTypeOverride(animationName, entryType);
    }

    /**
     * Same change-check, reload and cache-drop sequence as selectMixPackOption, applied to one
     * entry type of the slot.
     */
    public static boolean selectMixPackTypeOption(String animationName, String entryType, String optionId) {
        PunchyTuningConfig.getMixPackSelectedEntryTypeOption(animationName, entryType);
        boolean changed = PunchyTuningConfig.setMixPackEntryTypeSelection(animationName, entryType, optionId);
        if (!changed) {
            return false;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.m_91098_() != null) {
            PunchyTuningConfig.reloadActiveProfileFast(client.m_91098_());
        } else {
            PunchyTuningConfig.reloadActiveProfileFast(null);
        }
        rebuildActiveClipsFromSelections();
        PunchyTuningConfig.getMixPackSelectedEntryTypeOption(animationName, entryType);
        return true;
    }

    /**
     * Unlike the select methods, reloads and rebuilds without first checking whether anything
     * changed.
     */
    public static void resetMixPacksToResourcePackOrder() {
        PunchyTuningConfig.resetMixPackSelectionsToResourcepackOrder();
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.m_91098_() != null) {
            PunchyTuningConfig.reloadActiveProfileFast(client.m_91098_());
        } else {
            PunchyTuningConfig.reloadActiveProfileFast(null);
        }
        rebuildActiveClipsFromSelections();
    }

    /**
     * Clearing the cache is what makes a new selection visible to the resolve methods. ALL_CLIPS
     * itself is not rebuilt here, so the public clip fields are reassigned to the same
     * resource-order defaults.
     */
    private static void rebuildActiveClipsFromSelections() {
        CLIP_RESOLUTION_CACHE.clear();
        assignKnownClips();
    }

    private static void assignKnownClips() {
        PUNCH_CLIP = ALL_CLIPS.get("punch");
        INTERACT_CLIP = ALL_CLIPS.get("interact");
        USE_BOW_RIGHT_CLIP = ALL_CLIPS.get("use_bow_right");
        USE_BOW_LEFT_CLIP = ALL_CLIPS.get("use_bow_left");
        ATTACK_CLIP = ALL_CLIPS.get("attack");
        ATTACK_SPEAR_CLIP = ALL_CLIPS.get("attack_spear");
        ATTACK_TRIDENT_CLIP = ALL_CLIPS.get("attack_trident");
        ATTACK_MACE_CLIP = ALL_CLIPS.get("attack_mace");
        USE_SPEAR_POSE_1 = ALL_CLIPS.get("use_spear_pose_1");
        USE_SPEAR_POSE_2 = ALL_CLIPS.get("use_spear_pose_2");
        USE_SPEAR_POSE_3_RIGHT = ALL_CLIPS.get("use_spear_pose_3_right");
        USE_SPEAR_POSE_3_LEFT = ALL_CLIPS.get("use_spear_pose_3_left");
        USE_SHIELD_RIGHT_CLIP = ALL_CLIPS.get("use_shield_right");
        USE_SHIELD_LEFT_CLIP = ALL_CLIPS.get("use_shield_left");
        USE_CROSSBOW_RIGHT_CLIP = ALL_CLIPS.get("use_crossbow_right");
        USE_CROSSBOW_LEFT_CLIP = ALL_CLIPS.get("use_crossbow_left");
        USE_CROSSBOW_SHOT_CLIP = ALL_CLIPS.get("use_crossbow_shot");
        USE_TRIDENT_CLIP = ALL_CLIPS.get("use_trident");
        USE_TRIDENT_THROW_CLIP = ALL_CLIPS.get("use_trident_throw");
        USE_EAT_CLIP = ALL_CLIPS.get("use_eat");
        USE_DRINK_CLIP = ALL_CLIPS.get("use_drink");
        SWIMING_CLIP = ALL_CLIPS.get("swiming");
        SWIMING_ABOVE_CLIP = ALL_CLIPS.get("swiming_above");
        ROWING_CLIP = ALL_CLIPS.get("rowing");
        ROWING_BACK_CLIP = ALL_CLIPS.get("rowing_back");
        FALLING_IN_WATER_CLIP = ALL_CLIPS.get("falling_in_water");
        USE_TRIDENT_THROW_LOYALTY_CLIP = ALL_CLIPS.get("use_trident_throw_loyalty");
        USE_TRIDENT_THROW_RIPTIDE_CLIP = ALL_CLIPS.get("use_trident_throw_riptide");
        MINING_FORWARD_CLIP = ALL_CLIPS.get("mining_foward");
        MINING_SIDEWAYS_CLIP = ALL_CLIPS.get("mining_sideways");
        MINING_DIGGING_CLIP = ALL_CLIPS.get("mining_digging");
        MINING_USE_FORWARD_CLIP = ALL_CLIPS.get("mining_use_foward");
        MINING_USE_DIGGING_CLIP = ALL_CLIPS.get("mining_use_digging");
        PUT_OUT_FIRE_CLIP = ALL_CLIPS.get("put_out_fire");
        HAND_IN_CLIP = ALL_CLIPS.get("hand_in");
        HAND_OUT_CLIP = ALL_CLIPS.get("hand_out");
        WAKE_UP_CLIP = ALL_CLIPS.get("wake_up");
    }

    /**
     * Returns null for null or blank input, otherwise the trimmed lower-case id; variant keys are
     * compared against this form as they stand.
     */
    private static String normalizeOptionId(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return null;
        }
        return optionId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * "Mining_V2" becomes "miningv2" and then "mining"; "use-Item" becomes "useitem". Blank input
     * gives "", which has no alias entry.
     */
    private static String normalizeTypeKey(String type) {
        if (type == null || type.isBlank()) {
            return "";
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        if ("miningv2".equals(normalized) || "mining".equals(normalized)) {
            return "mining";
        }
        return normalized;
    }

    /**
     * Turns an option id into a display label. "pack:file/my_cool-pack.zip" loses "pack:", "file/"
     * and ".zip", becomes "my cool pack" and is returned as "My Cool Pack". Input that is blank
     * after stripping, or leaves no words, gives "Unknown".
     */
    private static String packOptionLabel(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return "Unknown";
        }
        if ("pack:punchy:punchy".equals(optionId)) {
            return "\u00A7bPunchy! \u00A7eDefault";
        }
        if ("punchy_default".equals(optionId)) {
            return "\u00A77Default";
        }
        String cleaned = optionId;
        if (cleaned.startsWith("pack:")) {
            cleaned = cleaned.substring("pack:".length());
        }
        if (cleaned.startsWith("file/")) {
            cleaned = cleaned.substring("file/".length());
        }
        if (cleaned.startsWith("file\\")) {
            cleaned = cleaned.substring("file\\".length());
        }
        if (cleaned.endsWith(".zip")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.endsWith(".jar")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.isBlank()) {
            return "Unknown";
        }
        cleaned = cleaned.replace('_', ' ').replace('-', ' ').replace('/', ' ').replace('\\', ' ');
        String[] parts = cleaned.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            // Drops a stand-alone "file" word left when the prefix was joined by "_" or "-", so
            // "pack:file_x" ends up as "X".
            if ("file".equalsIgnoreCase(part)) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            // Each word is lower-cased and its first letter upper-cased, so "MY" becomes "My".
            String lower = part.toLowerCase(Locale.ROOT);
            out.append(Character.toUpperCase(lower.charAt(0)));
            if (lower.length() > 1) {
                out.append(lower.substring(1));
            }
        }
        return out.isEmpty() ? "Unknown" : out.toString();
    }

    private static AnimationClip resolveClipByOption(String clipName, String preferredOptionId) {
        return resolveClipByOptionWithSource(clipName, preferredOptionId).clip();
    }

    /**
     * Plain lookup of the default clip by trimmed name: no variant selection, no left/right suffix
     * handling and no cache.
     */
    public static AnimationClip resolveCustomClip(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String key = name.trim();
        return ALL_CLIPS.get(key);
    }

    public static AnimationClip resolveHandedClip(String baseName, Minecraft client, InteractionHand hand) {
        return resolveHandedClip(baseName, client, hand, null);
    }

    /**
     * Resolves name, name_right and name_left under the same preferred option. When neither
     * suffixed clip exists, the result is the base clip, which may be null. When no option is
     * given, the one configured for the item held in that hand is used.
     */
    public static AnimationClip resolveHandedClip(String baseName, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (baseName == null || baseName.isBlank()) {
            return null;
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = baseName.trim();
        AnimationClip base = resolveClipByOption(key, preferred);
        AnimationClip right = resolveClipByOption(key + "_right", preferred);
        AnimationClip left = resolveClipByOption(key + "_left", preferred);
        boolean hasSuffixed = right != null || left != null;
        if (!hasSuffixed) {
            return base;
        }
        if (client != null && client.f_91074_ != null && hand != null) {
            // The main hand maps to the right-side clip when the main arm is the right arm.
            boolean useRight = (hand == InteractionHand.MAIN_HAND) == (client.f_91074_.m_5737_() == HumanoidArm.RIGHT);
            if (useRight) {
                if (right != null) {
                    return right;
                }
                // Falls back to the base clip first and only then to the opposite side's clip.
                return base != null ? base : left;
            }
            if (left != null) {
                return left;
            }
            return base != null ? base : right;
        }
        // With no player or hand to decide the side, the order is base, then right, then left.
        return base != null ? base : (right != null ? right : left);
    }

    public static AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand) {
        return resolveNamedClip(name, client, hand, null);
    }

    /**
     * Names already ending in _left or _right are resolved as they stand, so no "x_left_right"
     * lookup is made.
     */
    public static AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = name.trim();
        if (key.endsWith("_left") || key.endsWith("_right")) {
            return resolveClipByOption(key, preferred);
        }
        return resolveHandedClip(key, client, hand, preferred);
    }

    /**
     * Same choices as resolveNamedClip, but returns the ClipResolution with its note. A blank name
     * gives "name_blank" instead of null.
     */
    public static ClipResolution resolveNamedClipWithSource(String name, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (name == null || name.isBlank()) {
            return new ClipResolution(null, null, "name_blank");
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = name.trim();
        if (key.endsWith("_left") || key.endsWith("_right")) {
            return resolveClipByOptionWithSource(key, preferred);
        }
        return resolveHandedClipWithSource(key, client, hand, preferred);
    }

    /**
     * Makes exactly the same side and fallback choices as resolveHandedClip. Each fallback wraps
     * the inner note with a prefix naming the branch taken, such as
     * "suffixed_main_fallback_base:resource_order_default", and "_missing" notes come with a null
     * clip.
     */
    public static ClipResolution resolveHandedClipWithSource(String baseName, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (baseName == null || baseName.isBlank()) {
            return new ClipResolution(null, null, "base_blank");
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = baseName.trim();
        ClipResolution base = resolveClipByOptionWithSource(key, preferred);
        ClipResolution right = resolveClipByOptionWithSource(key + "_right", preferred);
        ClipResolution left = resolveClipByOptionWithSource(key + "_left", preferred);
        boolean hasSuffixed = right.clip() != null || left.clip() != null;
        if (!hasSuffixed) {
            return base;
        }
        if (client != null && client.f_91074_ != null && hand != null) {
            boolean useRight = (hand == InteractionHand.MAIN_HAND) == (client.f_91074_.m_5737_() == HumanoidArm.RIGHT);
            if (useRight) {
                if (right.clip() != null) {
                    return right;
                }
                if (base.clip() != null) {
                    return new ClipResolution(base.clip(), base.optionId(), "suffixed_main_fallback_base:" + base.note());
                }
                if (left.clip() != null) {
                    return new ClipResolution(left.clip(), left.optionId(), "suffixed_main_fallback_left:" + left.note());
                }
                return new ClipResolution(null, null, "suffixed_main_missing");
            }
            if (left.clip() != null) {
                return left;
            }
            if (base.clip() != null) {
                return new ClipResolution(base.clip(), base.optionId(), "suffixed_off_fallback_base:" + base.note());
            }
            if (right.clip() != null) {
                return new ClipResolution(right.clip(), right.optionId(), "suffixed_off_fallback_right:" + right.note());
            }
            return new ClipResolution(null, null, "suffixed_off_missing");
        }
        if (base.clip() != null) {
            return new ClipResolution(base.clip(), base.optionId(), "suffixed_no_context_base:" + base.note());
        }
        if (right.clip() != null) {
            return new ClipResolution(right.clip(), right.optionId(), "suffixed_no_context_right:" + right.note());
        }
        if (left.clip() != null) {
            return new ClipResolution(left.clip(), left.optionId(), "suffixed_no_context_left:" + left.note());
        }
        return new ClipResolution(null, null, "suffixed_no_context_missing");
    }

    public static AnimationClip resolveTypeFallbackClip(String type, Minecraft client, InteractionHand hand) {
        return resolveTypeFallbackClip(type, client, hand, null);
    }

    public static AnimationClip resolveTypeFallbackClip(String type, Minecraft client, InteractionHand hand, String preferredOptionId) {
        return resolveTypeFallbackClipWithSource(type, client, hand, preferredOptionId).clip();
    }

    /**
     * Walks the aliases of the normalised type in order and returns the first that resolves
     * through resolveNamedClipWithSource, so an alias may still resolve to its _left or _right
     * form. For "useItem" the aliases from "use_item" to "mining_use_digging" are tried in turn; a
     * hit on "interact" gives the note "type_fallback:interact:" plus the inner note.
     */
    public static ClipResolution resolveTypeFallbackClipWithSource(String type, Minecraft client, InteractionHand hand, String preferredOptionId) {
        List<String> candidates = TYPE_CLIP_ALIASES.get(normalizeTypeKey(type));
        if (candidates == null || candidates.isEmpty()) {
            return new ClipResolution(null, null, "type_unmapped");
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            ClipResolution resolution = resolveNamedClipWithSource(candidate, client, hand, preferredOptionId);
            if (resolution != null && resolution.clip() != null) {
                return new ClipResolution(resolution.clip(), resolution.optionId(), "type_fallback:" + candidate + ":" + resolution.note());
            }
        }
        return new ClipResolution(null, null, "type_missing");
    }

    /**
     * Reports availability without player context: for each alias, checks the base name and then
     * its _left and _right forms under the given option, without inferring one from a hand. These
     * lookups also fill the resolution cache.
     */
    public static boolean hasTypeFallbackClip(String type, String preferredOptionId) {
        List<String> candidates = TYPE_CLIP_ALIASES.get(normalizeTypeKey(type));
        if (candidates == null || candidates.isEmpty()) {
            return false;
        }
        for (String candidate : candidates) {
            if (hasNamedOrHandedClip(candidate, preferredOptionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cache keys look like "punch|pack:foo" or "punch|__auto__". With a real preferred option,
     * that pack's variant is used when present, and otherwise the default clip is returned under
     * option id "punchy_default". Misses are cached as well, so a name missing from the packs is
     * only looked up again after the cache is cleared.
     */
    private static ClipResolution resolveClipByOptionWithSource(String clipName, String preferredOptionId) {
        if (clipName == null || clipName.isBlank()) {
            return new ClipResolution(null, null, "clip_blank");
        }
        String normalized = normalizeOptionId(preferredOptionId);
        // Results are cached per clip name and preferred option until the selections change.
        String cacheKey = clipName + "|" + (normalized == null ? "__auto__" : normalized);
        ClipResolution cached = CLIP_RESOLUTION_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        ClipResolution resolved;

        LinkedHashMap<String, AnimationClip> variants = ALL_CLIP_VARIANTS.get(clipName);
        if (normalized != null && !normalized.isBlank() && !"punchy_default".equals(normalized)) {
            AnimationClip preferred = variants == null ? null : variants.get(normalized);
            if (preferred != null) {
                resolved = new ClipResolution(preferred, normalized, "preferred_option_variant");
            } else {
                AnimationClip fallback = ALL_CLIPS.get(clipName);
                resolved = new ClipResolution(
                        fallback,
                        fallback == null ? null : "punchy_default",
                        fallback == null ? "preferred_option_missing" : "preferred_option_fallback_default"
                );
            }
        } else {
            AnimationClip clip = ALL_CLIPS.get(clipName);
            // With no option, or with "punchy_default", the default clip chosen at load time is
            // returned.
            resolved = new ClipResolution(clip, clip == null ? null : "punchy_default", clip == null ? "clip_missing" : "resource_order_default");
        }

        CLIP_RESOLUTION_CACHE.put(cacheKey, resolved);
        return resolved;
    }

    /**
     * True when the name resolves either directly or through its _left or _right form.
     */
    private static boolean hasNamedOrHandedClip(String clipName, String preferredOptionId) {
        if (clipName == null || clipName.isBlank()) {
            return false;
        }
        if (resolveClipByOption(clipName, preferredOptionId) != null) {
            return true;
        }
        return resolveClipByOption(clipName + "_left", preferredOptionId) != null
                || resolveClipByOption(clipName + "_right", preferredOptionId) != null;
    }

    /**
     * Returns null without a player or hand, which makes resolution use the automatic default.
     */
    private static String inferPreferredOptionFromHand(Minecraft client, InteractionHand hand) {
        if (client == null || client.f_91074_ == null || hand == null) {
            return null;
        }
        ItemStack stack = client.f_91074_.m_21120_(hand);
        return PunchyTuningConfig.getMixPreferredOptionForEntry(stack, null);
    }

    public static void logMixSelectionTrace(String context, String key, String clipName, String preferredOptionId, ClipResolution resolution) {
    }

    /**
     * Only the exact name or its _left/_right forms match, so isClipNamed(clip, "use_trident") is
     * false for a clip named "use_trident_throw".
     */
    public static boolean isClipNamed(AnimationClip clip, String baseName) {
        if (clip == null || baseName == null || baseName.isBlank()) {
            return false;
        }
        String name = clip.getName();
        String key = baseName.trim();
        return key.equals(name) || (key + "_left").equals(name) || (key + "_right").equals(name);
    }

    /**
     * Turns the arm into a hand according to the player's main arm and asks PunchyConfig; returns
     * false when there is no arm or player.
     */
    public static boolean isHandBlacklisted(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return false;
        }
        InteractionHand hand = PunchyAnimationManager.getHandForArm(mc, arm);
        return PunchyConfig.isHandBlacklisted(mc.f_91074_, hand);
    }

    /**
     * A null hand is checked as MAIN_HAND.
     */
    public static boolean isHandBlacklisted(Minecraft client, InteractionHand hand) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        return PunchyConfig.isHandBlacklisted(client.f_91074_, resolved);
    }

    public static boolean isAnyHandBlacklisted() {
        return isHandBlacklisted(HumanoidArm.RIGHT) || isHandBlacklisted(HumanoidArm.LEFT);
    }

    /**
     * A clip is blocked when the arm playing it is blacklisted. A dual-handed clip in its active
     * window, timed by whichever handler is playing it or at time 0, passes when neither hand is
     * blacklisted and is blocked when the source arm is unknown or is itself blacklisted. Any
     * other clip passes.
     */
    public static boolean shouldBlockClip(AnimationClip clip, HumanoidArm activeArm) {
        if (clip == null) {
            return false;
        }
        if (activeArm != null && isHandBlacklisted(activeArm)) {
            return true;
        }
        if (isDualHandedActive(clip, resolveDualHandedEffectTime(clip))) {
            if (!isAnyHandBlacklisted()) {
                return false;
            }
            HumanoidArm sourceArm = getSourceArm();
            if (sourceArm == null) {
                return true;
            }
            return isHandBlacklisted(sourceArm);
        }
        return false;
    }

    /**
     * Stops the pose clip with a blend-out, after turning looping off, once shouldBlockClip
     * rejects it for its active arm; does nothing when nothing is playing.
     */
    public static void enforceBlacklist(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            return;
        }
        HumanoidArm arm = POSE_HANDLER.getActiveArm();
        if (!shouldBlockClip(clip, arm)) {
            return;
        }
        POSE_HANDLER.setLooping(false);
        POSE_HANDLER.stopImmediateWithBlendOut();
    }

    private static ItemStack getStackForArm(Player player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return ItemStack.f_41583_;
        }
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        return arm == HumanoidArm.RIGHT
                ? (mainRight ? player.m_21205_() : player.m_21206_())
                : (mainRight ? player.m_21206_() : player.m_21205_());
    }

    /**
     * The value is passed to Mth.m_14036_ with the bounds 0.5 and 7.0 before it is stored.
     */
    public static void setAnimationSpeed(float speed) {
        ANIMATION_SPEED = Mth.m_14036_(speed, 0.5f, 7.0f);
    }

    /**
     * Uses POSE_HANDLER's clip and time without checking isPlaying, so a clip that is held but
     * stopped is still evaluated.
     */
    public static boolean isDualHandedActive() {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        float time = POSE_HANDLER.getCurrentTime();
        return isDualHandedActive(clip, time);
    }

    public static boolean hasAnyDualHandedEffect(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        return clip.hasEffectAny(EFFECT_DUAL_HANDED) || clip.hasEffectAny(EFFECT_DUAL_HANDED_IF_HAS_OFF_ITEM);
    }

    public static boolean isDualHandedActive(AnimationClip clip, float time) {
        return isDualHandedActive(Minecraft.m_91087_(), clip, time);
    }

    /**
     * A clip in a dual_handed span counts unless an offhand item and the start/stop markers close
     * the window. A dual_handed_if_has_off_item span counts only when hasDualHandedOffhandContext
     * is true.
     */
    public static boolean isDualHandedActive(Minecraft client, AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (clip.isEffectActive(EFFECT_DUAL_HANDED, time)) {
            return isConditionalOffhandWindowActive(client, clip, time);
        }
        return clip.isEffectActive(EFFECT_DUAL_HANDED_IF_HAS_OFF_ITEM, time) && hasDualHandedOffhandContext(client);
    }

    /**
     * Without an offhand item the dual-handed span always applies. With one, the latest start and
     * stop markers up to the time decide, NaN meaning absent: no markers gives true, a stop alone
     * gives false, otherwise the window is open only if the start is later. With start 0.2 and
     * stop 0.5, time 0.4 is open and time 0.6 is closed; equal times count as closed.
     */
    private static boolean isConditionalOffhandWindowActive(Minecraft client, AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (!hasOffhandItem(client)) {
            return true;
        }
        float lastStart = resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime(EFFECT_STOP_WITH_OFFHAND, time);
        boolean hasStart = !Float.isNaN(lastStart);
        boolean hasStop = !Float.isNaN(lastStop);
        if (!hasStart && !hasStop) {
            return true;
        }
        if (!hasStart) {
            return !hasStop;
        }
        return !hasStop || lastStart > lastStop;
    }

    /**
     * Returns NaN only when neither start name has occurred by the given time.
     */
    private static float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime(EFFECT_START_WITH_OFFHAND, time);
        float alias = clip.getLastEffectTime(EFFECT_START_WITH_OFFHAND_ALIAS, time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    /**
     * Counts only while the swim clip plays without an active arm, that is, when it drives both
     * arms.
     */
    public static boolean isSwimDualHandedActive() {
        if (!SWIM_HANDLER.isPlaying()) {
            return false;
        }
        if (SWIM_HANDLER.getActiveArm() != null) {
            return false;
        }
        AnimationClip clip = SWIM_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        return isDualHandedActive(clip, SWIM_HANDLER.getCurrentTime());
    }

    public static boolean isOffhandHiddenIfEmptyActive() {
        return POSE_HANDLER.isOffhandHiddenIfEmptyActive() || SWIM_HANDLER.isOffhandHiddenIfEmptyActive();
    }

    public static boolean isOffhandHiddenIfEmptyActive(float partialTicks) {
        return POSE_HANDLER.isOffhandHiddenIfEmptyActive(partialTicks) || SWIM_HANDLER.isOffhandHiddenIfEmptyActive(partialTicks);
    }

    /**
     * True only for a blacklisted hand that is the non-source partner of a dual-handed pose clip
     * in its active window, so that hand is kept in play although it is blacklisted. Returns false
     * whenever the source arm is unknown.
     */
    public static boolean shouldKeepBlacklistedOppositeHandForDualHanded(Minecraft client, InteractionHand hand) {
        if (client == null || client.f_91074_ == null || hand == null) {
            return false;
        }
        if (!PunchyConfig.isHandBlacklisted(client.f_91074_, hand)) {
            return false;
        }
        if (!POSE_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (!isDualHandedActive(clip, POSE_HANDLER.getCurrentTime())) {
            return false;
        }
        HumanoidArm sourceArm = getSourceArm();
        if (sourceArm == null) {
            return false;
        }
        return getHandForArm(client, sourceArm) != hand;
    }

    /**
     * Decides each frame whether the vanilla use-mesh animation of the acting hand is held back.
     * Using an item with a blacklisted hand clears everything and calls force(false). Otherwise
     * the hand being used, or the source arm's hand, is chosen, and the opposite hand's state is
     * cleared so it does not stay from an earlier action.
     */
    public static void updateUseMeshSuppression(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            UseAnimationSuppressor.clear();
            return;
        }
        if (client.f_91074_.m_6117_()
                && PunchyConfig.isHandBlacklisted(client.f_91074_, client.f_91074_.m_7655_())) {
            UseAnimationSuppressor.clear();
            UseAnimationSuppressor.force(false);
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            UseAnimationSuppressor.clear();
            return;
        }
        InteractionHand activeHand = resolveMeshSuppressorHand(client);
        if (activeHand == null) {
            UseAnimationSuppressor.clear();
            return;
        }
        InteractionHand oppositeHand = activeHand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        UseAnimationSuppressor.clear(oppositeHand);
        // Shield and trident-use clips hold the mesh animation back for their whole length.
        if (isClipNamed(clip, "use_shield") || isClipNamed(clip, "use_trident")) {
            UseAnimationSuppressor.suppress(activeHand);
            return;
        }
        float time = POSE_HANDLER.getCurrentTime();
        // Clips that have none of the four trigger effects anywhere leave the mesh animation
        // alone.
        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
                || clip.hasEffectAny("loadstart")
                || clip.hasEffectAny("load_start")
                || clip.hasEffectAny("suppress_mesh_animation");
        if (!hasTrigger) {
            UseAnimationSuppressor.clear();
            return;
        }
        // Both times come from getLastEffectTime: negative infinity when not yet reached, positive
        // infinity when clip-wide. With start 0.3 and suppress 0.1, time 0.2 suppresses (0.1 is
        // later than negative infinity) and time 0.4 releases (0.1 < 0.3). When both are
        // clip-wide, infinity > infinity is false and the hand is released.
        float lastSuppress = getLastEffectTime(clip, "suppress_mesh_animation", time);
        float lastStart = Math.max(getLastEffectTime(clip, "start_mesh_animation", time),
                Math.max(getLastEffectTime(clip, "loadstart", time), getLastEffectTime(clip, "load_start", time)));
        if (lastSuppress > lastStart) {
            UseAnimationSuppressor.suppress(activeHand);
            return;
        }
        // A start marker at a negative time counts as not started.
        boolean started = lastStart >= 0.0f;
        if (!started) {
            UseAnimationSuppressor.suppress(activeHand);
            return;
        }
        // Remaining starts from m_21212_ while the player is using an item and is replaced by the
        // used stack's m_41779_ when that stack is not m_41619_; otherwise it is 0. It is passed
        // with the world's m_46467_ value.
        int remaining = client.f_91074_.m_6117_() ? client.f_91074_.m_21212_() : 0;
        if (client.f_91074_.m_6117_()) {
            ItemStack useStack = client.f_91074_.m_21211_();
            if (!useStack.m_41619_()) {
                remaining = useStack.m_41779_();
            }
        }
        UseAnimationSuppressor.release(activeHand, client.f_91073_.m_46467_(), remaining);
    }

    /**
     * A hand in active use takes priority over the source arm; null when neither is known.
     */
    private static InteractionHand resolveMeshSuppressorHand(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return null;
        }
        if (client.f_91074_.m_6117_()) {
            return client.f_91074_.m_7655_();
        }
        if (activeSourceArm == null) {
            return null;
        }
        return getHandForArm(client, activeSourceArm);
    }

    /**
     * Returns positive infinity for a clip-wide effect, negative infinity when the effect has not
     * occurred, and otherwise the key of the last matching timeline entry, in iteration order, up
     * to the given time.
     */
    private static float getLastEffectTime(AnimationClip clip, String effect, float time) {
        if (clip == null || effect == null || effect.isEmpty()) {
            return Float.NEGATIVE_INFINITY;
        }
        // A clip-wide effect counts as the most recent occurrence.
        if (clip.hasEffect(effect)) {
            return Float.POSITIVE_INFINITY;
        }
        float lastTime = Float.NEGATIVE_INFINITY;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            if (!entry.getValue().contains(effect)) {
                continue;
            }
            lastTime = entry.getKey();
        }
        return lastTime;
    }

    /**
     * Builds fresh per-arm states on every call: clip-wide effects first, then each timeline entry
     * reached so far in order, so later entries overwrite earlier ones. Both maps are cleared when
     * no pose clip is playing, so stale overrides never outlive the clip.
     */
    public static void updateItemOverrides(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            clearItemOverrides();
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            clearItemOverrides();
            return;
        }
        float time = POSE_HANDLER.getCurrentTime();
        ItemOverrideState left = new ItemOverrideState();
        ItemOverrideState right = new ItemOverrideState();
        applyItemEffectsOrdered(clip.getEffects(), left, right);
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            applyItemEffectsOrdered(entry.getValue(), left, right);
        }
        ITEM_OVERRIDES.put(HumanoidArm.RIGHT, right);
        ITEM_OVERRIDES.put(HumanoidArm.LEFT, left);
    }

    /**
     * Plays the sound effects in the span crossed since the last call. On a new clip, earlier
     * sounds are stopped and the effects at time 0 are played before the span. When playback
     * stops, sounds are cut only if the clip did not finish naturally; otherwise they are just
     * forgotten and play out.
     */
    public static void updateSoundEffects(Minecraft client) {
        if (!SOUND_ENABLED) {
            resetSoundEffects(client);
            return;
        }
        if (client == null) {
            resetSoundEffects(null);
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            resetSoundEffects(client, !POSE_HANDLER.didCurrentClipFinishNaturally());
            return;
        }
        float currentTime = POSE_HANDLER.getCurrentTime();
        if (clip != lastSoundClip) {
            stopActiveAnimationSounds(client);
            lastSoundClip = clip;
            lastSoundTime = 0.0f;
            playSoundsAtTime(clip, 0.0f, client);
        }
        // A time jump backwards means the clip looped, so replay from its start.
        if (currentTime < lastSoundTime) {
            playSoundsBetween(clip, 0.0f, currentTime, client);
        } else {
            playSoundsBetween(clip, lastSoundTime, currentTime, client);
        }
        lastSoundTime = currentTime;
    }

    /**
     * Picks the stack to draw in an arm, with earlier rules winning: the arm currently using an
     * item keeps its stack; a forced consume stack; offhand suppression unless the arm is
     * force-shown; the trident-throw cache and equip-transition stacks for the off arm; the thrown
     * trident hidden in the source arm; then item overrides, equip overrides and dual-handed
     * hiding, before the base stack.
     */
    public static ItemStack resolveRenderStack(Player player, HumanoidArm arm, ItemStack baseStack) {
        if (player == null || arm == null) {
            return baseStack;
        }
        ItemOverrideState override = ITEM_OVERRIDES.get(arm);
        boolean forceShow = override != null && override.forceShow;
        if (player.m_6117_()) {
            InteractionHand usedHand = player.m_7655_();
            HumanoidArm usedArm = usedHand == InteractionHand.MAIN_HAND ? player.m_5737_() : opposite(player.m_5737_());
            if (usedArm == arm) {
                return baseStack;
            }
        }
        ItemStack forcedConsumeStack = ConsumeStateMachine.getForcedRenderStack(arm);
        if (forcedConsumeStack != null && !forcedConsumeStack.m_41619_()) {
            return forcedConsumeStack;
        }
        if (!forceShow && PunchyClient.shouldSuppressOffhandRender(player)) {
            HumanoidArm offArm = player.m_5737_() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            if (arm == offArm) {
                return ItemStack.f_41583_;
            }
        }
        HumanoidArm offArm = player.m_5737_() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        if (arm == offArm && HandEquipStateMachine.shouldHideOffhandTridentThrowCacheRender()) {
            return ItemStack.f_41583_;
        }
        ItemStack visualOffhand;
        if (arm == offArm
                && HandEquipStateMachine.isOffhandEquipTransitionActive()
                && (visualOffhand = HandEquipStateMachine.getVisualOffhandStack((LocalPlayer) player)) != null
                && !visualOffhand.m_41619_()) {
            return visualOffhand;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if ((isClipNamed(clip, "use_trident_throw")
                || isClipNamed(clip, "use_trident_throw_loyalty")
                || isClipNamed(clip, "use_trident_throw_riptide"))
                && activeSourceArm != null
                && arm == activeSourceArm) {
            return ItemStack.f_41583_;
        }
        if (override != null && override.hidden) {
            return ItemStack.f_41583_;
        }
        // An override with an empty stack but forceShow set falls through here, which lets a bare
        // "show" effect show the base item while still bypassing suppression.
        if (override != null && !override.stack.m_41619_()) {
            return override.stack;
        }
        EquipOverrideState equipOverride = EQUIP_OVERRIDES.get(arm);
        if (equipOverride != null && equipOverride.active) {
            // An active equip override is returned even when its stack is empty, which hides the
            // base item for that arm.
            return equipOverride.stack;
        }
        if (shouldHideBaseItem(player, arm)) {
            return ItemStack.f_41583_;
        }
        return baseStack;
    }

    /**
     * During a dual-handed window with a known source arm, hides the base item of the other arm;
     * force-shown arms and use_shield clips are exempt.
     */
    private static boolean shouldHideBaseItem(Player player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return false;
        }
        ItemOverrideState override = ITEM_OVERRIDES.get(arm);
        if (override != null && override.forceShow) {
            return false;
        }
        if (!isDualHandedActive()) {
            return false;
        }
        if (activeSourceArm == null) {
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (isClipNamed(clip, "use_shield")) {
            return false;
        }
        return arm != activeSourceArm;
    }

    /**
     * Maps the hand to an arm through getUseArm, which gives RIGHT when there is no client or
     * player.
     */
    public static void setSourceHand(Minecraft client, InteractionHand hand) {
        activeSourceArm = getUseArm(client, hand);
    }

    public static void clearSourceHand() {
        activeSourceArm = null;
    }

    public static HumanoidArm getSourceArm() {
        return activeSourceArm;
    }

    /**
     * Clears the source arm once the pose clip stops or leaves its dual-handed window; otherwise
     * leaves it unchanged.
     */
    public static void syncSourceHandToActiveClip() {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (!POSE_HANDLER.isPlaying() || !isDualHandedActive(clip, POSE_HANDLER.getCurrentTime())) {
            activeSourceArm = null;
        }
    }

    private static boolean hasOffhandItem(Minecraft client) {
        return client != null
                && client.f_91074_ != null
                && client.f_91074_.m_21206_() != null
                && !client.f_91074_.m_21206_().m_41619_();
    }

    /**
     * Besides a real offhand item, states in which the offhand is suppressed, lowered or in an
     * equip transition also count, so dual-handed spans keep applying while the offhand item is
     * hidden.
     */
    private static boolean hasDualHandedOffhandContext(Minecraft client) {
        if (hasOffhandItem(client)) {
            return true;
        }
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        LocalPlayer localPlayer = client.f_91074_;
        return PunchyClient.shouldSuppressOffhandRender(localPlayer)
                || PunchyClient.shouldLowerOffhand(localPlayer)
                || HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
                || HandEquipStateMachine.isOffhandEquipTransitionActive();
    }

    /**
     * Uses the playing time of whichever handler holds this exact clip instance, and 0 when
     * neither is playing it.
     */
    private static float resolveDualHandedEffectTime(AnimationClip clip) {
        if (clip == null) {
            return 0.0f;
        }
        if (POSE_HANDLER.getCurrentClip() == clip && POSE_HANDLER.isPlaying()) {
            return POSE_HANDLER.getCurrentTime();
        }
        if (SWIM_HANDLER.getCurrentClip() == clip && SWIM_HANDLER.isPlaying()) {
            return SWIM_HANDLER.getCurrentTime();
        }
        return 0.0f;
    }

    public static void setSuppressOffhandForAttack(AnimationClip clip, boolean enable) {
        if (!enable || clip == null) {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
            return;
        }
        suppressOffhandForAttack = true;
        suppressOffhandClip = clip;
    }

    /**
     * The flag is tied to one clip instance: it clears itself and returns false once the pose
     * handler stops or holds a different clip.
     */
    public static boolean shouldSuppressOffhandForAttack() {
        if (!suppressOffhandForAttack) {
            return false;
        }
        if (!POSE_HANDLER.isPlaying()) {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || clip != suppressOffhandClip) {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
            return false;
        }
        return true;
    }

    public static boolean isItemForceShown(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        ItemOverrideState state = ITEM_OVERRIDES.get(arm);
        return state != null && state.forceShow;
    }

    private static void clearItemOverrides() {
        ITEM_OVERRIDES.clear();
    }

    private static void playSoundsBetween(AnimationClip clip, float start, float end, Minecraft client) {
        if (clip == null || client == null) {
            return;
        }
        for (var entry : clip.getSoundEffectsBetween(start, end).entrySet()) {
            for (String name : entry.getValue()) {
                playAnimationSound(name, client);
            }
        }
    }

    private static void playSoundsAtTime(AnimationClip clip, float time, Minecraft client) {
        if (clip == null || client == null) {
            return;
        }
        for (String name : clip.getSoundEffectsAt(time)) {
            playAnimationSound(name, client);
        }
    }

    /**
     * Tries three locations in order and plays the first whose .ogg file resource exists: the name
     * as a full id (so "punchy:swing" checks punchy:sounds/swing.ogg), then punchy's
     * "animationssounds" folder, then a third fixed namespace. Exceptions from building or looking
     * up an id are swallowed, so the next location is still tried; no match plays nothing.
     */
    private static void playAnimationSound(String name, Minecraft client) {
        if (name == null || name.isBlank() || client == null) {
            return;
        }
        String clean = name.trim();
        if (clean.isEmpty()) {
            return;
        }
        // Try the name as a full sound id first, then the punchy legacy folder, then the hamster pets namespace.
        ResourceLocation explicitId = ResourceLocation.m_135820_(clean);
        if (explicitId != null) {
            ResourceLocation fileId = new ResourceLocation(
                    explicitId.m_135827_(),
                    "sounds/" + explicitId.m_135815_() + ".ogg"
            );
            try {
                if (client.m_91098_().m_213713_(fileId).isPresent()) {
                    SoundEvent event = SoundEvent.m_262824_(explicitId);
                    playTrackedSound(event, client);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        try {
            ResourceLocation punchyLegacy = new ResourceLocation("punchy", "animationssounds/" + clean);
            ResourceLocation punchyLegacyFile = new ResourceLocation("punchy", "sounds/animationssounds/" + clean + ".ogg");
            if (client.m_91098_().m_213713_(punchyLegacyFile).isPresent()) {
                SoundEvent event = SoundEvent.m_262824_(punchyLegacy);
                playTrackedSound(event, client);
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            ResourceLocation ahpId = new ResourceLocation("adorablehamsterpets", clean);
            ResourceLocation ahpFile = new ResourceLocation("adorablehamsterpets", "sounds/" + clean + ".ogg");
            if (client.m_91098_().m_213713_(ahpFile).isPresent()) {
                SoundEvent event = SoundEvent.m_262824_(ahpId);
                playTrackedSound(event, client);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Every started sound is recorded so stopActiveAnimationSounds can stop it; entries are
     * removed only when the list is stopped or reset, not when a sound ends.
     */
    private static void playTrackedSound(SoundEvent event, Minecraft client) {
        SimpleSoundInstance sound = SimpleSoundInstance.m_119752_(event, 1.0f);
        ACTIVE_ANIMATION_SOUNDS.add(sound);
        client.m_91106_().m_120367_(sound);
    }

    private static void resetSoundEffects(Minecraft client) {
        resetSoundEffects(client, true);
    }

    /**
     * With stopSounds false the tracked sounds are forgotten but keep playing; in both cases the
     * next update treats the current clip as new.
     */
    private static void resetSoundEffects(Minecraft client, boolean stopSounds) {
        if (stopSounds) {
            stopActiveAnimationSounds(client);
        } else {
            ACTIVE_ANIMATION_SOUNDS.clear();
        }
        lastSoundClip = null;
        lastSoundTime = 0.0f;
    }

    private static void stopActiveAnimationSounds(Minecraft client) {
        if (client != null) {
            for (SimpleSoundInstance sound : ACTIVE_ANIMATION_SOUNDS) {
                client.m_91106_().m_120399_(sound);
            }
        }
        ACTIVE_ANIMATION_SOUNDS.clear();
    }

    /**
     * A null stack is stored as ItemStack.f_41583_, so an active override always has a non-null
     * stack.
     */
    public static void setEquipOverride(HumanoidArm arm, ItemStack stack) {
        if (arm == null) {
            return;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.computeIfAbsent(arm, key -> new EquipOverrideState());
        state.active = true;
        state.stack = stack == null ? ItemStack.f_41583_ : stack;
    }

    public static void clearEquipOverride(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        if (state == null) {
            return;
        }
        state.active = false;
        state.stack = ItemStack.f_41583_;
    }

    public static void clearAllEquipOverrides() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            clearEquipOverride(arm);
        }
    }

    public static boolean isEquipOverrideActive(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        return state != null && state.active;
    }

    /**
     * Unlike isEquipOverrideActive, an active override whose stack is m_41619_ does not count
     * here.
     */
    public static boolean hasRenderableEquipOverride(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        return state != null && state.active && state.stack != null && !state.stack.m_41619_();
    }

    public static ItemStack getEquipOverrideStack(HumanoidArm arm) {
        if (arm == null) {
            return ItemStack.f_41583_;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        return state != null && state.active ? (state.stack == null ? ItemStack.f_41583_ : state.stack) : ItemStack.f_41583_;
    }

    /**
     * Applies switch effects in a first pass and hide, show and hide_item effects in a second, so
     * within one set the second kind wins whatever the set's order. For
     * {"left_switch_item_minecraft:stick", "hide_left_switch_item_x"} the left arm first gets a
     * stick and then ends up hidden. The "hide_" and "show_" names do not start with the plain
     * switch prefixes, so no effect is applied in both passes.
     */
    private static void applyItemEffectsOrdered(Iterable<String> effects, ItemOverrideState left, ItemOverrideState right) {
        if (effects == null) {
            return;
        }
        // Switch effects are applied first so hide/show effects in the same set take precedence.
        for (String effect : effects) {
            if (effect == null || effect.isBlank()) {
                continue;
            }
            String normalized = effect.toLowerCase(Locale.ROOT).trim();
            if (normalized.startsWith(LEFT_SWITCH_PREFIX) || normalized.startsWith(RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
        }
        for (String effect : effects) {
            if (effect == null || effect.isBlank()) {
                continue;
            }
            String normalized = effect.toLowerCase(Locale.ROOT).trim();
            if (normalized.startsWith(HIDE_LEFT_SWITCH_PREFIX) || normalized.startsWith(HIDE_RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
            if (normalized.equals(SHOW_LEFT_SWITCH)
                    || normalized.equals(SHOW_RIGHT_SWITCH)
                    || normalized.startsWith(SHOW_LEFT_SWITCH_PREFIX)
                    || normalized.startsWith(SHOW_RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
            if (!HIDE_ITEM_EFFECT.equals(normalized)) {
                continue;
            }
            applyHideItemEffect(left, right);
        }
    }

    /**
     * Each effect sets all three fields of one arm. Switch and show effects clear hidden and set
     * forceShow; hide effects set the stack to f_41583_, set hidden and clear forceShow. The check
     * order matters only for text shared between the exact show name and its prefix.
     */
    private static void applyItemEffect(String effect, ItemOverrideState left, ItemOverrideState right) {
        if (effect == null || effect.isBlank()) {
            return;
        }
        String normalized = effect.toLowerCase(Locale.ROOT).trim();
        if (normalized.startsWith(LEFT_SWITCH_PREFIX)) {
            left.stack = resolveItemStack(normalized.substring(LEFT_SWITCH_PREFIX.length()));
            left.hidden = false;
            left.forceShow = true;
            return;
        }
        if (normalized.startsWith(RIGHT_SWITCH_PREFIX)) {
            right.stack = resolveItemStack(normalized.substring(RIGHT_SWITCH_PREFIX.length()));
            right.hidden = false;
            right.forceShow = true;
            return;
        }
        if (normalized.startsWith(HIDE_LEFT_SWITCH_PREFIX)) {
            left.stack = ItemStack.f_41583_;
            left.hidden = true;
            left.forceShow = false;
            return;
        }
        if (normalized.startsWith(HIDE_RIGHT_SWITCH_PREFIX)) {
            right.stack = ItemStack.f_41583_;
            right.hidden = true;
            right.forceShow = false;
            return;
        }
        if (normalized.equals(SHOW_LEFT_SWITCH)) {
            left.stack = ItemStack.f_41583_;
            left.hidden = false;
            left.forceShow = true;
            return;
        }
        if (normalized.equals(SHOW_RIGHT_SWITCH)) {
            right.stack = ItemStack.f_41583_;
            right.hidden = false;
            right.forceShow = true;
            return;
        }
        // A blank or "*" suffix leaves the stack as f_41583_, so the arm is force-shown with its
        // normal item rather than a swapped one.
        if (normalized.startsWith(SHOW_LEFT_SWITCH_PREFIX)) {
            String suffix = normalized.substring(SHOW_LEFT_SWITCH_PREFIX.length()).trim();
            left.stack = suffix.isBlank() || "*".equals(suffix) ? ItemStack.f_41583_ : resolveItemStack(suffix);
            left.hidden = false;
            left.forceShow = true;
            return;
        }
        if (normalized.startsWith(SHOW_RIGHT_SWITCH_PREFIX)) {
            String suffix = normalized.substring(SHOW_RIGHT_SWITCH_PREFIX.length()).trim();
            right.stack = suffix.isBlank() || "*".equals(suffix) ? ItemStack.f_41583_ : resolveItemStack(suffix);
            right.hidden = false;
            right.forceShow = true;
        }
    }

    /**
     * Hides the item of the arm opposite the source arm and leaves that arm's forceShow as it was;
     * does nothing while the source arm is unknown.
     */
    private static void applyHideItemEffect(ItemOverrideState left, ItemOverrideState right) {
        if (activeSourceArm == null) {
            return;
        }
        if (activeSourceArm == HumanoidArm.RIGHT) {
            left.stack = ItemStack.f_41583_;
            left.hidden = true;
        } else {
            right.stack = ItemStack.f_41583_;
            right.hidden = true;
        }
    }

    /**
     * Unparseable ids give f_41583_, and so does an id the registry answers with Items.f_41852_,
     * so an unknown item name shows nothing instead of that item.
     */
    private static ItemStack resolveItemStack(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return ItemStack.f_41583_;
        }
        ResourceLocation id = ResourceLocation.m_135820_(itemId.trim());
        if (id == null) {
            return ItemStack.f_41583_;
        }
        Item item = BuiltInRegistries.f_257033_.m_6612_(id).orElse(Items.f_41852_);
        return item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /**
     * All of these are matched against lower-cased, trimmed effect names.
     */
    private static final String LEFT_SWITCH_PREFIX = "left_switch_item_";
    private static final String RIGHT_SWITCH_PREFIX = "right_switch_item_";
    private static final String HIDE_LEFT_SWITCH_PREFIX = "hide_left_switch_item_";
    private static final String HIDE_RIGHT_SWITCH_PREFIX = "hide_right_switch_item_";
    private static final String SHOW_LEFT_SWITCH = "show_left_switch_item";
    private static final String SHOW_RIGHT_SWITCH = "show_right_switch_item";
    private static final String SHOW_LEFT_SWITCH_PREFIX = "show_left_switch_item_";
    private static final String SHOW_RIGHT_SWITCH_PREFIX = "show_right_switch_item_";
    private static final String HIDE_ITEM_EFFECT = "hide_item";
    /**
     * The suffix is a whole percent from 1 to 100, read by parseReduceMovementMultiplier.
     */
    private static final String REDUCE_MOVEMENT_FORCE_PREFIX = "reduce_movement_force_";

    /**
     * Named use and throw clips, hand_in/hand_out, dry_out and the exact SWIMING_CLIP instance get
     * 1 / ANIMATION_SPEED, and interact gets 5.4 / ANIMATION_SPEED, so raising the speed shortens
     * them. Eat, drink, falling_in_water and every other clip get 1.0. The 0.01 floor keeps the
     * division finite.
     */
    public static float clipSpeedMultiplier(AnimationClip clip) {
        if (clip == null) {
            return 1.0f;
        }
        if (isClipNamed(clip, "use_bow")
                || isClipNamed(clip, "use_shield")
                || isClipNamed(clip, "use_crossbow")
                || isClipNamed(clip, "use_crossbow_shot")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "use_trident") || isClipNamed(clip, "use_trident_throw")
                || isClipNamed(clip, "use_trident_throw_loyalty")
                || isClipNamed(clip, "use_trident_throw_riptide")
                || isClipNamed(clip, "attack_mace")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "use_eat") || isClipNamed(clip, "use_drink")) {
            return 1.0f;
        }
        if (clip == SWIMING_CLIP) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "falling_in_water")) {
            return 1.0f;
        }
        if (isClipNamed(clip, "dry_out")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "hand_in") || isClipNamed(clip, "hand_out")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "interact")) {
            return 5.4f / Math.max(0.01f, ANIMATION_SPEED);
        }
        return 1.0f;
    }

    public static HumanoidArm getMiningArm() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? HumanoidArm.RIGHT : mc.f_91074_.m_5737_();
    }

    /**
     * OFF_HAND gives the arm opposite the main arm; a right-handed player's OFF_HAND gives LEFT.
     * Without a player the result is RIGHT.
     */
    public static HumanoidArm getUseArm(Minecraft mc, InteractionHand hand) {
        if (mc == null || mc.f_91074_ == null) {
            return HumanoidArm.RIGHT;
        }
        return hand == InteractionHand.OFF_HAND ? opposite(mc.f_91074_.m_5737_()) : mc.f_91074_.m_5737_();
    }

    /**
     * Inverse of getUseArm: the main arm maps to MAIN_HAND and the other arm to OFF_HAND; missing
     * input gives MAIN_HAND.
     */
    public static InteractionHand getHandForArm(Minecraft mc, HumanoidArm arm) {
        if (mc == null || mc.f_91074_ == null || arm == null) {
            return InteractionHand.MAIN_HAND;
        }
        boolean mainRight = mc.f_91074_.m_5737_() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private static HumanoidArm opposite(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }

    /**
     * The strongest reduction wins: the smallest multiplier of the pose, secondary and swim clips,
     * kept within 0 to 1. A pose clip at 30% (0.7) with a swim clip at 50% (0.5) gives 0.5. The
     * secondary clip counts while isSecondaryCompatIdle is true.
     */
    public static float resolveMovementForceMultiplier() {
        float pose = resolveMovementForceMultiplierForClip(
                POSE_HANDLER.getCurrentClip(),
                POSE_HANDLER.isPlaying(),
                POSE_HANDLER.getCurrentTime());
        float secondary = resolveMovementForceMultiplierForClip(
                POSE_HANDLER.getSecondaryClip(),
                POSE_HANDLER.isSecondaryCompatIdle(),
                POSE_HANDLER.getSecondaryTime());
        float swim = resolveMovementForceMultiplierForClip(
                SWIM_HANDLER.getCurrentClip(),
                SWIM_HANDLER.isPlaying(),
                SWIM_HANDLER.getCurrentTime());
        return Math.max(0.0f, Math.min(1.0f, Math.min(pose, Math.min(secondary, swim))));
    }

    /**
     * Takes the last reduce effect at or before the time, inclusive, and uses it only while that
     * effect is still active. Otherwise the first clip-wide reduce effect in iteration order
     * applies; with neither, movement is not reduced (1.0).
     */
    private static float resolveMovementForceMultiplierForClip(AnimationClip clip, boolean active, float time) {
        if (clip == null || !active) {
            return 1.0f;
        }
        String latest = null;
        Float latestTime = null;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().headMap(time, true).entrySet()) {
            if (entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            for (String effect : entry.getValue()) {
                String normalized = normalizeEffect(effect);
                if (normalized == null || !normalized.startsWith(REDUCE_MOVEMENT_FORCE_PREFIX)) {
                    continue;
                }
                latest = normalized;
                latestTime = entry.getKey();
            }
        }
        if (latest != null && latestTime != null && clip.isEffectActive(latest, time)) {
            return parseReduceMovementMultiplier(latest);
        }
        for (String effect : clip.getEffects()) {
            String normalized = normalizeEffect(effect);
            if (normalized != null && normalized.startsWith(REDUCE_MOVEMENT_FORCE_PREFIX)) {
                return parseReduceMovementMultiplier(normalized);
            }
        }
        return 1.0f;
    }

    private static String normalizeEffect(String effect) {
        if (effect == null || effect.isBlank()) {
            return null;
        }
        return effect.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * "reduce_movement_force_30" gives 0.7 and "_100" gives 0.0. A missing, non-numeric or
     * out-of-range value such as "_0" or "_150" gives 1.0, meaning no reduction.
     */
    private static float parseReduceMovementMultiplier(String normalizedEffect) {
        if (normalizedEffect == null || !normalizedEffect.startsWith(REDUCE_MOVEMENT_FORCE_PREFIX)) {
            return 1.0f;
        }
        String value = normalizedEffect.substring(REDUCE_MOVEMENT_FORCE_PREFIX.length()).trim();
        if (value.isEmpty()) {
            return 1.0f;
        }
        int percent;
        try {
            percent = Integer.parseInt(value);
            if (percent < 1 || percent > 100) {
                return 1.0f;
            }
        } catch (NumberFormatException ignored) {
            return 1.0f;
        }
        return 1.0f - (percent / 100.0f);
    }

    /**
     * stack replaces the arm's item when it is not m_41619_; hidden draws nothing; forceShow lets
     * the arm skip offhand suppression and dual-handed hiding.
     */
    private static final class ItemOverrideState {
        private ItemStack stack = ItemStack.f_41583_;
        private boolean hidden;
        private boolean forceShow;
    }

    /**
     * While active, resolveRenderStack returns stack for the arm, including an empty one.
     */
    private static final class EquipOverrideState {
        private ItemStack stack = ItemStack.f_41583_;
        private boolean active;
    }
}
