/*
 * Turns the tuning JSON shipped in resource packs into the live state of the tuning classes, and
 * turns that live state back into JSON. readPacks parses every copy and stamps its entries with
 * their option. indexPacks then records which options supply each kind or item slot and each entry
 * type, and compose builds one defaults document from that index and the mix selections read from
 * PunchyConfig. applyAll resets every tuning class, applies the defaults, snapshots the result as
 * defaultState and then layers the profile and session files. Saving runs the other way, diffing
 * capture() against defaultState, so the index must exist before compose and defaultState before
 * any delta.
 */
package punchy.config;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.awt.Desktop;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.tuning.TuningProfileManager;

/**
 * Pack tuning. Every resource pack may carry {@code minecraft:punchy/compat/default_tuning.json}; all copies are read,
 * each pack being one mix option ({@link PunchyAnimationLoader#optionIdFromPackId}). The packs are composed into the
 * defaults by the mix selections kept in {@link PunchyConfig} and fed to ToolTuning, ArmToolTuning, ArmMeshTuning and
 * the proxy tunings. Over the defaults come the active tuning profile and then the saved session
 * ({@code config/punchy/punchy_tuning.json}); both hold only what differs from the defaults, in the same layout.
 *
 * <pre>
 * {
 *   "global": {"right": Profile, "left": Profile},
 *   "kinds": {"sword": {                                   ToolKind in lower case; mix slot "kind:sword"
 *       "right": Profile, "left": Profile,                 detached from the global profile unless "detached": false
 *       "custom_animations": [Entry], "item_animations": [Entry],
 *       "particle_emitters": ["name"], "better_combat": [BetterCombatEntry],
 *       "disable_dry_out": true, "disable_swimming": true, "disable_walk_on_water": true}},
 *   "items": [{"id": "minecraft:diamond_sword",            mix slot "specific:minecraft:diamond_sword"
 *       "custom_model_data": 1, "renamed": "name",         optional variant keys
 *       "kind": "sword", "model": "name", "hide_above_interface": true, "bone_physics": {...},
 *       "enchantment_particles": [{"enchantments": ["minecraft:sharpness" | {"id", "min_level", "max_level"}],
 *                                  "match": "any" | "all", "priority": 0, "particle_emitters": ["name"]}],
 *       and the keys of a kind}],
 *   "custom_animations": [Entry], "better_combat": [BetterCombatEntry],      fallbacks for every item
 *   "arm": {"global": {"right", "left"}, "kinds": {"empty_hand": {"right", "left"}},
 *           "items": [{"id", "kind", "right", "left"}]},
 *   "arm_mesh": {"right", "left"},
 *   "proxies": {"chest": {"boat", "raft", "minecart"}, "fluid": {"water", "lava", "milk"},
 *               "paddle": {"boat": {"right", "left"}, "raft": {...}}, "fishing_line": {"rod": {...}},
 *               "enchant_particle": {"book": {...}}},
 *   "mix_slot_labels": {"kind:sword": "Swords"}
 * }
 * </pre>
 * A Profile holds the public fields of the matching Profile class (scale, offX..rotZ, pivotX..pivotZ, physicsMode,
 * physicsSettings, ...); missing fields keep their current value. Entry is {@link CustomAnimationEntry}. Packs merge
 * from the lowest to the highest priority, except "kinds" and "items": a slot comes whole from its selected option,
 * and the entries of one type from the option selected for that type.
 */
public final class PunchyTuningConfig {
    /**
     * Every pack's copy of this resource is read; copies whose packs map to the same option are
     * merged into one entry of PACKS.
     */
    private static final ResourceLocation DEFAULT_TUNING_ID = new ResourceLocation("minecraft", "punchy/compat/default_tuning.json");
    /**
     * Returned for a slot no pack supplies, and treated by setMixPackEntryTypeSelection as a
     * request to drop a per-type choice.
     */
    private static final String DEFAULT_OPTION = PunchyAnimationLoader.DEFAULT_PACK_OPTION_ID;
    private static final String SESSION_FILE = "punchy_tuning.json";
    private static final String DEV_EXPORT_FILE = "tuning_helper_dev.json";
    /**
     * A slot id is a prefix plus a key, for example "kind:sword" for a kind section or
     * "specific:minecraft:diamond_sword" for every variant of one item id.
     */
    private static final String KIND_SLOT = "kind:";
    private static final String SPECIFIC_SLOT = "specific:";
    /**
     * Only these two arrays are stamped with their option, indexed by entry type and mixed per
     * type; "better_combat" is not among them, so it always comes whole from the slot's main
     * option.
     */
    private static final List<String> ENTRY_LISTS = List.of("custom_animations", "item_animations");
    /**
     * Copied onto each changed item in a delta, so a saved item can be matched back to the same
     * specific when the delta is applied again.
     */
    private static final List<String> ITEM_KEYS = List.of("id", "custom_model_data", "renamed", "kind");
    /**
     * Read from kind and item sections by readFlags and looked up by flagged; any other key in a
     * section is ignored for switches.
     */
    private static final List<String> FLAG_KEYS = List.of("disable_dry_out", "disable_swimming", "disable_walk_on_water");
    /**
     * In sameRelative these keys are compared as offsets from the global profile; every other
     * profile key must be exactly equal.
     */
    private static final Set<String> TRANSFORM_KEYS = Set.of("scale", "offX", "offY", "offZ", "rotX", "rotY", "rotZ", "pivotX", "pivotY", "pivotZ");
    /**
     * false means right and true means left, as sideName maps them, so every loop over HANDS
     * handles the right hand first.
     */
    private static final boolean[] HANDS = {false, true};

