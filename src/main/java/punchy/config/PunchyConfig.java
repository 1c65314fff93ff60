/*
 * Holds the mod's client options as one Data object in a volatile field, loaded from and saved as
 * pretty-printed JSON under config/punchy in the game directory. Each change builds a fresh Data
 * through copyOf, a Gson round trip, and swaps the field. Readers that take current once therefore
 * see one consistent set, and no published Data is edited in place. load reads the file;
 * applyAndSave and replaceAnimationPackSelections publish a new object and then write it whole;
 * the getters and blacklist checks read whatever object is published. The blacklist matches item
 * keys against namespace or wildcard entries, each entry with an optional dual-handed flag.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import punchy.compat.TaczBlacklistCompat;

public final class PunchyConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "punchy.json";

    /**
     * Always replaced with a new object, never edited in place; volatile so a swap made on one
     * thread is seen by readers on other threads.
     */
    private static volatile Data current = new Data();

    private PunchyConfig() {
    }

    /**
     * Gson fills these public fields by their names, so renaming a field changes the JSON key it
     * reads. Fields absent from a file keep the initializer values below.
     */
    public static class Data {
        public boolean enableMod = true;
        public boolean enableTuning = false;
        public boolean bettercombatCompat = false;
        public boolean swordBlockingCompat = false;
        public boolean interactiveStuffCompat = false;
        public boolean renderArmorArmsFP = false;
        public float animationSpeed = 5.5f;
        public boolean disableResourcePackModelParts = false;
        public boolean disableArmPhysics = false;
        public boolean disableNativeItemPhysics = false;
        public boolean disableBoatMinecartRaftModels = false;
        public boolean disablePistonModels = false;
        public boolean disableChestModels = false;
        public boolean disableEnchantingTableModels = false;
        public boolean disableBoatFirstPersonAnimations = false;
        public boolean disableEnhancedFireArmEffects = false;
        public boolean disableNewKeyframeMoves = false;
        public boolean enableBlurGlowAtDark = true;
        public boolean enableCrawlAnimation = true;
        public boolean enableClimbAnimation = true;
        public boolean enableSwimAnimation = true;
        public boolean enableElytraFlightAnimation = true;
        public boolean enableCustomWalk = true;
        public boolean enableSprintArmSwing = true;
        public boolean enableFallArmAnimation = true;
        public float sprintArmSwingIntensity = 1.0f;
        public float sprintArmSwingSpeed = 0.0f;
        public boolean enableFreezeShake = true;
        public boolean enableFreezeArmOverlay = true;
        public boolean enableMud = true;
        public boolean enableSweat = true;
        public boolean enableBurn = true;
        public boolean enableParticles = true;
        public boolean enableModelPartsGlow = true;
        public boolean firstPersonModelHideEnabled = true;
        // Pitches above 85 degrees mean the model is never hidden.
        public float firstPersonModelHidePitch = 60.0f;
        // Lower-case namespaces ("minecraft") or id patterns ("minecraft:*_sword", '?' = one character).
        public List<String> itemBlacklist = new ArrayList<>();
        // Blacklist entry -> whether a matching item sends both hands back to vanilla.
        public Map<String, Boolean> blacklistApplyDualHanded = new LinkedHashMap<>();
        // Mix slot id -> option id.
        public Map<String, String> animationPackSelections = new LinkedHashMap<>();
        // "slotId|type" -> option id.
        public Map<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        /**
         * Passed through unchanged by the mix-selection setters in PunchyTuningConfig.
         */
        public Map<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
    }

    // Safe to call repeatedly (init and every resource reload); a missing or unreadable file gives the defaults.
    public static void load() {
        // A missing file, a null result from Gson or any exception while reading all fall through
        // to a fresh Data.
        Data loaded = null;
        Path path = configPath();
        if (Files.isRegularFile(path)) {
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                loaded = GSON.fromJson(reader, Data.class);
            } catch (Exception ignored) {
                loaded = null;
            }
        }
        // copyOf also puts back any collection a file set to null, so later code can use the
        // collections without null checks.
        current = copyOf(loaded != null ? loaded : new Data());
    }

    /**
     * A deep copy, so callers may edit it freely and hand it to applyAndSave; their edits do not
     * reach the live config until then.
     */
    public static Data snapshot() {
        return copyOf(current);
    }

    /**
     * The copy keeps later edits by the caller out of the live config. The file is written after
     * the swap, so a failed write leaves the new values live but unsaved.
     */
    public static void applyAndSave(Data data) {
        current = copyOf(data);
        save();
    }

    /**
     * Keeps every other option from the current config and replaces only the three mix maps. Each
     * is copied into a new LinkedHashMap, with null becoming empty, so the caller's maps stay
     * separate from the stored ones.
     */
    public static void replaceAnimationPackSelections(Map<String, String> selections,
                                                      Map<String, String> typeSelections,
                                                      Map<String, Boolean> forceOverride) {
        Data next = copyOf(current);
        next.animationPackSelections = selections == null ? new LinkedHashMap<>() : new LinkedHashMap<>(selections);
        next.animationPackTypeSelections = typeSelections == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(typeSelections);
        next.mixSpecificForceOverride = forceOverride == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(forceOverride);
        current = next;
        save();
    }

    /**
     * Each accessor reads the volatile field once; two calls in a row can see different Data
     * objects if a swap happens between them.
     */
    public static boolean isModEnabled() {
        return current.enableMod;
    }

    // The screen forces the mod on whenever tuning is on.
    public static boolean isTuningEnabled() {
        return current.enableMod && current.enableTuning;
    }

    public static boolean isBetterCombatCompatEnabled() {
        return current.bettercombatCompat;
    }

    public static boolean isInteractiveStuffCompatEnabled() {
        return current.interactiveStuffCompat;
    }

    public static boolean isFirstPersonModelHideEnabled() {
        return current.firstPersonModelHideEnabled;
    }

    /**
     * The bound is strict: a pitch of 85.0 returns false, while 85.5 returns true.
     */
    public static boolean isFirstPersonModelHideNever() {
        return current.firstPersonModelHidePitch > 85.0f;
    }

    public static float getFirstPersonModelHidePitch() {
        return current.firstPersonModelHidePitch;
    }

    public static float getAnimationSpeed() {
        return current.animationSpeed;
    }

    public static float getSprintArmSwingIntensity() {
        return current.sprintArmSwingIntensity;
    }

    public static float getSprintArmSwingSpeed() {
        return current.sprintArmSwingSpeed;
    }

    public static boolean renderArmorArmsFP() {
        return current.renderArmorArmsFP;
    }

    public static boolean enableParticles() {
        return current.enableParticles;
    }

    public static boolean enableModelPartsGlow() {
        return current.enableModelPartsGlow;
    }

    public static boolean enableBlurGlowAtDark() {
        return current.enableBlurGlowAtDark;
    }

    public static boolean enableCustomWalk() {
        return current.enableCustomWalk;
    }

    public static boolean enableSprintArmSwing() {
        return current.enableSprintArmSwing;
    }

    public static boolean enableFallArmAnimation() {
        return current.enableFallArmAnimation;
    }

    public static boolean enableCrawlAnimation() {
        return current.enableCrawlAnimation;
    }

    public static boolean enableClimbAnimation() {
        return current.enableClimbAnimation;
    }

    public static boolean enableSwimAnimation() {
        return current.enableSwimAnimation;
    }

    public static boolean enableElytraFlightAnimation() {
        return current.enableElytraFlightAnimation;
    }

    public static boolean enableFreezeShake() {
        return current.enableFreezeShake;
    }

    public static boolean enableFreezeArmOverlay() {
        return current.enableFreezeArmOverlay;
    }

    public static boolean enableMud() {
        return current.enableMud;
    }

    public static boolean enableSweat() {
        return current.enableSweat;
    }

    public static boolean enableBurn() {
        return current.enableBurn;
    }

    public static boolean disableArmPhysics() {
        return current.disableArmPhysics;
    }

    public static boolean disableNativeItemPhysics() {
        return current.disableNativeItemPhysics;
    }

    public static boolean disableResourcePackModelParts() {
        return current.disableResourcePackModelParts;
    }

    public static boolean disableNewKeyframeMoves() {
        return current.disableNewKeyframeMoves;
    }

    public static boolean disableBoatFirstPersonAnimations() {
        return current.disableBoatFirstPersonAnimations;
    }

    public static boolean disableBoatMinecartRaftModels() {
        return current.disableBoatMinecartRaftModels;
    }

    public static boolean disableChestModels() {
        return current.disableChestModels;
    }

    public static boolean disablePistonModels() {
        return current.disablePistonModels;
    }

    public static boolean disableEnchantingTableModels() {
        return current.disableEnchantingTableModels;
    }

    public static boolean disableEnhancedFireArmEffects() {
        return current.disableEnhancedFireArmEffects;
    }

    public static boolean isItemBlacklisted(ItemStack stack) {
        return findBlacklistMatch(stack, false);
    }

    // A hand goes back to vanilla when its own item is blacklisted, or when the other hand holds an item
    // whose matching entry has the dual-handed flag on.
    public static boolean isHandBlacklisted(Player player, InteractionHand hand) {
        // No player or no hand means nothing is blacklisted.
        if (player == null || hand == null) {
            return false;
        }
        // The own-hand check ignores the dual-handed flags; the other hand's item counts only
        // through entries whose flag is true.
        if (findBlacklistMatch(player.m_21120_(hand), false)) {
            return true;
        }
        InteractionHand other = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        return findBlacklistMatch(player.m_21120_(other), true);
    }

    private static boolean findBlacklistMatch(ItemStack stack, boolean dualHandedOnly) {
        // Read once, so the entry list and the flag map come from the same Data even if a reload
        // swaps current during the loop.
        Data data = current;
        if (stack == null || stack.m_41619_() || data.itemBlacklist.isEmpty()) {
            return false;
        }
        // The LinkedHashSet drops duplicate keys and keeps the registry key first.
        Set<String> keys = new LinkedHashSet<>();
        keys.add(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        // TaczBlacklistCompat is handed the set and can add keys for the same stack; an entry that
        // matches any key in the set counts.
        TaczBlacklistCompat.appendVirtualKeys(stack, keys);
        for (String entry : data.itemBlacklist) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            // The flag map is keyed by the exact entry string, so in dual-handed mode an entry
            // with no mapping, or one mapped to false, is skipped.
            if (dualHandedOnly && !Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry))) {
                continue;
            }
            for (String key : keys) {
                // Keys are lower-cased here, while entries are compared as stored.
                if (matchesEntry(entry, key.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    // A bare entry is a whole namespace; "ns:path" entries may use '*' and '?' in the path.
    private static boolean matchesEntry(String entry, String key) {
        if (entry.indexOf(':') < 0) {
            int colon = key.indexOf(':');
            // Example: entry "minecraft" matches key "minecraft:stone", since the colon is at 9
            // and the prefix is equal. A key with no colon, or one that starts with a colon, never
            // matches a bare entry.
            return colon > 0 && key.substring(0, colon).equals(entry);
        }
        return matchesWildcard(entry, key);
    }

    /**
     * '*' matches any run, including an empty one, and '?' matches exactly one character. On a
     * mismatch, the last '*' takes one more character and matching resumes after it. Trace
     * "minecraft:*_sword" against "minecraft:diamond_sword": the first ten characters match and
     * '*' is recorded at pattern index 10. '_' then fails against 'd', 'i' and so on until the
     * value reaches '_' at index 17, after which "_sword" matches to the end.
     */
    private static boolean matchesWildcard(String pattern, String value) {
        int p = 0;
        int v = 0;
        int starP = -1;
        int starV = 0;
        while (v < value.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == value.charAt(v))) {
                p++;
                v++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                starP = p++;
                starV = v;
            } else if (starP >= 0) {
                p = starP + 1;
                v = ++starV;
            } else {
                return false;
            }
        }
        // Trailing stars can match an empty rest, so "minecraft:*" also matches "minecraft:".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    // Deep copy through Gson, as the profile managers do; missing collections come back empty.
    private static Data copyOf(Data source) {
        // The JSON round trip gives fresh lists and maps, so the copy shares no collection with
        // source.
        Data copy = GSON.fromJson(GSON.toJson(source), Data.class);
        // A key written as null in JSON leaves the field null despite its initializer, so each
        // collection is set back to empty here.
        if (copy.itemBlacklist == null) {
            copy.itemBlacklist = new ArrayList<>();
        }
        if (copy.blacklistApplyDualHanded == null) {
            copy.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        if (copy.animationPackSelections == null) {
            copy.animationPackSelections = new LinkedHashMap<>();
        }
        if (copy.animationPackTypeSelections == null) {
            copy.animationPackTypeSelections = new LinkedHashMap<>();
        }
        if (copy.mixSpecificForceOverride == null) {
            copy.mixSpecificForceOverride = new LinkedHashMap<>();
        }
        return copy;
    }

    /**
     * Writes current as it stands at the moment of the call. An IOException is ignored, so the
     * file may keep older values while memory holds the new ones.
     */
    private static void save() {
        Path path = configPath();
        try {
            // Creates config/punchy if needed before the writer opens the file.
            Files.createDirectories(path.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                GSON.toJson(current, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Falls back to the working directory when Minecraft.m_91087_() gives null; the path is worked
     * out again on each call.
     */
    private static Path configPath() {
        Minecraft mc = Minecraft.m_91087_();
        Path game = mc != null ? mc.f_91069_.toPath() : Path.of(".");
        return game.resolve("config").resolve("punchy").resolve(FILE_NAME);
    }
}
