/*
 * Holds one animation clip: keyframe tracks keyed by bone name, effect tags active for the whole
 * clip, and two time-sorted cue timelines, one for effects and one for sounds. The query methods
 * read the timelines through TreeMap range views, and a cue counts as reached once the time meets
 * or passes its timestamp. copyOf and merge build new clips with freshly copied tracks and
 * keyframe vectors. merge lets an overlay clip override a base clip's defined fields and bone
 * tracks, and unions the effects and cues of both clips.
 */
package punchy.client.animation.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class AnimationClip {
    private final String name;
    private final float length;
    private final boolean loop;

    /**
     * Holds one track per bone name; adding a track for a bone that already has one replaces the
     * earlier track.
     */
    private final Map<String, BoneTrack> tracks = new HashMap<>();
    /**
     * These effects have no timestamp, so isEffectActive and getActiveEffects treat them as active
     * at every time.
     */
    private final Set<String> effects = new HashSet<>();
    // Whether the pose should be held on the last frame.
    private boolean holdOnLastFrame = false;
    /**
     * Effect cues are keyed by ascending timestamp, and each set keeps the order in which its
     * effects were added.
     */
    private final TreeMap<Float, Set<String>> timelineEffects = new TreeMap<>();
    /**
     * Sound cues are keyed by timestamp; each set here is a HashSet, so the names at one timestamp
     * have no defined order.
     */
    private final TreeMap<Float, Set<String>> soundEffects = new TreeMap<>();

    /** True if {@code length} was explicitly defined (including 0). */
    private boolean lengthDefined;
    /** True if {@code loop} was explicitly defined. */
    private boolean loopDefined;

    /**
     * length and loop take the given values, but lengthDefined and loopDefined stay false until
     * set, and merge reads those flags to decide whether this clip overrides a base.
     */
    public AnimationClip(String name, float length, boolean loop) {
        this.name = name;
        this.length = length;
        this.loop = loop;
    }

    public void addTrack(BoneTrack track) {
        tracks.put(track.getBoneName(), track);
    }

    public BoneTrack getTrack(String boneName) {
        return tracks.get(boneName);
    }

    /**
     * Returns the live map, so changes a caller makes to it alter this clip's tracks.
     */
    public java.util.Map<String, BoneTrack> getTracks() {
        return tracks;
    }

    public float getLength() {
        return length;
    }

    public boolean isLoop() {
        return loop;
    }

    public String getName() {
        return name;
    }

    public void setHoldOnLastFrame(boolean holdOnLastFrame) {
        this.holdOnLastFrame = holdOnLastFrame;
    }

    public boolean isHoldOnLastFrame() {
        return holdOnLastFrame;
    }

    public void setLengthDefined(boolean lengthDefined) {
        this.lengthDefined = lengthDefined;
    }

    /** Whether {@code length} was explicitly defined. */
    public boolean isLengthDefined() {
        return lengthDefined;
    }

    public void setLoopDefined(boolean loopDefined) {
        this.loopDefined = loopDefined;
    }

    /** Whether {@code loop} was explicitly defined. */
    public boolean isLoopDefined() {
        return loopDefined;
    }

    public void addEffect(String effect) {
        if (effect == null || effect.isEmpty()) return;
        effects.add(effect);
    }

    public boolean hasEffect(String effect) {
        return effect != null && effects.contains(effect);
    }

    public java.util.Set<String> getEffects() {
        return java.util.Collections.unmodifiableSet(effects);
    }

    public void addTimelineEffect(float time, String effect) {
        if (effect == null || effect.isEmpty()) return;
        // Keys must match exactly as floats, so cues at 0.5f and 0.50001f form two separate
        // entries.
        timelineEffects.computeIfAbsent(time, k -> new LinkedHashSet<>()).add(effect);
    }

    public void addSoundEffect(float time, String effect) {
        if (effect == null || effect.isEmpty()) return;
        soundEffects.computeIfAbsent(time, k -> new HashSet<>()).add(effect);
    }

    /**
     * Returns sound cues in {@code (startTimeExclusive, endTimeInclusive]}, with both bounds clamped to >= 0.
     * Caller owns de-dup logic; this method simply exposes the timeline.
     */
    public NavigableMap<Float, Set<String>> getSoundEffectsBetween(float startTimeExclusive, float endTimeInclusive) {
        if (soundEffects.isEmpty()) return java.util.Collections.emptyNavigableMap();
        // Negative bounds clamp to 0, so a window of (-1, 0.2] becomes (0, 0.2], which excludes a
        // cue at time 0.
        float s = Math.max(0f, startTimeExclusive);
        float e = Math.max(0f, endTimeInclusive);
        // A window that is still reversed after clamping yields nothing; this method does no
        // wrap-around.
        if (e < s) return java.util.Collections.emptyNavigableMap();
        return Collections.unmodifiableNavigableMap(soundEffects.subMap(s, false, e, true));
    }

    /**
     * Returns sound effects scheduled at exactly the given timestamp.
     */
    public Set<String> getSoundEffectsAt(float time) {
        if (soundEffects.isEmpty()) return Collections.emptySet();
        // The lookup uses exact float equality on the timestamp key.
        Set<String> s = soundEffects.get(time);
        if (s == null || s.isEmpty()) return Collections.emptySet();
        return Collections.unmodifiableSet(s);
    }

    /**
     * Returns true if the given effect appears anywhere in this clip (top-level effects or any timeline effect).
     * This is independent of activation time.
     */
    public boolean hasEffectAny(String effect) {
        if (effect == null || effect.isEmpty()) return false;
        if (effects.contains(effect)) return true;
        for (Set<String> s : timelineEffects.values()) {
            if (s.contains(effect)) return true;
        }
        return false;
    }

    public boolean isEffectActive(String effect, float time) {
        if (effect == null || effect.isEmpty()) return false;
        if (effects.contains(effect)) return true;
        // The inclusive headMap covers all cues at or before time, so a cue at 0.5 stays active
        // from time 0.5 to the end of the clip.
        for (Map.Entry<Float, Set<String>> entry : timelineEffects.headMap(time, true).entrySet()) {
            if (entry.getValue().contains(effect)) return true;
        }
        return false;
    }

    public java.util.Set<String> getActiveEffects(float time) {
        // Starting from a copy keeps the effects field unchanged, and the caller gets a fresh
        // mutable set.
        HashSet<String> active = new HashSet<>(effects);
        for (Set<String> s : timelineEffects.headMap(time, true).values()) {
            active.addAll(s);
        }
        return active;
    }

    public Iterable<Map.Entry<Float, Set<String>>> getTimelineEffectsUpTo(float time) {
        NavigableMap<Float, Set<String>> headMap = timelineEffects.headMap(time, true);
        // The map is wrapped read-only so callers cannot remove or replace cues through the
        // returned entries.
        return Collections.unmodifiableNavigableMap(headMap).entrySet();
    }

    public NavigableMap<Float, Set<String>> getTimelineEffects() {
        return Collections.unmodifiableNavigableMap(timelineEffects);
    }

    /**
     * Returns true if {@code effect} appears in any timeline cue with timestamp in
     * {@code (startTimeExclusive, endTimeInclusive]}. Unlike {@link #isEffectActive}, this is
     * purely time-range based and never considers top-level active-forever effects.
     */
    public boolean hasEffectTriggeredBetween(String effect, float startTimeExclusive, float endTimeInclusive) {
        if (effect == null || effect.isEmpty() || timelineEffects.isEmpty()) return false;
        // Reversed bounds mean the window crossed the loop end. For example, start 0.9 and end 0.1
        // checks (0.9, MAX_VALUE] and then (-infinity, 0.1].
        if (endTimeInclusive < startTimeExclusive) {
            // Treat as wrap-around.
            return hasEffectTriggeredBetween(effect, startTimeExclusive, Float.MAX_VALUE)
                    || hasEffectTriggeredBetween(effect, Float.NEGATIVE_INFINITY, endTimeInclusive);
        }
        // The start is excluded and the end included, so consecutive windows such as (0, 0.5] and
        // (0.5, 1] report a cue at 0.5 only once.
        NavigableMap<Float, Set<String>> sub = timelineEffects.subMap(startTimeExclusive, false, endTimeInclusive, true);
        for (Set<String> s : sub.values()) {
            if (s.contains(effect)) return true;
        }
        return false;
    }

    /**
     * Returns the latest timeline timestamp <= {@code time} where {@code effect} appears, or NaN if none.
     */
    public float getLastEffectTime(String effect, float time) {
        if (effect == null || effect.isEmpty() || timelineEffects.isEmpty()) return Float.NaN;
        float last = Float.NaN;
        // Cues are walked in ascending order and each match overwrites last, so the latest match
        // wins. With cues at 0.2 and 0.6, time 0.7 gives 0.6 and time 0.5 gives 0.2.
        for (Map.Entry<Float, Set<String>> entry : timelineEffects.headMap(time, true).entrySet()) {
            if (entry.getValue().contains(effect)) last = entry.getKey();
        }
        return last;
    }

    public NavigableMap<Float, Set<String>> getSoundEffects() {
        return Collections.unmodifiableNavigableMap(soundEffects);
    }

    public static AnimationClip copyOf(AnimationClip source) {
        if (source == null) return null;
        // The defined flags are copied along with the values, so the copy overrides a base in
        // merge exactly as the source would.
        AnimationClip copy = new AnimationClip(source.getName(), source.getLength(), source.isLoop());
        copy.setHoldOnLastFrame(source.isHoldOnLastFrame());
        copy.setLengthDefined(source.isLengthDefined());
        copy.setLoopDefined(source.isLoopDefined());
        for (BoneTrack track : source.getTracks().values()) {
            if (track == null) continue;
            copy.addTrack(copyTrack(track));
        }
        for (String effect : source.getEffects()) {
            copy.addEffect(effect);
        }
        for (Map.Entry<Float, Set<String>> entry : source.getTimelineEffects().entrySet()) {
            // Each cue is re-added through addTimelineEffect, so every copied timestamp gets its
            // own new set and shares none with the source.
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            for (String effect : entry.getValue()) {
                copy.addTimelineEffect(entry.getKey(), effect);
            }
        }
        for (Map.Entry<Float, Set<String>> entry : source.getSoundEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            for (String effect : entry.getValue()) {
                copy.addSoundEffect(entry.getKey(), effect);
            }
        }
        return copy;
    }

    public static AnimationClip merge(AnimationClip base, AnimationClip overlay) {
        // When one side is null the result is a copy of the other; when both are null, copyOf
        // returns null.
        if (overlay == null) return copyOf(base);
        if (base == null) return copyOf(overlay);

        // A null or blank overlay name falls back to the base name.
        String mergedName = overlay.getName() != null && !overlay.getName().isBlank()
                ? overlay.getName()
                : base.getName();
        // The overlay length applies only if it was explicitly defined. An overlay that set length
        // 0 still overrides, while one that left length undefined inherits the base length.
        float mergedLength = overlay.isLengthDefined() ? overlay.getLength() : base.getLength();
        boolean mergedLoop = overlay.isLoopDefined() ? overlay.isLoop() : base.isLoop();
        AnimationClip merged = new AnimationClip(mergedName, mergedLength, mergedLoop);
        // The merged clip counts a field as defined if either input defined it, so the result can
        // in turn override a later base.
        merged.setLengthDefined(base.isLengthDefined() || overlay.isLengthDefined());
        merged.setLoopDefined(base.isLoopDefined() || overlay.isLoopDefined());
        // holdOnLastFrame follows the overlay only when the overlay defined loop; otherwise the
        // base's value is kept.
        merged.setHoldOnLastFrame(overlay.isLoopDefined() ? overlay.isHoldOnLastFrame() : base.isHoldOnLastFrame());

        for (BoneTrack track : base.getTracks().values()) {
            if (track == null) continue;
            merged.addTrack(copyTrack(track));
        }
        // Overlay tracks are added after base tracks, so for a bone present in both clips the
        // overlay's track replaces the base's.
        for (BoneTrack track : overlay.getTracks().values()) {
            if (track == null) continue;
            merged.addTrack(copyTrack(track));
        }

        for (String effect : base.getEffects()) {
            merged.addEffect(effect);
        }
        for (String effect : overlay.getEffects()) {
            merged.addEffect(effect);
        }

        // Cues from both clips are unioned per timestamp, and duplicates at the same time collapse
        // because each timestamp holds a set.
        mergeTimedEffectsInto(merged, base.getTimelineEffects(), false);
        mergeTimedEffectsInto(merged, overlay.getTimelineEffects(), false);

        mergeTimedEffectsInto(merged, base.getSoundEffects(), true);
        mergeTimedEffectsInto(merged, overlay.getSoundEffects(), true);
        return merged;
    }

    /**
     * sound selects which of the target's two timelines receives the cues.
     */
    private static void mergeTimedEffectsInto(AnimationClip target, NavigableMap<Float, Set<String>> source, boolean sound) {
        if (target == null || source == null || source.isEmpty()) return;
        for (Map.Entry<Float, Set<String>> entry : source.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            for (String effect : entry.getValue()) {
                if (sound) {
                    target.addSoundEffect(entry.getKey(), effect);
                } else {
                    target.addTimelineEffect(entry.getKey(), effect);
                }
            }
        }
    }

    /**
     * The new track is built from copied keyframes, so it shares no keyframe objects with the
     * source.
     */
    private static BoneTrack copyTrack(BoneTrack source) {
        BoneTrack copy = new BoneTrack(source.getBoneName());
        for (Keyframe keyframe : source.getKeyframes()) {
            copy.addKeyframe(copyKeyframe(keyframe));
        }
        return copy;
    }

    private static Keyframe copyKeyframe(Keyframe source) {
        // JOML vectors and quaternions are mutable, so each non-null one is copied to keep the new
        // clip independent, and null fields stay null. The timestamp, interpolation and
        // expressions are passed through unchanged.
        Vector3f position = source.position() == null ? null : new Vector3f(source.position());
        Vector3f rotationEuler = source.rotationEuler() == null ? null : new Vector3f(source.rotationEuler());
        Quaternionf rotation = source.rotation() == null ? null : new Quaternionf(source.rotation());
        Vector3f scale = source.scale() == null ? null : new Vector3f(source.scale());
        return new Keyframe(
                source.timeStamp(),
                position,
                rotationEuler,
                rotation,
                scale,
                source.interpolation(),
                source.positionV2() == null ? null : new Vector3f(source.positionV2()),
                source.rotationPreEulerV2() == null ? null : new Vector3f(source.rotationPreEulerV2()),
                source.rotationPostEulerV2() == null ? null : new Vector3f(source.rotationPostEulerV2()),
                source.positionExpression(),
                source.rotationExpression(),
                source.scaleExpression()
        );
    }
}
