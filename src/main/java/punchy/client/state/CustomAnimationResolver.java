/*
 * Picks which configured custom animation entry applies to a held item stack for an action type,
 * turns that entry into clip names, and starts the chosen clip on the shared pose handler. Entry
 * lookup starts from the item's entries in tool tuning. It keeps those whose normalized type
 * matches, whose item filter (if any) accepts the stack, and whose world triggers (water, weather,
 * time, nearby blocks, biome) hold for the local player, then orders them so more specific entries
 * come first. Name resolvers pick a clip name from the entry's fields in a fixed precedence, and
 * the named-or-fallback lookup asks the animation manager for that name under a preferred mix
 * option, falling back to a clip chosen by type. Playback reads and writes the single static pose
 * handler, so one-shot settings such as blend-out duration or rebase return speed must be set just
 * before the play call they are meant for.
 */
package punchy.client.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

/**
 * Stateless helper: every member is static and the constructor is private, so all mutable state
 * lives in the pose handler and configuration classes it calls.
 */
final class CustomAnimationResolver {

    /**
     * Effect tags looked up on a clip by shouldBlendFromCurrentOrigin; either one on a clip turns
     * on rebased return-to-origin playback in playConfiguredClip.
     */
    private static final String EFFECT_BLEND_FROM_CURRENT_ORIGIN = "blend_from_current_origin";
	private static final String EFFECT_REBASE_BLEND_IN = "rebase_blend_in";
    /**
     * Return-to-origin speed used when an action animation starts while
     * walk-on-water is still the visible clip.
     */
    static final float WALK_ON_WATER_ACTION_REBASE_SPEED = 0.95f;

    private CustomAnimationResolver() {
    }