    // Only public fields are tuning values; the rest (cached radians) is derived.
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    // The strategy is used for both toJsonTree and fromJson, so capture, merged
                    // and diff all see the same set of fields.
                    return !field.hasModifier(Modifier.PUBLIC);
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    // No whole class is skipped, so nested public types such as the detection
                    // objects serialize with their owner.
                    return false;
                }
            })
            .create();

    // Option id -> the tuning of the packs behind it, highest priority first.
    private static final LinkedHashMap<String, JsonObject> PACKS = new LinkedHashMap<>();
    // Mix slot -> options supplying it, highest priority first.
    private static final LinkedHashMap<String, List<String>> SLOT_OPTIONS = new LinkedHashMap<>();
    // Mix slot -> entry type -> options supplying entries of that type, highest priority first.
    private static final Map<String, LinkedHashMap<String, List<String>>> SLOT_TYPE_OPTIONS = new HashMap<>();
    // Item entry key (id, model data, name) -> its switches.
    private static final Map<String, Map<String, Boolean>> ITEM_FLAGS = new HashMap<>();
    /**
     * Filled from "kinds" sections and cleared together with ITEM_FLAGS in applyDefaults; flagged
     * uses it only when none of the stack's item keys mention the flag.
     */
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Map<String, Boolean>> KIND_FLAGS = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    /**
     * Slot to option, a copy of PunchyConfig's stored map; it may name an option no longer
     * offered, and getMixPackSelectedOption then falls back to the highest provider.
     */
    private static Map<String, String> selections = Map.of();
    /**
     * Keyed by the slot, a "|" and the trimmed lower-case entry type; entries are removed whenever
     * the slot's main option is set again.
     */
    private static Map<String, String> typeSelections = Map.of();
    // The packs composed by the mix selections, and the tuning state right after applying them.
    private static JsonObject defaults;
    /**
     * The baseline against which buildDelta diffs and from which the getDefault*Base methods read;
     * it stays null until applyAll or applyProfileFromFileLight has run.
     */
    private static JsonObject defaultState;

    private PunchyTuningConfig() {}

    /**
     * Deserialized by GSON from the "custom_animations" and "item_animations" arrays; every field
     * is an object type, so a key missing in the JSON stays null rather than taking a primitive
     * default.
     */
    public static class CustomAnimationEntry {
        public String type;
        public String name;
        public String animation;
        public String key;
        public String id;
        public String title;
        /**
         * Overwritten by stampOption with the option of the pack the entry was read from, whatever
         * the pack wrote here; getMixPreferredOptionForEntry returns it before any selection.
         */
        public String mix_pack_option;
        public List<String> items;
        public String start;
        public String looping;
        public String keep_looping;
        public String end;
        public String var_1;
        public String var_2;
        public String var_3;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
        public String critical_hit;
        public String throw_animation;
        public String pull_animation;
        public String stage_1;
        public String stage_2;
        public String stage_3;
        public String charge;
        public String release;
        public String abort;
        public String abbort;
        public String clipName;
        public String clipId;
        public String clipKey;
        /**
         * Kept as a raw JSON tree and handed on without being interpreted here.
         */
        public JsonObject blockState;
        public Boolean isJavaBlock;
        public Boolean in_water;
        public Boolean inside_water;
        public Float min_blocks;
        public Boolean disable_swim_animation;
        public Boolean disable_all_particles;
        public List<String> disable_physics_bones;
        public Boolean skip_blend_in;
        public Boolean skip_blend_out;
        public Boolean skip_hand_equip;
        public Boolean stop_immediate;
        public Boolean blend_from_current_origin;
        public Float loop_speed_max;
        public Float loop_speed_ramp;
        public Float interfaceDelay;
        public WeatherDetection weather_detection;
        public TimeDetection time_detection;
        public BlockDetection block_detection;
        public BiomeDetection biome_detection;
        public CustomFlags customFlags;
    }

    /**
     * Read as a whole list by betterCombatList; because the "better_combat" key is outside
     * ENTRY_LISTS, these lists are never split or mixed by type.
     */
    public static class BetterCombatEntry {
        public String type;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
    }

    // Percentages that shape how a clip overlaps the procedural arm animations.
    public static class CustomFlags {
        public Boolean syncProceduralArmAnimations;
        public Integer walkAndSprintForce;
        public Integer remainingProceduralAnimationsForce;
        public Integer movementInfluence;
    }

    public static class WeatherDetection {
        public Boolean raining;
        public Boolean thundering;
        public Boolean clear;
    }

    public static class TimeDetection {
        public Integer min;
        public Integer max;
        public List<Integer> range;
    }

    public static class BlockDetection {
        public String block;
        public List<String> blocks;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static class BiomeDetection {
        public String biome;
        public List<String> biomes;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    // ---- Load, apply and save ----

    /** Reads every pack's tuning and applies it; false when the resources are not ready yet. */
    public static boolean loadAndApply(ResourceManager manager) {
        // A null manager returns false without touching PACKS or the applied state.
        if (manager == null) {
            return false;
        }
        List<Resource> stack;
        try {
            // If the lookup throws, false is returned and the previously read packs and applied
            // state stay as they were.
            stack = manager.m_213829_(DEFAULT_TUNING_ID);
        } catch (Exception ignored) {
            return false;
        }
        // readPacks must finish first, because applyAll composes from PACKS and the slot index
        // that readPacks rebuilds.
        readPacks(stack);
        applyAll();
        return true;
    }

    /** Re-applies the cached pack defaults, the mix selections, the active profile and the saved session. */
    public static void reloadActiveProfileFast(ResourceManager manager) {
        // Packs are read again only when nothing is cached, so a fast reload normally reuses the
        // last read. With no manager and no packs, applyAll still runs on an empty defaults
        // document plus the profile and session files.
        if (PACKS.isEmpty() && manager != null) {
            try {
                readPacks(manager.m_213829_(DEFAULT_TUNING_ID));
            } catch (Exception ignored) {
            }
        }
        applyAll();
    }

    public static boolean applyProfileFromFileLight(Path path) {
        JsonObject profile = readJson(path);
        // An unreadable file, or one that is not a JSON object, returns false before any state
        // changes.
        if (profile == null) {
            return false;
        }
        // compose reads the selection caches through getMixPackSelectedOption, so they are loaded
        // first; defaults that already exist are reused without being recomposed.
        if (defaults == null) {
            readSelections();
            defaults = compose();
        }
        // Resets every tuning class to the defaults, which discards the previous profile and
        // session before the new profile is laid on top.
        applyDefaults();
        // A baseline that is already captured is kept, so later deltas are still measured against
        // it.
        if (defaultState == null) {
            defaultState = capture();
        }
        applyDoc(profile);
        // The loaded profile replaces whatever the session had saved on top of the previous one.
        try {
            Files.deleteIfExists(punchyDir().resolve(SESSION_FILE));
        } catch (Exception ignored) {
        }
        return true;
    }

    public static boolean saveCurrentProfileDeltaToFile(Path path) {
        // Writes only what differs from defaultState; returns false if the file cannot be written.
        return writeJson(path, buildDelta());
    }

    public static boolean applyLoadedDefaultsOnly() {
        // Without composed defaults there is nothing to restore. Otherwise the live state loses
        // the profile and session layers, but their files are left on disk.
        if (defaults == null) {
            return false;
        }
        applyDefaults();
        return true;
    }

    public static void saveCurrent() {
        // A failed write is ignored here; the session file is read again by applyAll as the last
        // layer.
        writeJson(punchyDir().resolve(SESSION_FILE), buildDelta());
    }

    /** Writes the whole live tuning in the default_tuning.json layout, for pack authors, and opens it. */
    public static boolean exportTuningHelperDevAndOpen() {
        Path target = punchyDir().resolve(DEV_EXPORT_FILE);
        // capture() is the full live state, not a delta, so the file can serve as a complete
        // default_tuning.json.
        if (!writeJson(target, capture())) {
            return false;
        }
        try {
            // Opening the file is best effort; a missing desktop or a failed open still returns
            // true because the file has been written.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(target.toFile());
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    public static ArmToolTuning.Profile getDefaultGlobalArmBase(boolean leftArm) {
        // Reads the defaults snapshot rather than the live state. When there is no snapshot or no
        // arm global section, the profile built with 1.0F followed by six zeros is returned.
        JsonObject profile = side(object(object(defaultState, "arm"), "global"), leftArm);
        return profile == null
                ? new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F)
                : GSON.fromJson(profile, ArmToolTuning.Profile.class);
    }

    public static ArmToolTuning.Profile getDefaultArmEditorBase(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        JsonObject profile = side(object(object(object(defaultState, "arm"), "kinds"), lower(kind)), leftHand);
        // A profile with no "detached" key counts as detached here; an attached kind has no values
        // of its own and yields the global arm base for that hand.
        return profile != null && detached(profile)
                ? GSON.fromJson(profile, ArmToolTuning.Profile.class)
                : getDefaultGlobalArmBase(leftHand);
    }

    // ---- Per-stack switches ----

    public static boolean isDryOutDisabledForStack(ItemStack stack) {
        return flagged(stack, "disable_dry_out");
    }

    public static boolean isSwimingDisabledForStack(ItemStack stack) {
        // Two sources are checked: the section switch first, then any custom animation entry that
        // ToolTuning resolves for the stack with disable_swim_animation set.
        if (flagged(stack, "disable_swimming")) {
            return true;
        }
        // Null or empty stacks never disable swimming, whatever the switches say.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        List<CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries != null) {
            for (CustomAnimationEntry entry : entries) {
                if (entry != null && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isWalkOnWaterDisabledForStack(ItemStack stack) {
        return flagged(stack, "disable_walk_on_water");
    }

    // The stack's item sections decide, most specific first as ToolTuning picks its entry (model data and name,
    // name, model data, plain id); without the key in any of them, its kind's section does.
    private static boolean flagged(ItemStack stack, String flag) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        // The registry key string is what item sections use as "id", so it can be combined with
        // itemKey.
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        Integer cmd = ToolTuning.resolveCustomModelDataForDebug(stack);
        String renamed = ToolTuning.resolveStackRenamedKeyForDebug(stack);
        Map<String, Boolean> flags = null;
        // For a stack minecraft:diamond_sword with model data 1 renamed "Blade", the keys tried
        // are "minecraft:diamond_sword|1|blade", then "||blade", "|1|" and "||" forms. The first
        // section naming the flag decides, even when its value is false.
        for (String key : List.of(itemKey(id, cmd, renamed), itemKey(id, null, renamed), itemKey(id, cmd, null), itemKey(id, null, null))) {
            flags = ITEM_FLAGS.get(key);
            if (flags != null && flags.containsKey(flag)) {
                break;
            }
        }
        // The loop can end holding the plain-id map even when that map lacks the flag, so
        // containsKey is checked again before falling back to the kind.
        if (flags == null || !flags.containsKey(flag)) {
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
            flags = kind == null ? null : KIND_FLAGS.get(kind);
        }
        // A flag that no section names, and an unresolved kind, both read as false.
        return flags != null && Boolean.TRUE.equals(flags.get(flag));
    }

    // ---- Mix packs ----

    public static List<String> getMixPackSlotIds() {
        // The order is the order in which indexPacks filled the slots: kinds in enum order, then
        // item ids in sorted order.
        return new ArrayList<>(SLOT_OPTIONS.keySet());
    }

    public static String getMixPackSlotLabel(String slot) {
        if (slot == null) {
            return null;
        }
        // Packs are scanned from the highest priority down, so the first pack that labels the slot
        // with a primitive value wins.
        for (JsonObject pack : PACKS.values()) {
            JsonObject labels = object(pack, "mix_slot_labels");
            if (labels != null && labels.has(slot) && labels.get(slot).isJsonPrimitive()) {
                return labels.get(slot).getAsString();
            }
        }
        // A generated label splits the kind on underscores and capitalizes each word, for example
        // "kind:empty_hand" gives "Empty Hand"; empty words from doubled underscores are skipped.
        if (slot.startsWith(KIND_SLOT)) {
            StringBuilder label = new StringBuilder();
            for (String word : slot.substring(KIND_SLOT.length()).split("_")) {
                if (!word.isEmpty()) {
                    label.append(label.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
            }
            return label.toString();
        }
        // A specific slot shows its bare item id; any other slot string is shown unchanged.
        return slot.startsWith(SPECIFIC_SLOT) ? slot.substring(SPECIFIC_SLOT.length()) : slot;
    }

    public static List<String> getMixPackSlotOptionIds(String slot) {
        List<String> options = SLOT_OPTIONS.get(slot);
        // An immutable copy, so callers cannot change the index; an unknown slot yields an empty
        // list.
        return options == null ? List.of() : List.copyOf(options);
    }

    /** The explicit selection while it is still offered, otherwise the highest pack supplying the slot. */
    public static String getMixPackSelectedOption(String slot) {
        List<String> options = SLOT_OPTIONS.get(slot);
        if (options == null || options.isEmpty()) {
            return DEFAULT_OPTION;
        }
        String chosen = selections.get(slot);
        // A selection naming a pack that no longer supplies the slot is ignored rather than
        // removed, so it takes effect again if that pack returns.
        return chosen != null && options.contains(chosen) ? chosen : options.get(0);
    }

    public static boolean setMixPackSelection(String slot, String option) {
        if (slot == null || slot.isBlank()) {
            return false;
        }
        PunchyConfig.Data data = PunchyConfig.snapshot();
        Map<String, String> sel = copy(data.animationPackSelections);
        Map<String, String> typeSel = copy(data.animationPackTypeSelections);
        String normalized = normalizeOption(option);
        // A null or blank option removes the slot's choice; otherwise the change is detected by
        // comparing the value put against the previous one, so choosing the same option again
        // reports no change.
        boolean changed = normalized == null ? sel.remove(slot) != null : !normalized.equals(sel.put(slot, normalized));
        // A new main choice takes back the slot's per-type choices.
        String prefix = slot + "|";
        changed |= typeSel.keySet().removeIf(key -> key.startsWith(prefix));
        if (changed) {
            // This persists the choice and refreshes the caches but does not recompose defaults;
            // the new mix shows only after the next applyAll.
            storeSelections(sel, typeSel, data.mixSpecificForceOverride);
        }
        return changed;
    }

    public static List<String> getMixPackSlotEntryTypes(String slot) {
        Map<String, List<String>> types = SLOT_TYPE_OPTIONS.get(slot);
        // Types appear in the order they were first met while indexing, not sorted.
        return types == null ? List.of() : new ArrayList<>(types.keySet());
    }

    /** Types offered by more than one option, the only ones worth a choice of their own. */
    public static List<String> getMixPackExpandableEntryTypes(String slot) {
        Map<String, List<String>> types = SLOT_TYPE_OPTIONS.get(slot);
        List<String> out = new ArrayList<>();
        if (types != null) {
            types.forEach((type, options) -> {
                if (options.size() > 1) {
                    out.add(type);
                }
            });
        }
        return out;
    }

    public static List<String> getMixPackSlotEntryTypeOptionIds(String slot, String type) {
        Map<String, List<String>> types = SLOT_TYPE_OPTIONS.get(slot);
        List<String> options = types == null ? null : types.get(normalizeType(type));
        // Unlike getMixPackSlotOptionIds, this returns null rather than an empty list when the
        // slot or the type is unknown.
        return options == null ? null : List.copyOf(options);
    }

    /** The type's explicit selection, else the slot's option if it has the type, else the highest pack having it. */
    public static String getMixPackSelectedEntryTypeOption(String slot, String type) {
        String main = getMixPackSelectedOption(slot);
        List<String> providers = typeProviders(slot, type);
        String chosen = typeSelections.get(slot + "|" + normalizeType(type));
        if (chosen != null && providers.contains(chosen)) {
            return chosen;
        }
        // For example, with main "a" and type providers ["b", "c"] and no explicit choice, "b" is
        // returned; if "a" were among the providers, or if there were none, "a" would be.
        return providers.isEmpty() || providers.contains(main) ? main : providers.get(0);
    }

    public static boolean hasMixPackEntryTypeOverride(String slot, String type) {
        String chosen = typeSelections.get(slot + "|" + normalizeType(type));
        // A stored choice whose option no longer provides the type does not count as an override.
        return chosen != null && typeProviders(slot, type).contains(chosen);
    }

    public static boolean setMixPackEntryTypeSelection(String slot, String type, String option) {
        if (slot == null || slot.isBlank() || type == null || type.isBlank()) {
            return false;
        }
        PunchyConfig.Data data = PunchyConfig.snapshot();
        Map<String, String> typeSel = copy(data.animationPackTypeSelections);
        String key = slot + "|" + normalizeType(type);
        String normalized = normalizeOption(option);
        boolean changed;
        // The default option, or the slot's current main option, is never stored: the key is
        // removed instead, and resolution then falls back as getMixPackSelectedEntryTypeOption
        // describes.
        if (normalized == null || DEFAULT_OPTION.equals(normalized) || normalized.equals(getMixPackSelectedOption(slot))) {
            changed = typeSel.remove(key) != null;
        } else {
            changed = !normalized.equals(typeSel.put(key, normalized));
        }
        if (changed) {
            // Main selections are copied from the snapshot unchanged, so only the per-type map
            // differs in what is stored.
            storeSelections(copy(data.animationPackSelections), typeSel, data.mixSpecificForceOverride);
        }
        return changed;
    }

    public static void resetMixPackSelectionsToResourcepackOrder() {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        // Empties both selection maps, so every slot falls back to its highest provider; only the
        // force-override map is kept.
        storeSelections(new LinkedHashMap<>(), new LinkedHashMap<>(), data.mixSpecificForceOverride);
    }

    public static String getMixPreferredOptionForStack(ItemStack stack) {
        String slot = slotFor(stack);
        // Null when neither the stack's item nor its kind is a slot supplied by any pack.
        return slot == null ? null : getMixPackSelectedOption(slot);
    }

    public static String getMixPreferredOptionForType(ItemStack stack, String type) {
        String slot = slotFor(stack);
        if (slot == null) {
            return null;
        }
        // A blank type resolves like the whole slot; a named type uses the per-type resolution.
        return type == null || type.isBlank() ? getMixPackSelectedOption(slot) : getMixPackSelectedEntryTypeOption(slot, type);
    }

    public static String getMixPreferredOptionForEntry(ItemStack stack, CustomAnimationEntry entry) {
        // An entry stamped with its pack's option reports that option, whatever the current
        // selections say.
        if (entry != null && entry.mix_pack_option != null && !entry.mix_pack_option.isBlank()) {
            return entry.mix_pack_option;
        }
        return entry != null && entry.type != null
                ? getMixPreferredOptionForType(stack, entry.type)
                : getMixPreferredOptionForStack(stack);
    }

    /** The highest pack that supplies tuning. */
    public static String getGlobalMixPriorityOptionId() {
        // PACKS is ordered highest priority first, so its first key is the top pack.
        return PACKS.isEmpty() ? null : PACKS.keySet().iterator().next();
    }

    /** Whether the option is a resource pack supplying tuning (not the vanilla/mod defaults). */
    public static boolean isMixCompatOption(String optionId) {
        String normalized = normalizeOption(optionId);
        // Options are compared after trimming and lower-casing, so " PackA " and "packa" are the
        // same id.
        return normalized != null && !DEFAULT_OPTION.equals(normalized) && PACKS.containsKey(normalized);
    }

    /**
     * An item slot wins only when some pack lists that exact item id; otherwise the stack's kind
     * slot is used, and null is returned if that kind is not offered either.
     */
    private static String slotFor(ItemStack stack) {
        if (stack != null && !stack.m_41619_()) {
            String specific = SPECIFIC_SLOT + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            if (SLOT_OPTIONS.containsKey(specific)) {
                return specific;
            }
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
        String slot = kind == null ? null : KIND_SLOT + lower(kind);
        return slot != null && SLOT_OPTIONS.containsKey(slot) ? slot : null;
    }

    private static List<String> typeProviders(String slot, String type) {
        Map<String, List<String>> types = SLOT_TYPE_OPTIONS.get(slot);
        List<String> options = types == null ? null : types.get(normalizeType(type));
        // Returns the index's own list; callers only read it.
        return options == null ? List.of() : options;
    }

    private static void readSelections() {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        // Both maps are copied, so later edits to the PunchyConfig snapshot do not change these
        // caches.
        selections = copy(data.animationPackSelections);
        typeSelections = copy(data.animationPackTypeSelections);
    }

    private static void storeSelections(Map<String, String> sel, Map<String, String> typeSel, Map<String, Boolean> forceOverride) {
        // PunchyConfig is written before the caches are swapped, so the caches mirror the stored
        // state after the call.
        PunchyConfig.replaceAnimationPackSelections(sel, typeSel, forceOverride);
        selections = sel;
        typeSelections = typeSel;
    }

    // ---- Reading and composing the packs ----

    private static void readPacks(List<Resource> stack) {
        // The resource stack runs from the lowest to the highest priority pack.
        LinkedHashMap<String, JsonObject> lowToHigh = new LinkedHashMap<>();
        // A null stack is read as empty, which leaves PACKS and the slot index cleared.
        for (Resource resource : stack == null ? List.<Resource>of() : stack) {
            JsonObject doc;
            // A copy that fails to read or parse, or is not a JSON object, is skipped and does not
            // affect other copies.
            try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                doc = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception ignored) {
                continue;
            }
            String option = PunchyAnimationLoader.optionIdFromPackId(resource.m_215506_());
            stampOption(doc, option);
            // Removing and re-putting moves the option to the end of the insertion order. Copies
            // are visited from low to high, so a later copy merges over an earlier one; for
            // example, copies P1 then P2 of option X become deepMerge(P1, P2) at X's new position.
            JsonObject below = lowToHigh.remove(option);
            lowToHigh.put(option, below == null ? doc : deepMerge(below, doc));
        }
        List<String> options = new ArrayList<>(lowToHigh.keySet());
        // Reversing the low-to-high order gives the highest-priority-first order that PACKS keeps.
        Collections.reverse(options);
        PACKS.clear();
        for (String option : options) {
            PACKS.put(option, lowToHigh.get(option));
        }
        // The slot index is derived from PACKS, so it is rebuilt every time the packs are read.
        indexPacks();
    }

    /**
     * Stamps the entries in the top-level lists, in each kind section and in each item section; an
     * existing mix_pack_option value in the pack is overwritten.
     */
    private static void stampOption(JsonObject doc, String option) {
        List<JsonObject> sections = new ArrayList<>();
        sections.add(doc);
        for (Map.Entry<String, JsonElement> e : entries(object(doc, "kinds"))) {
            if (e.getValue().isJsonObject()) {
                sections.add(e.getValue().getAsJsonObject());
            }
        }
        sections.addAll(objects(doc, "items"));
        for (JsonObject section : sections) {
            for (String list : ENTRY_LISTS) {
                for (JsonObject entry : objects(section, list)) {
                    entry.addProperty("mix_pack_option", option);
                }
            }
        }
    }

    private static void indexPacks() {
        SLOT_OPTIONS.clear();
        SLOT_TYPE_OPTIONS.clear();
        // Only kind keys that equal a lower-case ToolKind name become slots; other keys under
        // "kinds" are never indexed and so never reach compose.
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            for (Map.Entry<String, JsonObject> pack : PACKS.entrySet()) {
                JsonObject section = object(object(pack.getValue(), "kinds"), lower(kind));
                if (section != null) {
                    indexSection(KIND_SLOT + lower(kind), pack.getKey(), List.of(section));
                }
            }
        }
        // A TreeSet both removes duplicate ids across packs and sorts them, which fixes the order
        // of item slots after the kind slots.
        TreeSet<String> itemIds = new TreeSet<>();
        for (JsonObject pack : PACKS.values()) {
            for (JsonObject item : objects(pack, "items")) {
                if (string(item, "id") != null) {
                    itemIds.add(string(item, "id"));
                }
            }
        }
        for (String id : itemIds) {
            for (Map.Entry<String, JsonObject> pack : PACKS.entrySet()) {
                List<JsonObject> variants = itemVariants(pack.getValue(), id);
                if (!variants.isEmpty()) {
                    indexSection(SPECIFIC_SLOT + id, pack.getKey(), variants);
                }
            }
        }
    }

    private static void indexSection(String slot, String option, List<JsonObject> sections) {
        // Each slot is indexed at most once per option, so the option list needs no duplicate
        // check, and it inherits PACKS' highest-first order.
        SLOT_OPTIONS.computeIfAbsent(slot, ignored -> new ArrayList<>()).add(option);
        // A slot whose entries have no types still gets an empty type map, so
        // getMixPackSlotEntryTypes returns an empty list rather than failing.
        LinkedHashMap<String, List<String>> types = SLOT_TYPE_OPTIONS.computeIfAbsent(slot, ignored -> new LinkedHashMap<>());
        for (JsonObject section : sections) {
            for (String list : ENTRY_LISTS) {
                for (JsonObject entry : objects(section, list)) {
                    String type = normalizeType(string(entry, "type"));
                    if (type == null) {
                        continue;
                    }
                    List<String> options = types.computeIfAbsent(type, ignored -> new ArrayList<>());
                    // Several variants of one item in the same pack may share a type, so the
                    // option is added only once per type.
                    if (!options.contains(option)) {
                        options.add(option);
                    }
                }
            }
        }
    }

    private static JsonObject compose() {
        JsonObject out = new JsonObject();
        List<String> lowToHigh = new ArrayList<>(PACKS.keySet());
        Collections.reverse(lowToHigh);
        // Shared sections merge from the lowest to the highest priority, so higher packs overwrite
        // scalar keys; "kinds" and "items" are removed because those come whole from the selected
        // option.
        for (String option : lowToHigh) {
            JsonObject shared = PACKS.get(option).deepCopy();
            shared.remove("kinds");
            shared.remove("items");
            deepMerge(out, shared);
        }
        JsonObject kinds = new JsonObject();
        JsonArray items = new JsonArray();
        for (String slot : SLOT_OPTIONS.keySet()) {
            String main = getMixPackSelectedOption(slot);
            if (slot.startsWith(KIND_SLOT)) {
                String kind = slot.substring(KIND_SLOT.length());
                // For an option that lacks this kind section the function yields null, which
                // objects() turns into no entries.
                Function<String, JsonObject> sectionOf = option -> object(object(PACKS.get(option), "kinds"), kind);
                kinds.add(kind, mixSection(slot, main, sectionOf.apply(main), sectionOf));
            } else {
                String id = slot.substring(SPECIFIC_SLOT.length());
                // Only the main option's variants are emitted; a variant that exists only in
                // another option does not appear in the composed items.
                for (JsonObject variant : itemVariants(PACKS.get(main), id)) {
                    // For each other option, the variant with the same id, model data and name is
                    // used for its typed entries, falling back to that option's first variant of
                    // the id.
                    items.add(mixSection(slot, main, variant, option -> counterpart(itemVariants(PACKS.get(option), id), variant)));
                }
            }
        }
        out.add("kinds", kinds);
        out.add("items", items);
        return out;
    }

    // The main option's section, with the entries of each type taken from the option chosen for that type.
    private static JsonObject mixSection(String slot, String main, JsonObject section, Function<String, JsonObject> sectionOf) {
        // Deep copies keep later applying and merging from changing the cached pack trees.
        JsonObject out = section.deepCopy();
        for (String list : ENTRY_LISTS) {
            JsonArray mixed = new JsonArray();
            for (JsonObject entry : objects(section, list)) {
                // An entry without a type finds no providers, so its type resolves to the main
                // option and the entry is always kept.
                if (main.equals(getMixPackSelectedEntryTypeOption(slot, string(entry, "type")))) {
                    mixed.add(entry.deepCopy());
                }
            }
            // Entries of types chosen from other options are appended after the main option's own
            // entries, type by type in index order.
            for (String type : getMixPackSlotEntryTypes(slot)) {
                String option = getMixPackSelectedEntryTypeOption(slot, type);
                if (option.equals(main)) {
                    continue;
                }
                for (JsonObject entry : objects(sectionOf.apply(option), list)) {
                    if (type.equals(normalizeType(string(entry, "type")))) {
                        mixed.add(entry.deepCopy());
                    }
                }
            }
            // The list is written only when it has entries or the section already had it, so a
            // section without the key never gains an empty array that applyKinds would apply as an
            // empty list.
            if (mixed.size() > 0 || out.has(list)) {
                out.add(list, mixed);
            }
        }
        return out;
    }

    private static List<JsonObject> itemVariants(JsonObject pack, String id) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : objects(pack, "items")) {
            if (id.equals(string(item, "id"))) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Item variants are matched by itemKey; with no match the first variant is taken, and an
     * option with no variants yields null.
     */
    private static JsonObject counterpart(List<JsonObject> variants, JsonObject variant) {
        for (JsonObject candidate : variants) {
            if (itemKey(candidate).equals(itemKey(variant))) {
                return candidate;
            }
        }
        return variants.isEmpty() ? null : variants.get(0);
    }

    // ---- Applying ----

    private static void applyAll() {
        // The order matters: selections feed compose, and defaultState is captured before any
        // profile or session layer so deltas exclude them.
        readSelections();
        defaults = compose();
        applyDefaults();
        defaultState = capture();
        // The session file comes last, so session edits win over the active profile; a missing or
        // unreadable layer is skipped.
        for (Path layer : new Path[] {TuningProfileManager.getActiveProfileFilePath(), punchyDir().resolve(SESSION_FILE)}) {
            JsonObject doc = readJson(layer);
            if (doc != null) {
                applyDoc(doc);
            }
        }
    }

    /**
     * Every tuning class and both flag maps are reset first; with null defaults the result is the
     * classes' own reset state.
     */
    private static void applyDefaults() {
        ToolTuning.resetDefaults();
        ToolTuning.clearSpecifics();
        ArmToolTuning.resetDefaults();
        ArmMeshTuning.resetDefaults();
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.reset(kind);
        }
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.reset(kind);
        }
        for (boolean left : HANDS) {
            for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
                PaddleProxyTuning.reset(kind, left);
            }
            FishingLineProxyTuning.reset(FishingLineProxyTuning.Kind.ROD, left);
            EnchantParticleProxyTuning.reset(EnchantParticleProxyTuning.Kind.BOOK, left);
        }
        ITEM_FLAGS.clear();
        KIND_FLAGS.clear();
        if (defaults != null) {
            applyDoc(defaults);
        }
    }

    // Applies a tuning document over the live state; the global profiles go first since kinds and specifics sit on them.
    private static void applyDoc(JsonObject doc) {
        JsonObject global = object(doc, "global");
        for (boolean left : HANDS) {
            JsonObject patch = side(global, left);
            if (patch != null) {
                // The patch is merged into the current global profile, so a patch naming only
                // "scale" keeps every other field.
                ToolTuning.applyGlobal(left, merged(ToolTuning.snapshotGlobal(left), patch, ToolTuning.Profile.class));
            }
        }
        // An absent key leaves the current list in place, while an empty array replaces it with an
        // empty list.
        if (doc.has("custom_animations")) {
            ToolTuning.setDefaultAnimations(entryList(doc, "custom_animations"));
        }
        if (doc.has("better_combat")) {
            ToolTuning.setDefaultBetterCombat(betterCombatList(doc));
        }
        applyKinds(object(doc, "kinds"));
        applyItems(objects(doc, "items"));
        applyArm(object(doc, "arm"));
        JsonObject mesh = object(doc, "arm_mesh");
        for (boolean left : HANDS) {
            JsonObject patch = side(mesh, left);
            if (patch != null) {
                ArmMeshTuning.applyGlobal(left, merged(ArmMeshTuning.snapshotGlobal(left), patch, ArmMeshTuning.Profile.class));
            }
        }
        applyProxies(object(doc, "proxies"));
    }

    private static void applyKinds(JsonObject kinds) {
        if (kinds == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : kinds.entrySet()) {
            VanillaFirstPersonItemLayer.ToolKind kind = enumOf(VanillaFirstPersonItemLayer.ToolKind.class, e.getKey());
            // Keys that are not ToolKind names and sections that are not objects are skipped.
            if (kind == null || !e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject section = e.getValue().getAsJsonObject();
            for (boolean left : HANDS) {
                JsonObject patch = side(section, left);
                if (patch == null) {
                    continue;
                }
                ToolTuning.apply(kind, left, merged(ToolTuning.snapshot(kind, left), patch, ToolTuning.Profile.class));
                // A patch without "detached" marks the kind detached; only an explicit false
                // attaches it.
                if (detached(patch)) {
                    ToolTuning.markKindDetached(kind, left);
                } else {
                    ToolTuning.markKindAttached(kind, left);
                }
            }
            if (section.has("custom_animations")) {
                ToolTuning.setGroupAnimation(kind, entryList(section, "custom_animations"));
            }
            if (section.has("item_animations")) {
                ToolTuning.setGroupItemAnimation(kind, entryList(section, "item_animations"));
            }
            if (section.has("particle_emitters")) {
                ToolTuning.applyGroupParticleEmitters(kind, stringList(section, "particle_emitters"));
            }
            if (section.has("better_combat")) {
                ToolTuning.applyGroupBetterCombat(kind, betterCombatList(section));
            }
            // Flags accumulate across layers: a later document overwrites only the switches it
            // names, and the map is created even when the section names none.
            readFlags(section, KIND_FLAGS.computeIfAbsent(kind, ignored -> new HashMap<>()));
        }
    }

    private static void applyItems(List<JsonObject> items) {
        // Current specifics are keyed as the JSON items are, so a partial item profile merges onto
        // the values already applied for the same id, model data and name.
        Map<String, ToolTuning.SpecificSnapshotDetailed> current = new HashMap<>();
        for (ToolTuning.SpecificSnapshotDetailed snap : ToolTuning.snapshotSpecificsDetailed()) {
            current.put(itemKey(snap.itemId().toString(), snap.customModelData(), snap.renamed()), snap);
        }
        for (JsonObject item : items) {
            ResourceLocation id = ResourceLocation.m_135820_(string(item, "id"));
            if (id == null) {
                continue;
            }
            // The model data is read as an integer and feeds both the itemKey and the
            // applySpecific call.
            Integer cmd = item.has("custom_model_data") ? item.get("custom_model_data").getAsInt() : null;
            String renamed = string(item, "renamed");
            ToolTuning.SpecificSnapshotDetailed snap = current.get(itemKey(item));
            VanillaFirstPersonItemLayer.ToolKind kind = enumOf(VanillaFirstPersonItemLayer.ToolKind.class, string(item, "kind"));
            if (kind == null) {
                // The kind comes from the section, else from the existing specific, else from the
                // item's natural kind.
                kind = snap != null && snap.kind() != null ? snap.kind() : naturalKind(id);
            }
            // Used as the base when neither the snapshot nor an earlier layer holds a profile for
            // that hand.
            ToolTuning.Profile blank = new ToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
            JsonObject right = side(item, false);
            JsonObject left = side(item, true);
            ToolTuning.applySpecific(id, cmd, kind, renamed, string(item, "model"),
                    entryList(item, "custom_animations"),
                    entryList(item, "item_animations"),
                    stringList(item, "particle_emitters"),
                    item.has("better_combat") ? betterCombatList(item) : null,
                    item.has("hide_above_interface") ? item.get("hide_above_interface").getAsBoolean() : null,
                    item.get("bone_physics"),
                    right == null ? null : merged(snap != null && snap.right() != null ? snap.right() : blank, right, ToolTuning.Profile.class),
                    left == null ? null : merged(snap != null && snap.left() != null ? snap.left() : blank, left, ToolTuning.Profile.class));
            // Without the key the item's existing enchantment particle variants are not touched;
            // with it they are replaced by the variants that were created.
            if (item.has("enchantment_particles")) {
                List<ToolTuning.EnchantmentParticleVariant> variants = new ArrayList<>();
                for (JsonObject variant : objects(item, "enchantment_particles")) {
                    ToolTuning.EnchantmentParticleVariant created = ToolTuning.createEnchantmentParticleVariant(
                            variant.get("enchantments"),
                            string(variant, "match"),
                            variant.has("priority") ? variant.get("priority").getAsInt() : null,
                            stringList(variant, "particle_emitters"));
                    if (created != null) {
                        variants.add(created);
                    }
                }
                ToolTuning.setSpecificEnchantmentParticleVariants(id, cmd, renamed, variants);
            }
            // Switches are stored under the same key format that flagged builds from a stack.
            readFlags(item, ITEM_FLAGS.computeIfAbsent(itemKey(id.toString(), cmd, renamed), ignored -> new HashMap<>()));
        }
    }

    private static void applyArm(JsonObject arm) {
        if (arm == null) {
            return;
        }
        JsonObject global = object(arm, "global");
        for (boolean left : HANDS) {
            JsonObject patch = side(global, left);
            if (patch != null) {
                ArmToolTuning.applyGlobal(left, merged(ArmToolTuning.snapshotGlobal(left), patch, ArmToolTuning.Profile.class));
            }
        }
        JsonObject kinds = object(arm, "kinds");
        if (kinds != null) {
            for (Map.Entry<String, JsonElement> e : kinds.entrySet()) {
                PlayerArmModelLayer.ToolKind kind = enumOf(PlayerArmModelLayer.ToolKind.class, e.getKey());
                if (kind == null || !e.getValue().isJsonObject()) {
                    continue;
                }
                for (boolean left : HANDS) {
                    JsonObject patch = side(e.getValue().getAsJsonObject(), left);
                    if (patch == null) {
                        continue;
                    }
                    // An attached arm kind is the global profile itself; only a detached one keeps values.
                    if (!detached(patch)) {
                        ArmToolTuning.markKindAttached(kind, left);
                        continue;
                    }
                    // The patch is merged into the kind's current arm profile, and the kind is
                    // then marked detached so it keeps those values.
                    ArmToolTuning.apply(kind, left, merged(ArmToolTuning.snapshot(kind, left), patch, ArmToolTuning.Profile.class));
                    ArmToolTuning.markKindDetached(kind, left);
                }
            }
        }
        // Arm specifics are keyed by item id alone, without model data or name, unlike the tool
        // specifics.
        Map<ResourceLocation, ArmToolTuning.SpecificSnapshot> current = ArmToolTuning.snapshotSpecifics();
        ArmToolTuning.Profile blank = new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        for (JsonObject item : objects(arm, "items")) {
            ResourceLocation id = ResourceLocation.m_135820_(string(item, "id"));
            if (id == null) {
                continue;
            }
            ArmToolTuning.SpecificSnapshot snap = current.get(id);
            PlayerArmModelLayer.ToolKind kind = enumOf(PlayerArmModelLayer.ToolKind.class, string(item, "kind"));
            if (kind == null) {
                kind = snap != null && snap.kind() != null ? snap.kind() : armKind(id);
            }
            // A hand absent from this layer keeps the snapshot's profile, and the specific is
            // applied with both hands every time.
            ArmToolTuning.Profile right = snap != null ? snap.right() : null;
            ArmToolTuning.Profile left = snap != null ? snap.left() : null;
            if (side(item, false) != null) {
                right = merged(right != null ? right : blank, side(item, false), ArmToolTuning.Profile.class);
            }
            if (side(item, true) != null) {
                left = merged(left != null ? left : blank, side(item, true), ArmToolTuning.Profile.class);
            }
            ArmToolTuning.applySpecific(id, kind, right, left);
        }
    }

    private static void applyProxies(JsonObject proxies) {
        // Chest and fluid proxies have no hands, so null is passed and each kind maps straight to
        // a profile.
        applyProxy(object(proxies, "chest"), null, ChestProxyTuning.Kind.class, ChestProxyTuning.Profile.class,
                ChestProxyTuning::get, ChestProxyTuning::apply);
        applyProxy(object(proxies, "fluid"), null, FluidProxyTuning.Kind.class, FluidProxyTuning.Profile.class,
                FluidProxyTuning::get, FluidProxyTuning::apply);
        for (boolean left : HANDS) {
            // For handed proxies each hand is read from the kind's "right" or "left" object, one
            // pass per hand.
            applyProxy(object(proxies, "paddle"), left, PaddleProxyTuning.Kind.class, PaddleProxyTuning.Profile.class,
                    kind -> PaddleProxyTuning.get(kind, left), (kind, profile) -> PaddleProxyTuning.apply(kind, left, profile));
            applyProxy(object(proxies, "fishing_line"), left, FishingLineProxyTuning.Kind.class, FishingLineProxyTuning.Profile.class,
                    kind -> FishingLineProxyTuning.get(kind, left), (kind, profile) -> FishingLineProxyTuning.apply(kind, left, profile));
            applyProxy(object(proxies, "enchant_particle"), left, EnchantParticleProxyTuning.Kind.class, EnchantParticleProxyTuning.Profile.class,
                    kind -> EnchantParticleProxyTuning.get(kind, left), (kind, profile) -> EnchantParticleProxyTuning.apply(kind, left, profile));
        }
    }

    // A proxy section maps kinds to a profile, or to {"right", "left"} for the handed proxies (left != null).
    private static <K extends Enum<K>, P> void applyProxy(JsonObject section, Boolean left, Class<K> kinds, Class<P> type,
                                                          Function<K, P> get, BiConsumer<K, P> apply) {
        for (Map.Entry<String, JsonElement> e : entries(section)) {
            K kind = enumOf(kinds, e.getKey());
            // Kinds that are not enum names and values that are not objects are skipped; the patch
            // merges onto the proxy's current profile.
            JsonObject patch = !e.getValue().isJsonObject() ? null
                    : left == null ? e.getValue().getAsJsonObject() : side(e.getValue().getAsJsonObject(), left);
            if (kind != null && patch != null) {
                apply.accept(kind, merged(get.apply(kind), patch, type));
            }
        }
    }

    private static void readFlags(JsonObject section, Map<String, Boolean> flags) {
        for (String flag : FLAG_KEYS) {
            if (section.has(flag)) {
                // A named switch always replaces the stored value, false included, which lets a
                // later layer turn a switch off.
                flags.put(flag, section.get(flag).getAsBoolean());
            }
        }
    }

    private static VanillaFirstPersonItemLayer.ToolKind naturalKind(ResourceLocation id) {
        // An id missing from the item registry is treated as INGREDIENT, as is any item the
        // resolver cannot place.
        return BuiltInRegistries.f_257033_.m_6612_(id)
                .map(item -> ToolKindResolver.resolveItemKind(item, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT))
                .orElse(VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    }

    private static PlayerArmModelLayer.ToolKind armKind(ResourceLocation id) {
        // As naturalKind, but for arm kinds, with EMPTY_HAND as the fallback.
        return BuiltInRegistries.f_257033_.m_6612_(id)
                .map(item -> ToolKindResolver.resolveArmKind(new ItemStack(item), PlayerArmModelLayer.ToolKind.EMPTY_HAND))
                .orElse(PlayerArmModelLayer.ToolKind.EMPTY_HAND);
    }

    // ---- Capturing the live state and the profile delta ----

    // The live tuning in the document layout; every kind is listed with its attachment.
    private static JsonObject capture() {
        JsonObject root = new JsonObject();
        root.add("global", hands(ToolTuning.snapshotGlobal(false), ToolTuning.snapshotGlobal(true)));
        JsonObject kinds = new JsonObject();
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            JsonObject section = new JsonObject();
            for (boolean left : HANDS) {
                JsonObject profile = tree(ToolTuning.snapshot(kind, left));
                // "detached" is stored as the negation of attachment, matching what applyKinds
                // reads back.
                profile.addProperty("detached", !ToolTuning.isKindAttached(kind, left));
                section.add(sideName(left), profile);
            }
            kinds.add(lower(kind), section);
        }
        root.add("kinds", kinds);
        JsonArray items = new JsonArray();
        for (ToolTuning.SpecificSnapshotDetailed snap : ToolTuning.snapshotSpecificsDetailed()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", snap.itemId().toString());
            if (snap.customModelData() != null) {
                item.addProperty("custom_model_data", snap.customModelData());
            }
            if (snap.renamed() != null) {
                item.addProperty("renamed", snap.renamed());
            }
            if (snap.kind() != null) {
                item.addProperty("kind", lower(snap.kind()));
            }
            if (snap.model() != null) {
                item.addProperty("model", snap.model());
            }
            addIfPresent(item, "right", snap.right());
            addIfPresent(item, "left", snap.left());
            items.add(item);
        }
        root.add("items", items);

        JsonObject arm = new JsonObject();
        arm.add("global", hands(ArmToolTuning.snapshotGlobal(false), ArmToolTuning.snapshotGlobal(true)));
        JsonObject armKinds = new JsonObject();
        for (PlayerArmModelLayer.ToolKind kind : PlayerArmModelLayer.ToolKind.values()) {
            JsonObject section = new JsonObject();
            for (boolean left : HANDS) {
                boolean attached = ArmToolTuning.isKindAttached(kind, left);
                // An attached arm kind is written with only its "detached" flag, because applyArm
                // ignores the values of attached kinds.
                JsonObject profile = attached ? new JsonObject() : tree(ArmToolTuning.snapshot(kind, left));
                profile.addProperty("detached", !attached);
                section.add(sideName(left), profile);
            }
            armKinds.add(lower(kind), section);
        }
        arm.add("kinds", armKinds);
        JsonArray armItems = new JsonArray();
        ArmToolTuning.snapshotSpecifics().forEach((id, snap) -> {
            JsonObject item = new JsonObject();
            item.addProperty("id", id.toString());
            if (snap.kind() != null) {
                item.addProperty("kind", lower(snap.kind()));
            }
            addIfPresent(item, "right", snap.right());
            addIfPresent(item, "left", snap.left());
            armItems.add(item);
        });
        arm.add("items", armItems);
        root.add("arm", arm);
        root.add("arm_mesh", hands(ArmMeshTuning.snapshotGlobal(false), ArmMeshTuning.snapshotGlobal(true)));

        JsonObject proxies = new JsonObject();
        // Unhanded proxies ignore the hand argument; captureProxy passes false for them.
        proxies.add("chest", captureProxy(ChestProxyTuning.Kind.values(), false, (kind, left) -> ChestProxyTuning.get(kind)));
        proxies.add("fluid", captureProxy(FluidProxyTuning.Kind.values(), false, (kind, left) -> FluidProxyTuning.get(kind)));
        proxies.add("paddle", captureProxy(PaddleProxyTuning.Kind.values(), true, PaddleProxyTuning::get));
        proxies.add("fishing_line", captureProxy(FishingLineProxyTuning.Kind.values(), true, FishingLineProxyTuning::get));
        proxies.add("enchant_particle", captureProxy(EnchantParticleProxyTuning.Kind.values(), true, EnchantParticleProxyTuning::get));
        root.add("proxies", proxies);
        return root;
    }

    /**
     * Handed kinds are written as {"right", "left"} objects and unhanded kinds as a bare profile,
     * the two shapes applyProxy reads.
     */
    private static <K extends Enum<K>> JsonObject captureProxy(K[] kinds, boolean handed, BiFunction<K, Boolean, Object> get) {
        JsonObject out = new JsonObject();
        for (K kind : kinds) {
            out.add(lower(kind), handed ? hands(get.apply(kind, false), get.apply(kind, true)) : tree(get.apply(kind, false)));
        }
        return out;
    }

    private static JsonObject buildDelta() {
        JsonObject live = capture();
        // Without a baseline every captured value differs from an empty object, so the delta is
        // the whole live state.
        JsonObject base = defaultState != null ? defaultState : new JsonObject();
        // Runs before diff so that attached kinds that only followed a global edit are not written
        // as changes.
        dropKindsFollowingGlobal(live, base);
        JsonElement delta = diff(live, base);
        return delta != null ? delta.getAsJsonObject() : new JsonObject();
    }

    // An attached kind moves with the global profile: while it keeps the distance to it that it has in the defaults,
    // it is left out, so an edit of the global profile does not pin every kind.
    private static void dropKindsFollowingGlobal(JsonObject live, JsonObject base) {
        JsonObject liveKinds = object(live, "kinds");
        JsonObject baseKinds = object(base, "kinds");
        if (liveKinds == null || baseKinds == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : liveKinds.entrySet()) {
            JsonObject liveSection = e.getValue().getAsJsonObject();
            JsonObject baseSection = object(baseKinds, e.getKey());
            for (boolean left : HANDS) {
                JsonObject l = side(liveSection, left);
                JsonObject b = side(baseSection, left);
                JsonObject lg = side(object(live, "global"), left);
                JsonObject bg = side(object(base, "global"), left);
                // For example, a default sword offX of 0.2 under a global offX of 0.0 is dropped
                // when the live global offX is 0.1 and the sword offX is 0.3, because both sit 0.2
                // above global.
                if (l != null && b != null && bg != null && !detached(l) && !detached(b) && sameRelative(l, lg, b, bg)) {
                    liveSection.remove(sideName(left));
                }
            }
        }
    }

    private static boolean sameRelative(JsonObject live, JsonObject liveGlobal, JsonObject base, JsonObject baseGlobal) {
        // Keys from both sides are compared, so a key present in only one of the two profiles is
        // checked as well.
        Set<String> keys = new TreeSet<>(live.keySet());
        keys.addAll(base.keySet());
        for (String key : keys) {
            if (TRANSFORM_KEYS.contains(key)) {
                double l = live.get(key).getAsDouble() - liveGlobal.get(key).getAsDouble();
                double b = base.get(key).getAsDouble() - baseGlobal.get(key).getAsDouble();
                // A tolerance of 1.0e-4 keeps float round-off from counting as a change.
                if (Math.abs(l - b) > 1.0e-4) {
                    return false;
                }
            } else if (!Objects.equals(live.get(key), base.get(key))) {
                return false;
            }
        }
        return true;
    }

    // What live holds that base does not, or null. Item arrays are matched by their id keys, which a changed item
    // keeps (with its kind), as a changed profile keeps its "detached".
    private static JsonElement diff(JsonElement live, JsonElement base) {
        // A null base never equals live, so anything missing from the baseline is returned whole.
        if (live.equals(base)) {
            return null;
        }
        if (live.isJsonObject() && base != null && base.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : live.getAsJsonObject().entrySet()) {
                JsonElement changed = diff(e.getValue(), base.getAsJsonObject().get(e.getKey()));
                if (changed != null) {
                    out.add(e.getKey(), changed);
                }
            }
            // "detached" is carried along with any changed field, so a reloaded delta applies the
            // same attachment.
            if (out.size() > 0 && live.getAsJsonObject().has("detached")) {
                out.add("detached", live.getAsJsonObject().get("detached"));
            }
            return out.size() == 0 ? null : out;
        }
        if (live.isJsonArray() && base != null && base.isJsonArray()) {
            Map<String, JsonObject> byKey = new HashMap<>();
            // Baseline items are keyed by itemKey; if two share a key, the later one wins.
            for (JsonElement el : base.getAsJsonArray()) {
                byKey.put(itemKey(el.getAsJsonObject()), el.getAsJsonObject());
            }
            JsonArray out = new JsonArray();
            for (JsonElement el : live.getAsJsonArray()) {
                JsonObject item = el.getAsJsonObject();
                // An item with no baseline counterpart comes back whole from diff, because the
                // base passed is null.
                JsonElement changed = diff(item, byKey.get(itemKey(item)));
                if (changed != null) {
                    for (String key : ITEM_KEYS) {
                        if (item.has(key)) {
                            changed.getAsJsonObject().add(key, item.get(key));
                        }
                    }
                    out.add(changed);
                }
            }
            return out.size() == 0 ? null : out;
        }
        // Primitives, and values whose type differs between the sides, are returned whole as the
        // change.
        return live;
    }

    // ---- Helpers ----

    // Applies a partial profile over the current one by way of their JSON form.
    private static <T> T merged(Object current, JsonObject patch, Class<T> type) {
        // A null current value starts from an empty object, so fields missing from the patch take
        // their defaults during deserialization.
        JsonObject base = current == null ? new JsonObject() : tree(current);
        return GSON.fromJson(deepMerge(base, patch), type);
    }

    /**
     * Mutates and returns the target. Objects merge key by key, while arrays and primitives
     * replace the old value, so {"a":{"x":1,"y":2}} merged with {"a":{"y":3}} gives
     * {"a":{"x":1,"y":3}}.
     */
    private static JsonObject deepMerge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement existing = into.get(e.getKey());
            if (existing != null && existing.isJsonObject() && e.getValue().isJsonObject()) {
                deepMerge(existing.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return into;
    }

    private static JsonObject tree(Object value) {
        // Goes through GSON, so only public fields appear in the tree.
        return GSON.toJsonTree(value).getAsJsonObject();
    }

    private static JsonObject hands(Object right, Object left) {
        JsonObject out = new JsonObject();
        out.add("right", tree(right));
        out.add("left", tree(left));
        return out;
    }

    private static void addIfPresent(JsonObject into, String key, Object value) {
        if (value != null) {
            into.add(key, tree(value));
        }
    }

    private static boolean detached(JsonObject profile) {
        // A missing "detached" key counts as detached; only an explicit false means attached.
        return !profile.has("detached") || profile.get("detached").getAsBoolean();
    }

    private static JsonObject object(JsonObject parent, String key) {
        // Returns null for a null parent or key and for any value that is not an object, so calls
        // can be chained through missing sections.
        JsonElement el = parent == null || key == null ? null : parent.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static JsonObject side(JsonObject parent, boolean left) {
        return object(parent, sideName(left));
    }

    private static String sideName(boolean left) {
        return left ? "left" : "right";
    }

    private static List<JsonObject> objects(JsonObject parent, String key) {
        // Elements that are not objects are dropped, and a missing or non-array key yields an
        // empty list.
        JsonElement el = parent == null ? null : parent.get(key);
        List<JsonObject> out = new ArrayList<>();
        if (el != null && el.isJsonArray()) {
            for (JsonElement item : el.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    out.add(item.getAsJsonObject());
                }
            }
        }
        return out;
    }

    private static Set<Map.Entry<String, JsonElement>> entries(JsonObject object) {
        return object == null ? Set.of() : object.entrySet();
    }

    private static String string(JsonObject parent, String key) {
        JsonElement el = parent == null ? null : parent.get(key);
        // Any primitive is returned as a string, so a numeric "id" still gives a string.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    private static List<CustomAnimationEntry> entryList(JsonObject parent, String key) {
        JsonElement el = parent.get(key);
        // Null when the key is absent or not an array; callers use has() first when null must not
        // clear a list.
        return el == null || !el.isJsonArray() ? null : GSON.fromJson(el, new TypeToken<List<CustomAnimationEntry>>() {}.getType());
    }

    private static List<BetterCombatEntry> betterCombatList(JsonObject parent) {
        JsonElement el = parent.get("better_combat");
        return el == null || !el.isJsonArray() ? null : GSON.fromJson(el, new TypeToken<List<BetterCombatEntry>>() {}.getType());
    }

    private static List<String> stringList(JsonObject parent, String key) {
        JsonElement el = parent.get(key);
        return el == null || !el.isJsonArray() ? null : GSON.fromJson(el, new TypeToken<List<String>>() {}.getType());
    }

    private static String itemKey(JsonObject item) {
        JsonElement cmd = item.get("custom_model_data");
        // The model data is read as an integer, so a value that is not numeric makes this throw.
        return itemKey(string(item, "id"), cmd == null ? null : cmd.getAsInt(), string(item, "renamed"));
    }

    private static String itemKey(String id, Integer cmd, String renamed) {
        // For example, ("minecraft:stick", 3, " Wand ") gives "minecraft:stick|3|wand", and
        // ("minecraft:stick", null, null) gives "minecraft:stick||".
        return id + "|" + (cmd == null ? "" : cmd) + "|" + (renamed == null ? "" : renamed.trim().toLowerCase(Locale.ROOT));
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            // Names are trimmed and upper-cased, so " sword" matches SWORD; an unknown name yields
            // null rather than an exception.
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String lower(Enum<?> value) {
        return value == null ? null : value.name().toLowerCase(Locale.ROOT);
    }

    private static String normalizeType(String type) {
        // Blank and null both give null, which indexSection uses to skip untyped entries.
        return type == null || type.isBlank() ? null : type.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizeOption(String option) {
        return option == null || option.isBlank() ? null : option.trim().toLowerCase(Locale.ROOT);
    }

    private static <V> Map<String, V> copy(Map<String, V> map) {
        // Always returns a mutable LinkedHashMap, also for a null input, so callers can edit the
        // result.
        return map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
    }

    private static JsonObject readJson(Path path) {
        // Missing paths, directories and parse failures all give null, which every caller treats
        // as "nothing to apply".
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement el = JsonParser.parseReader(reader);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean writeJson(Path path, JsonObject doc) {
        try {
            // Missing parent directories are created; any I/O failure returns false without
            // throwing.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, GSON.toJson(doc));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Path punchyDir() {
        Minecraft mc = Minecraft.m_91087_();
        // When the call gives null, the path falls back to config/punchy under the current working
        // directory.
        Path game = mc != null ? mc.f_91069_.toPath() : Path.of(".");
        return game.resolve("config").resolve("punchy");
    }
}