    /**
     * Returns the most specific matching entry, pack defaults included, or null when none matches;
     * element 0 is the best because findEntries sorts by descending specificity.
     */
    static PunchyTuningConfig.CustomAnimationEntry findEntry(ItemStack stack, String type) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = findEntries(stack, type, true);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Same as the two-argument form, but lets the caller leave pack default entries out of the
     * search.
     */
    static PunchyTuningConfig.CustomAnimationEntry findEntry(ItemStack stack, String type,
                                                             boolean includePackDefaults) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = findEntries(stack, type, includePackDefaults);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Finds an interaction entry whose world triggers hold and whose block filter accepts the
     * targeted block state. The entry's items list is read here as block ids, not item ids, and
     * entries are taken in configuration order with no specificity sort, so the first listed match
     * wins.
     */
    static PunchyTuningConfig.CustomAnimationEntry findInteractionEntry(ItemStack stack, BlockState targetState) {
        if (stack == null) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        // Normalized once before the loop; because normalizeType drops case, underscores, dashes
        // and spaces, an entry typed "Interaction" or "inter_action" still matches.
        String normalizedType = normalizeType("interaction");
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedType.equals(normalizeType(entry.type))) {
                continue;
            }
            if (!matchesWorldTriggers(entry)) {
                continue;
            }
            if (!matchesInteractionBlocks(entry.items, targetState, entry.blockState)) {
                continue;
            }
            return entry;
        }
        return null;
    }

    static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(ItemStack stack, String type) {
        return findEntries(stack, type, true);
    }

    /**
     * Collects every entry for the stack whose normalized type equals the requested one, whose
     * non-empty items list names the stack's item or one of its tags, and whose world triggers
     * currently hold. A null stack, a null or blank type, or no configured entries give an empty
     * immutable list; otherwise a new mutable list is returned.
     */
    static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(ItemStack stack, String type,
                                                                     boolean includePackDefaults) {
        if (stack == null || type == null || type.isBlank()) {
            return List.of();
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries;
        if (includePackDefaults) {
            entries = ToolTuning.getCustomAnimation(stack);
        } else {
            entries = ToolTuning.getCustomAnimationWithoutDefaults(stack);
        }
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }

        String normalizedType = normalizeType(type);
        ArrayList<PunchyTuningConfig.CustomAnimationEntry> matches = new ArrayList<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedType.equals(normalizeType(entry.type))) {
                continue;
            }
            // An entry with no items list applies to any stack carrying this tuning; with one, the
            // stack must match an id or #tag in it.
            if (entry.items != null && !entry.items.isEmpty()) {
                if (!matchesItemList(stack, entry.items)) {
                    continue;
                }
            }
            if (!matchesWorldTriggers(entry)) {
                continue;
            }
            matches.add(entry);
        }
        // Sorted by descending specificity so callers taking element 0 get the narrowest entry.
        // Example: an entry with an items list and in_water scores 101 and sorts ahead of one with
        // only weather and time triggers (2). List.sort is stable, so entries with equal scores
        // keep configuration order.
        if (matches.size() > 1) {
            matches.sort((a, b) -> Integer.compare(entrySpecificityScore(b), entrySpecificityScore(a)));
        }
        return matches;
    }

    /**
     * First BetterCombat entry whose normalized type matches, in configuration order; these
     * entries get no item filter, trigger check or specificity sort.
     */
    static PunchyTuningConfig.BetterCombatEntry findBetterCombatEntry(ItemStack stack, String type) {
        List<PunchyTuningConfig.BetterCombatEntry> matches = findBetterCombatEntries(stack, type);
        return matches.isEmpty() ? null : matches.get(0);
    }

    static List<PunchyTuningConfig.BetterCombatEntry> findBetterCombatEntries(ItemStack stack, String type) {
        if (stack == null || type == null || type.isBlank()) {
            return List.of();
        }
        List<PunchyTuningConfig.BetterCombatEntry> entries = ToolTuning.getBetterCombat(stack);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }

        String normalizedType = normalizeType(type);
        ArrayList<PunchyTuningConfig.BetterCombatEntry> matches = new ArrayList<>();
        for (PunchyTuningConfig.BetterCombatEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedType.equals(normalizeType(entry.type))) {
                continue;
            }
            matches.add(entry);
        }
        return matches;
    }

    /**
     * Collects attack_1 through attack_6 in order, trimmed, skipping null or blank slots, so a
     * missing attack_2 moves attack_3 into the second position. A null entry gives an empty
     * mutable list.
     */
    static List<String> resolveBetterCombatComboNames(PunchyTuningConfig.BetterCombatEntry entry) {
        ArrayList<String> names = new ArrayList<>(6);
        if (entry == null) {
            return names;
        }
        addIfPresent(names, entry.attack_1);
        addIfPresent(names, entry.attack_2);
        addIfPresent(names, entry.attack_3);
        addIfPresent(names, entry.attack_4);
        addIfPresent(names, entry.attack_5);
        addIfPresent(names, entry.attack_6);
        return names;
    }

    /**
     * Combo names from var_1 to var_3 in order, trimmed and with blanks skipped; the result is
     * empty when neither those fields nor name is set.
     */
    static List<String> resolveComboNames(PunchyTuningConfig.CustomAnimationEntry entry) {
        ArrayList<String> names = new ArrayList<>(3);
        if (entry == null) {
            return names;
        }
        addIfPresent(names, entry.var_1);
        addIfPresent(names, entry.var_2);
        addIfPresent(names, entry.var_3);
        // Without any combo fields, fall back to the entry's `name`.
        if (names.isEmpty()) {
            addIfPresent(names, entry.name);
        }
        return names;
    }

    /**
     * Single-clip name precedence: animation, then name, then var_1, each trimmed; null when all
     * three are null or blank.
     */
    static String resolveSingleName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        if (entry.name != null && !entry.name.isBlank()) {
            return entry.name.trim();
        }
        if (entry.var_1 != null && !entry.var_1.isBlank()) {
            return entry.var_1.trim();
        }
        return null;
    }

    static String resolveInteractionName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * Start phase of a start/loop/end sequence: the start field if set, else the single-clip name.
     */
    static String resolveStartName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.start != null && !entry.start.isBlank()) {
            return entry.start.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * Loop phase: looping beats keep_looping, and the single-clip name is the last fallback, so an
     * entry with only name set plays the same clip in start, loop and end.
     */
    static String resolveLoopingName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.looping != null && !entry.looping.isBlank()) {
            return entry.looping.trim();
        }
        if (entry.keep_looping != null && !entry.keep_looping.isBlank()) {
            return entry.keep_looping.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * End phase: end if set, otherwise the single-clip name.
     */
    static String resolveEndName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.end != null && !entry.end.isBlank()) {
            return entry.end.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * Compares only the trimmed type with "interaction", ignoring case; separators are not removed
     * as they are by normalizeType.
     */
    static boolean isInteractionEntry(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null
            && entry.type != null
            && "interaction".equalsIgnoreCase(entry.type.trim());
    }

    /**
     * Returns the trimmed critical_hit name with no fallback to other name fields; null means the
     * entry has no critical variant.
     */
    static String resolveCriticalName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.critical_hit != null && !entry.critical_hit.isBlank()) {
            return entry.critical_hit.trim();
        }
        return null;
    }

    /**
     * Pushes the entry's loop speed limits into the shared pose handler; with no entry the
     * handler's loop speed settings are reset so an earlier entry's values do not carry over.
     */
    static void applyLoopSpeed(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            PunchyAnimationManager.POSE_HANDLER.resetLoopSpeedParams();
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
    }

    /**
     * Boolean.TRUE.equals treats a null flag as false, so these flags are opt-in and a missing
     * field keeps the default behaviour.
     */
    static boolean shouldStopImmediately(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.stop_immediate);
    }

    static boolean shouldSkipBlendIn(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
    }

    static boolean shouldSkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_out);
    }

    static boolean shouldSkipHandEquip(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_hand_equip);
    }

    /**
     * True when the pose handler is neither playing nor blending out; playConfiguredClip then
     * skips blend-in even if the caller did not ask to.
     */
    static boolean shouldSkipBlendInOnIdlePose() {
        return !PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive();
    }

    /**
     * Whether the clip should start from the current pose and return to its
     * first active origin pose: set on the entry, tagged on the clip with
     * {@code blend_from_current_origin} or {@code rebase_blend_in}, or
     * following walk-on-water.
     */
    static boolean shouldBlendFromCurrentOrigin(PunchyTuningConfig.CustomAnimationEntry entry, AnimationClip clip) {
        // An explicit entry flag wins without inspecting the clip.
        if (entry != null && Boolean.TRUE.equals(entry.blend_from_current_origin)) {
            return true;
        }
        return clip != null
            && (clip.hasEffectAny(EFFECT_BLEND_FROM_CURRENT_ORIGIN)
				|| clip.hasEffectAny(EFFECT_REBASE_BLEND_IN)
				|| shouldAutoBlendFromWalkOnWater());
    }

    /**
     * True while the walk-on-water clip is still the visible clip or
     * blend-out source and its render locomotion is no longer active, so an
     * incoming action returns from the current pose instead of snapping.
     */
    static boolean shouldAutoBlendFromWalkOnWater() {
        // While walk-on-water locomotion is still rendering, an action is not rebased from it.
        if (PunchyClient.getWalkOnWaterStateMachine().isRenderLocomotionActive()) {
            return false;
        }
        return ItemAnimationManager.isTypeActive("walk_on_water_v2")
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null
            && (PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
    }

    /**
     * Starts a clip on the shared pose handler in one of two modes. In rebase mode the clip begins
     * at its first non-neutral keyframe time and returns from the current pose to the clip's
     * origin. Otherwise it plays normally, skipping blend-in if asked or if the handler is idle. A
     * null clip does nothing.
     */
    static void playConfiguredClip(AnimationClip clip,
                                   PunchyTuningConfig.CustomAnimationEntry entry,
                                   float speed,
                                   boolean skipBlendIn,
                                   boolean holdOnLastFrame) {
        if (clip == null) {
            return;
        }
        if (shouldBlendFromCurrentOrigin(entry, clip)) {
            // A clip whose keyframes after t=0 are all neutral starts at time 0.
            float returnStartTime = resolveBlendFromCurrentOriginStartTime(clip);
            // The rebase speed is a one-shot handler setting, so it is set just before the rebased
            // play call it is meant for; outside walk-on-water no speed is set here.
            if (shouldAutoBlendFromWalkOnWater()) {
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(WALK_ON_WATER_ACTION_REBASE_SPEED);
            }
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(
                clip, speed, holdOnLastFrame, returnStartTime);
            return;
        }
        boolean effectiveSkipBlendIn = skipBlendIn || shouldSkipBlendInOnIdlePose();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speed, effectiveSkipBlendIn, holdOnLastFrame);
    }

    /**
     * Finds the clip to play for a type: first by the entry's single-clip name under a preferred
     * mix option, then by the animation manager's per-type fallback. The returned ClipLookup
     * carries the clip (null if none), the entry used, the name tried or found, and whether the
     * type fallback supplied it. A null or blank type returns an empty lookup carrying the given
     * entry.
     */
    static ClipLookup resolveNamedOrTypeFallback(ItemStack stack,
                                                 String type,
                                                 PunchyTuningConfig.CustomAnimationEntry entry,
                                                 Minecraft client,
                                                 InteractionHand hand) {
        if (type == null || type.isBlank()) {
            return new ClipLookup(null, entry, null, false);
        }

        boolean globalEquipType = isGlobalHandEquipType(type);
        String preferredOptionId;
        if (globalEquipType) {
            // Global equip types fall back to the global mix priority option.
            preferredOptionId = PunchyTuningConfig.getMixPreferredOptionForType(stack, type);
            if (preferredOptionId == null || preferredOptionId.isBlank()) {
                preferredOptionId = PunchyTuningConfig.getGlobalMixPriorityOptionId();
            }

            String name = resolveSingleName(entry);
            if (name != null && !name.isBlank()) {
                PunchyAnimationManager.ClipResolution namedWithOption =
                    PunchyAnimationManager.resolveNamedClipWithSource(name, client, hand, preferredOptionId);
                if (namedWithOption != null && namedWithOption.clip() != null
                    && optionMatchesPreferred(namedWithOption.optionId(), preferredOptionId)) {
                    return new ClipLookup(namedWithOption.clip(), entry, name, false);
                }
            }

            PunchyAnimationManager.ClipResolution fallbackWithOption =
                PunchyAnimationManager.resolveTypeFallbackClipWithSource(type, client, hand, preferredOptionId);
            if (fallbackWithOption != null && fallbackWithOption.clip() != null) {
                return new ClipLookup(fallbackWithOption.clip(), null, fallbackWithOption.clip().getName(), true);
            }
            return new ClipLookup(null, null, name, false);
        }

        // An entry tied to a compat mix option that differs from the option preferred for this
        // type is dropped, so its named clip is skipped and the type fallback runs under the
        // preferred option. Example: preferred "a" with entry option "b", where "b" is a compat
        // option, gives a null effectiveEntry; if "b" is not a compat option the entry is kept.
        PunchyTuningConfig.CustomAnimationEntry effectiveEntry = entry;
        preferredOptionId = PunchyTuningConfig.getMixPreferredOptionForType(stack, type);

        if (effectiveEntry != null && preferredOptionId != null && !preferredOptionId.isBlank()
            && effectiveEntry.mix_pack_option != null && !effectiveEntry.mix_pack_option.isBlank()) {
            String entryOption = effectiveEntry.mix_pack_option.trim().toLowerCase(Locale.ROOT);
            String preferred = preferredOptionId.trim().toLowerCase(Locale.ROOT);
            if (!preferred.equals(entryOption) && PunchyTuningConfig.isMixCompatOption(entryOption)) {
                effectiveEntry = null;
            }
        }

        // A kept entry's own mix option, trimmed and lowercased, overrides the option preferred
        // for the type.
        if (effectiveEntry != null && effectiveEntry.mix_pack_option != null && !effectiveEntry.mix_pack_option.isBlank()) {
            preferredOptionId = effectiveEntry.mix_pack_option.trim().toLowerCase(Locale.ROOT);
        }
        // An option is derived from the stack and entry together only when neither the type nor
        // the entry supplies one.
        if (preferredOptionId == null || preferredOptionId.isBlank()) {
            preferredOptionId = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, effectiveEntry);
        }

        // With effectiveEntry null the name is null, and the lookup goes straight to the type
        // fallback.
        String name = resolveSingleName(effectiveEntry);
        AnimationClip selected = null;
        if (name != null && !name.isBlank()) {
            selected = PunchyAnimationManager.resolveNamedClip(name, client, hand, preferredOptionId);
        }
        if (selected != null) {
            return new ClipLookup(selected, effectiveEntry, name, false);
        }

        // The fallback clip's own name becomes resolvedName and usedTypeFallback is set, so
        // callers can tell a named hit from a substitute.
        PunchyAnimationManager.ClipResolution fallback =
            PunchyAnimationManager.resolveTypeFallbackClipWithSource(type, client, hand, preferredOptionId);
        if (fallback != null && fallback.clip() != null) {
            return new ClipLookup(fallback.clip(), effectiveEntry, fallback.clip().getName(), true);
        }
        // Nothing found: the clip is null, but the attempted name is still returned to the caller.
        return new ClipLookup(null, effectiveEntry, name, false);
    }

    /**
     * Convenience form that first looks up the most specific entry for the type, pack defaults
     * included.
     */
    static ClipLookup resolveNamedOrTypeFallback(ItemStack stack,
                                                 String type,
                                                 Minecraft client,
                                                 InteractionHand hand) {
        return resolveNamedOrTypeFallback(stack, type, findEntry(stack, type), client, hand);
    }

    /**
     * Sets a zero duration for the handler's next blend-out only when the entry asks for it;
     * otherwise the handler's duration is left alone, so call this before the stop it should
     * affect.
     */
    static void applySkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (shouldSkipBlendOut(entry)) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0f);
        }
    }

    /**
     * Returns the earliest timestamp after t=0 of a keyframe that deviates
     * from the neutral pose, clamped to the clip length, or 0 if none exists.
     */
    private static float resolveBlendFromCurrentOriginStartTime(AnimationClip clip) {
        if (clip == null) {
            return 0.0f;
        }
        // Positive infinity means no active keyframe has been found yet; it survives the loop only
        // when no track has one, and then 0 is returned.
        float firstActive = Float.POSITIVE_INFINITY;
        for (BoneTrack track : clip.getTracks().values()) {
            if (track == null) {
                continue;
            }
            for (Keyframe kf : track.getKeyframes()) {
                if (kf == null) {
                    continue;
                }
                float ts = kf.timeStamp();
                if (ts <= 0.0f) {
                    continue;
                }
                if (isNeutralKeyframe(kf)) {
                    continue;
                }
                firstActive = Math.min(firstActive, ts);
                break; // only the first deviating frame of each track is considered
            }
        }
        if (!Float.isFinite(firstActive)) {
            return 0.0f;
        }
        // Example: tracks whose first deviating keys are at 0.25 and 0.4 give 0.25; if the clip is
        // only 0.2 long, the result is clamped to 0.2.
        return Math.max(0.0f, Math.min(firstActive, clip.getLength()));
    }

    /**
     * A keyframe is neutral when position and rotation are zero and scale is one, each within 1e-4
     * on every axis; a missing vector counts as neutral.
     */
    private static boolean isNeutralKeyframe(Keyframe kf) {
        return isZeroVector(kf.position())
            && isZeroVector(kf.rotationEuler())
            && isIdentityScale(kf.scale());
    }

    private static boolean isZeroVector(Vector3f v) {
        return v == null
            || (Math.abs(v.x) < 1.0e-4f
                && Math.abs(v.y) < 1.0e-4f
                && Math.abs(v.z) < 1.0e-4f);
    }

    /**
     * Scale is compared with 1 rather than 0 using the same tolerance; for example 1.00005 counts
     * as identity and 1.001 does not.
     */
    private static boolean isIdentityScale(Vector3f v) {
        return v == null
            || (Math.abs(v.x - 1.0f) < 1.0e-4f
                && Math.abs(v.y - 1.0f) < 1.0e-4f
                && Math.abs(v.z - 1.0f) < 1.0e-4f);
    }

    /**
     * Adds the value only when it is non-null and non-empty after trimming, so whitespace-only
     * fields are ignored.
     */
    private static void addIfPresent(List<String> names, String value) {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        if (!trimmed.isEmpty()) {
            names.add(trimmed);
        }
    }

    /**
     * Lowercases with the root locale and removes underscores, dashes and spaces, so
     * "Walk_On-Water" and "walkonwater" compare equal; null becomes the empty string. "mining_v2"
     * becomes "miningv2" and is then folded into "mining", so both spellings select the same
     * entries.
     */
    private static String normalizeType(String type) {
        if (type == null) {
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

    private static boolean isGlobalHandEquipType(String type) {
        // No type currently takes the global hand-equip path.
        return false;
    }

    /**
     * Case-insensitive equality of trimmed ids; a null or blank id on either side counts as no
     * match, not as a wildcard.
     */
    private static boolean optionMatchesPreferred(String optionId, String preferredOptionId) {
        if (optionId == null || optionId.isBlank() || preferredOptionId == null || preferredOptionId.isBlank()) {
            return false;
        }
        return optionId.trim().equalsIgnoreCase(preferredOptionId.trim());
    }

    /**
     * Block filter for interaction entries. A null or empty id list lets any block through,
     * subject only to the required state. Otherwise the target's registry id must equal one of the
     * listed ids, and only then are state properties checked. Entries are compared as plain ids;
     * this matcher has no # tag handling.
     */
    private static boolean matchesInteractionBlocks(List<String> blockIds,
                                                    BlockState targetState,
                                                    JsonObject blockState) {
        if (blockIds == null || blockIds.isEmpty()) {
            return matchesBlockState(targetState, blockState);
        }
        if (targetState == null) {
            return false;
        }
        ResourceLocation targetId = BuiltInRegistries.f_256975_.m_7981_(targetState.m_60734_());
        if (targetId == null) {
            return false;
        }
        String targetNamespaced = targetId.toString();
        for (String raw : blockIds) {
            if (raw == null) {
                continue;
            }
            String entry = raw.trim();
            if (entry.isEmpty()) {
                continue;
            }
            // Comparing the parsed id's string rather than the raw text lets different spellings
            // of the same id match; entries the parser rejects (null) are skipped.
            ResourceLocation entryId = ResourceLocation.m_135820_(entry);
            if (entryId == null) {
                continue;
            }
            if (targetNamespaced.equals(entryId.toString())) {
                return matchesBlockState(targetState, blockState);
            }
        }
        return false;
    }

    /**
     * Every listed property must exist on the state and match; a null or empty requirement accepts
     * any state. Names match ignoring case, and the trimmed expected text is compared, ignoring
     * case, with the value's string form, so {"facing": "NORTH"} matches a facing value printed as
     * north. A missing property, or a value that is an object, array or JSON null, rejects the
     * state; blank keys are skipped.
     */
    private static boolean matchesBlockState(BlockState targetState, JsonObject requiredState) {
        if (requiredState == null || requiredState.entrySet().isEmpty()) {
            return true;
        }
        if (targetState == null) {
            return false;
        }
        for (Map.Entry<String, JsonElement> element : requiredState.entrySet()) {
            String key = element.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            String propertyName = key.trim();
            Property<?> property = findProperty(targetState, propertyName);
            if (property == null) {
                return false;
            }
            JsonElement expected = element.getValue();
            if (expected == null || !expected.isJsonPrimitive()) {
                return false;
            }
            String expectedValue = expected.getAsString();
            if (expectedValue == null) {
                return false;
            }
            String actualValue = String.valueOf(targetState.m_61143_(property));
            if (!expectedValue.trim().equalsIgnoreCase(actualValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear case-insensitive scan of the state's properties by name; null when none matches.
     */
    private static Property<?> findProperty(BlockState state, String propertyName) {
        for (Property<?> property : state.m_61147_()) {
            if (property.m_61708_().equalsIgnoreCase(propertyName)) {
                return property;
            }
        }
        return null;
    }

    /**
     * An item filter weighs 100 and each world trigger 1, so any item-restricted entry outranks
     * every entry without one, whatever its trigger count; six triggers give at most 6.
     */
    private static int triggerSpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return 0;
        }
        int score = 0;
        if (entry.items != null && !entry.items.isEmpty()) {
            score += 100;
        }
        if (entry.in_water != null) {
            score += 1;
        }
        if (entry.inside_water != null) {
            score += 1;
        }
        if (entry.block_detection != null) {
            score += 1;
        }
        if (entry.weather_detection != null) {
            score += 1;
        }
        if (entry.time_detection != null) {
            score += 1;
        }
        if (entry.biome_detection != null) {
            score += 1;
        }
        return score;
    }

    private static int entrySpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        return triggerSpecificityScore(entry);
    }

    /**
     * An entry with no triggers matches anywhere, even with no world loaded. With any trigger set,
     * a missing player or world means no match. Every trigger that is set must hold; the checks
     * run in order and stop at the first failure.
     */
    private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return false;
        }
        if (entry.in_water == null
            && entry.inside_water == null
            && entry.block_detection == null
            && entry.weather_detection == null
            && entry.time_detection == null
            && entry.biome_detection == null) {
            return true;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        LocalPlayer player = client.f_91074_;
        ClientLevel world = client.f_91073_;
        if (world == null) {
            return false;
        }

        if (entry.in_water != null) {
            // in_water uses the wider contact test in isInWaterContact, while inside_water relies
            // only on the player's own fluid check. Each set flag must equal the measured state,
            // so false requires being out of water.
            boolean inWater = isInWaterContact(world, player);
            if (entry.in_water.booleanValue() != inWater) {
                return false;
            }
        }
        if (entry.inside_water != null) {
            boolean insideWater = player.m_204029_(FluidTags.f_13131_);
            if (entry.inside_water.booleanValue() != insideWater) {
                return false;
            }
        }
        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, world)) {
            return false;
        }
        if (entry.time_detection != null && !matchesTime(entry.time_detection, world)) {
            return false;
        }
        if (entry.block_detection != null && !matchesBlock(entry.block_detection, world, player.m_20183_())) {
            return false;
        }
        return entry.biome_detection == null || matchesBiome(entry.biome_detection, world, player.m_20183_());
    }

    /**
     * True when the player's own checks report water. Otherwise it probes a 3x3 grid of points 0.3
     * blocks apart at three heights (0.05, 0.6 and 1.1 above the feet), 27 points in all, and
     * returns on the first block whose fluid has the water tag. The side offsets can reach a
     * neighbouring block, so water beside the player counts too.
     */
    private static boolean isInWaterContact(Level world,
                                            Player player) {
        if (world == null || player == null) {
            return false;
        }
        if (player.m_20069_() || player.m_204029_(FluidTags.f_13131_)) {
            return true;
        }

        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        double[] samplesY = {y + 0.05D, y + 0.60D, y + 1.10D};
        double[] offsetsX = {0.0D, -0.30D, 0.30D};
        double[] offsetsZ = {0.0D, -0.30D, 0.30D};
        for (double sampleY : samplesY) {
            for (double offsetX : offsetsX) {
                for (double offsetZ : offsetsZ) {
                    BlockPos samplePos = BlockPos.m_274561_(x + offsetX, sampleY, z + offsetZ);
                    if (world.m_6425_(samplePos).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each field that is set must agree. clear means neither raining nor thundering, and when
     * clear is set it decides the result once the other two checks pass. A null detection or world
     * matches.
     */
    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection detection,
                                          Level world) {
        if (detection == null || world == null) {
            return true;
        }
        boolean raining = world.m_46471_();
        boolean thundering = world.m_46470_();
        if (detection.raining != null && detection.raining.booleanValue() != raining) {
            return false;
        }
        if (detection.thundering != null && detection.thundering.booleanValue() != thundering) {
            return false;
        }
        if (detection.clear != null) {
            boolean clear = !raining && !thundering;
            return detection.clear.booleanValue() == clear;
        }
        return true;
    }

    /**
     * A range list with at least two values overrides min and max. A negative bound is open, and
     * two open bounds match any time. The world time is taken modulo 24000; when min exceeds max
     * the window wraps past the day's end, so min 13000 and max 1000 match 20000 and 500 but not
     * 5000.
     */
    private static boolean matchesTime(PunchyTuningConfig.TimeDetection detection,
                                       Level world) {
        if (detection == null || world == null) {
            return true;
        }
        int min = detection.min != null ? detection.min : -1;
        int max = detection.max != null ? detection.max : -1;
        if (detection.range != null && detection.range.size() >= 2) {
            min = detection.range.get(0);
            max = detection.range.get(1);
        }
        if (min < 0 && max < 0) {
            return true;
        }
        int dayTicks = (int) (world.m_46468_() % 24000L);
        if (min < 0) {
            return dayTicks <= max;
        }
        if (max < 0) {
            return dayTicks >= min;
        }
        if (min <= max) {
            return dayTicks >= min && dayTicks <= max;
        }
        return dayTicks >= min || dayTicks <= max;
    }

    /**
     * Looks for a listed block or #tag at the player's position shifted by the offsets; the blocks
     * list takes priority over the single block field. Radius 0 checks only the anchor, while
     * radius r scans a cube of side 2r+1 (radius 2 reads 125 positions) and stops at the first
     * match. A negative radius counts as 0, and an empty list matches.
     */
    private static boolean matchesBlock(PunchyTuningConfig.BlockDetection detection,
                                        Level world,
                                        BlockPos basePos) {
        if (detection == null || world == null || basePos == null) {
            return true;
        }
        List<String> blockIds = detection.blocks;
        if ((blockIds == null || blockIds.isEmpty()) && detection.block != null) {
            blockIds = List.of(detection.block);
        }
        if (blockIds == null || blockIds.isEmpty()) {
            return true;
        }

        int radius = detection.radius != null ? Math.max(0, detection.radius.intValue()) : 0;
        int offX = detection.offsetX != null ? detection.offsetX.intValue() : 0;
        int offY = detection.offsetY != null ? detection.offsetY.intValue() : 0;
        int offZ = detection.offsetZ != null ? detection.offsetZ.intValue() : 0;
        BlockPos anchor = basePos.m_7918_(offX, offY, offZ);
        if (radius == 0) {
            return matchesBlockList(world.m_8055_(anchor), blockIds);
        }

        // One mutable position is reused for every probe instead of a new position per cell.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.m_122178_(anchor.m_123341_() + dx, anchor.m_123342_() + dy, anchor.m_123343_() + dz);
                    if (matchesBlockList(world.m_8055_(cursor), blockIds)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same anchor, offset, radius and empty-list rules as matchesBlock, applied to biome ids and
     * #biome tags.
     */
    private static boolean matchesBiome(PunchyTuningConfig.BiomeDetection detection,
                                        Level world,
                                        BlockPos basePos) {
        if (detection == null || world == null || basePos == null) {
            return true;
        }
        List<String> biomeIds = detection.biomes;
        if ((biomeIds == null || biomeIds.isEmpty()) && detection.biome != null) {
            biomeIds = List.of(detection.biome);
        }
        if (biomeIds == null || biomeIds.isEmpty()) {
            return true;
        }

        int radius = detection.radius != null ? Math.max(0, detection.radius.intValue()) : 0;
        int offX = detection.offsetX != null ? detection.offsetX.intValue() : 0;
        int offY = detection.offsetY != null ? detection.offsetY.intValue() : 0;
        int offZ = detection.offsetZ != null ? detection.offsetZ.intValue() : 0;
        BlockPos anchor = basePos.m_7918_(offX, offY, offZ);
        if (radius == 0) {
            return matchesBiomeList(world, anchor, biomeIds);
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.m_122178_(anchor.m_123341_() + dx, anchor.m_123342_() + dy, anchor.m_123343_() + dz);
                    if (matchesBiomeList(world, cursor, biomeIds)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A leading # makes the rest a biome tag checked against the biome holder; otherwise the id is
     * compared as a registry key. Unparsable entries are skipped, and any single hit returns true.
     */
    private static boolean matchesBiomeList(Level world,
                                            BlockPos pos,
                                            List<String> biomeIds) {
        if (world == null || pos == null || biomeIds == null || biomeIds.isEmpty()) {
            return false;
        }
        Holder<net.minecraft.world.level.biome.Biome> biome = world.m_204166_(pos);
        for (String raw : biomeIds) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            String id = raw.trim();
            if (id.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.m_135820_(id.substring(1));
                if (tagId != null) {
                    TagKey<net.minecraft.world.level.biome.Biome> tag =
                        TagKey.m_203882_(Registries.f_256952_, tagId);
                    if (biome.m_203656_(tag)) {
                        return true;
                    }
                }
            } else {
                ResourceLocation biomeId = ResourceLocation.m_135820_(id);
                if (biomeId == null) {
                    continue;
                }
                ResourceKey<net.minecraft.world.level.biome.Biome> key =
                    ResourceKey.m_135785_(Registries.f_256952_, biomeId);
                if (biome.m_203565_(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same # tag or plain id rule as for biomes; if the state's block has no registry id, only tag
     * entries can match.
     */
    private static boolean matchesBlockList(BlockState state, List<String> blockIds) {
        if (state == null || blockIds == null || blockIds.isEmpty()) {
            return false;
        }
        ResourceLocation stateId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String stateNamespaced = stateId == null ? null : stateId.toString();
        for (String raw : blockIds) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            String id = raw.trim();
            if (id.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.m_135820_(id.substring(1));
                if (tagId != null) {
                    TagKey<net.minecraft.world.level.block.Block> tag =
                        TagKey.m_203882_(Registries.f_256747_, tagId);
                    if (state.m_204336_(tag)) {
                        return true;
                    }
                }
            } else {
                ResourceLocation entryId = ResourceLocation.m_135820_(id);
                if (entryId != null && stateNamespaced != null && stateNamespaced.equals(entryId.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty stack never matches. # entries are item tags tested on the stack; other entries
     * must equal the stack item's registry id after parsing. One match is enough.
     */
    private static boolean matchesItemList(ItemStack stack, List<String> items) {
        if (stack == null || stack.m_41619_() || items == null || items.isEmpty()) {
            return false;
        }
        ResourceLocation currentId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (currentId == null) {
            return false;
        }
        String currentNamespaced = currentId.toString();
        for (String raw : items) {
            if (raw == null) {
                continue;
            }
            String entry = raw.trim();
            if (entry.isEmpty()) {
                continue;
            }
            if (entry.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.m_135820_(entry.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<net.minecraft.world.item.Item> itemTag = TagKey.m_203882_(Registries.f_256913_, tagId);
                if (stack.m_204117_(itemTag)) {
                    return true;
                }
                continue;
            }
            ResourceLocation entryId = ResourceLocation.m_135820_(entry);
            if (entryId != null && currentNamespaced.equals(entryId.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result of resolveNamedOrTypeFallback: the clip may be null; entry is the entry actually
     * used, or null when it was dropped for a mismatched mix option; resolvedName is the name
     * tried or the fallback clip's name; usedTypeFallback marks a clip taken from the type
     * fallback.
     */
    record ClipLookup(AnimationClip clip,
                      PunchyTuningConfig.CustomAnimationEntry entry,
                      String resolvedName,
                      boolean usedTypeFallback) {
    }
}
