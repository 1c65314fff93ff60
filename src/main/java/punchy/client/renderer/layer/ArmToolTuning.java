/*
 * Keeps per-hand transforms for held tools at three levels: one global profile, one profile per
 * tool kind, and optional per-item entries keyed by registry id. Kind and item entries are stored
 * as deltas against a base: scale and offsets as differences, rotations as absolute values. Edit
 * methods (apply, commitKind, applySpecific, commitSpecific) rebuild the delta from the edited
 * profile, and refresh methods rebuild the visible profile from the base plus that delta.
 * resolveProfile picks an item entry first and falls back to the kind profile. All state is static
 * and is filled by resetDefaults from the static initializer, which must run after the maps are
 * created.
 */
package punchy.client.renderer.layer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class ArmToolTuning {
    private ArmToolTuning() {}

    /** Transform values (scale, offset, rotation) applied to a held tool. */
    public static final class Profile {
        public float scale;      // uniform scale
        public float offX, offY, offZ; // offsets
        public float rotX, rotY, rotZ; // rotations
        public Profile(float s, float x, float y, float z, float rx, float ry, float rz) {
            this.scale = s;
            this.offX = x; this.offY = y; this.offZ = z;
            this.rotX = rx; this.rotY = ry; this.rotZ = rz;
        }
        /**
         * Example: offX 0.1, rotY 15, rotZ -5 becomes offX -0.1, rotY -15, rotZ 5, with the other
         * four values copied unchanged.
         */
        public Profile mirror() {
            // Mirror X offset, Y and Z rotation; keep scale, Y/Z offsets and X rotation
            return new Profile(this.scale, -this.offX, this.offY, this.offZ, this.rotX, -this.rotY, -this.rotZ);
        }

        /**
         * Copies field by field into this object, so anyone holding this instance sees the new
         * values.
         */
        public void copyFrom(Profile other) {
            this.scale = other.scale;
            this.offX = other.offX;
            this.offY = other.offY;
            this.offZ = other.offZ;
            this.rotX = other.rotX;
            this.rotY = other.rotY;
            this.rotZ = other.rotZ;
        }
    }

    /**
     * Delta for one kind or item in one hand. The commit methods write scale and offsets as
     * differences from the base and rotations as absolute values. Fresh instances are all zero, so
     * a refresh from one yields the base scale and offsets with zero rotation.
     */
    private static final class TransformOverride {
        float scale;
        float offX;
        float offY;
        float offZ;
        float rotX;
        float rotY;
        float rotZ;

        void set(Profile base, Profile target) {
            this.scale = target.scale - base.scale;
            this.offX = target.offX - base.offX;
            this.offY = target.offY - base.offY;
            this.offZ = target.offZ - base.offZ;
            this.rotX = target.rotX - base.rotX;
            this.rotY = target.rotY - base.rotY;
            this.rotZ = target.rotZ - base.rotZ;
        }
    }

    // Global profiles per hand.
    private static Profile RIGHT_GLOBAL;
    private static Profile LEFT_GLOBAL;

    /** Restores all global/per-kind profiles to their default values and clears item specifics. */
    public static void resetDefaults() {
        // Defaults are unit scale and all zero offsets and rotations.
        RIGHT_GLOBAL = new Profile(1.0F, 0, 0, 0, 0.0F, 0, 0);
        LEFT_GLOBAL = RIGHT_GLOBAL.mirror(); // Left = mirror of right

        PROFILES_RIGHT.clear();
        PROFILES_LEFT.clear();
        OVERRIDES_RIGHT.clear();
        OVERRIDES_LEFT.clear();
        ATTACHED_RIGHT.clear();
        ATTACHED_LEFT.clear();

        // Each kind gets its own copy of the global profile, so editing a kind object never
        // changes the global one. Each kind also gets a zeroed delta and starts attached.
        for (var kind : PlayerArmModelLayer.ToolKind.values()) {
            PROFILES_RIGHT.put(kind, copyProfile(RIGHT_GLOBAL));
            PROFILES_LEFT.put(kind, copyProfile(LEFT_GLOBAL));
            OVERRIDES_RIGHT.put(kind, new TransformOverride());
            OVERRIDES_LEFT.put(kind, new TransformOverride());
            ATTACHED_RIGHT.put(kind, Boolean.TRUE);
            ATTACHED_LEFT.put(kind, Boolean.TRUE);
        }

        ITEM_SPECIFICS.clear();
    }

    /** Returns true if the global profile still drives the given family (not detached). */
    public static boolean isKindAttached(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        // A null kind stands for the global profile, which is always treated as attached. A kind
        // missing from the map also counts as attached.
        if (kind == null) return true;
        return (leftHand ? ATTACHED_LEFT : ATTACHED_RIGHT).getOrDefault(kind, Boolean.TRUE);
    }

    /** Marks the family as detached; refreshes then apply its stored override on top of the global profile. */
    public static void markKindDetached(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        // The stored profile is not recomputed here; it keeps its current values until the next
        // refresh rebuilds it from global plus delta.
        if (kind == null) return;
        (leftHand ? ATTACHED_LEFT : ATTACHED_RIGHT).put(kind, Boolean.FALSE);
    }

    /** Marks the family as following the global profile again, even if an override exists. */
    public static void markKindAttached(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        if (kind == null) return;
        (leftHand ? ATTACHED_LEFT : ATTACHED_RIGHT).put(kind, Boolean.TRUE);
        // Refreshing at once makes the kind take the global values right away. Its stored delta is
        // left in place for a later detach.
        refreshKind(kind, leftHand);
    }

    /**
     * Returns the live stored object, not a copy; a null kind yields the global profile itself.
     * Direct edits take effect for rendering but do not update the delta until commitKind runs.
     */
    public static Profile get(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        if (kind == null) return getGlobal(leftHand);
        return (leftHand ? PROFILES_LEFT : PROFILES_RIGHT).get(kind);
    }

    public static Profile getGlobal(boolean leftHand) {
        return leftHand ? LEFT_GLOBAL : RIGHT_GLOBAL;
    }

    /** Applies profile edits to either the per-family entry or the global profile depending on mode. */
    public static void apply(PlayerArmModelLayer.ToolKind kind, boolean leftHand, Profile p) {
        if (p == null) return;
        if (kind == null) {
            applyGlobal(leftHand, p);
            return;
        }
        // After copying in the values, the delta is recomputed from them. An attached kind still
        // loses these values on the next global refresh; they persist only while the kind is
        // detached.
        Profile dst = get(kind, leftHand);
        if (dst != null) {
            dst.copyFrom(p);
            commitKind(kind, leftHand);
        }
    }

    /** Copies the provided values into the global profile and refreshes all family entries. */
    public static void applyGlobal(boolean leftHand, Profile p) {
        if (p == null) return;
        // Writes into the existing global object rather than replacing it, so references from
        // getGlobal stay valid.
        getGlobal(leftHand).copyFrom(p);
        // Attached kinds then copy the new global; detached kinds are rebuilt as new global plus
        // their delta. Item entries are not touched here and catch up when resolveProfile
        // refreshes them.
        refresh(leftHand);
    }

    /** Pushes the active global profile to all family entries without changing values. */
    public static void commitGlobal(boolean leftHand) {
        // Use after editing the object from getGlobal directly, so the kind profiles pick up those
        // edits.
        refresh(leftHand);
    }

    public static Profile snapshot(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        var s = get(kind, leftHand);
        // Returns a detached copy, so callers can edit it and pass it back through apply without
        // touching stored state.
        return copyProfile(s);
    }

    public static Profile snapshotGlobal(boolean leftHand) {
        return snapshot(null, leftHand);
    }

    private static Profile copyProfile(Profile src) {
        return new Profile(src.scale, src.offX, src.offY, src.offZ, src.rotX, src.rotY, src.rotZ);
    }

    /**
     * Example: global scale 1.0, offX 0; kind scale 1.2, offX 0.05, rotY 30 gives delta scale 0.2,
     * offX 0.05, rotY 30. If the global scale later becomes 1.5, a detached kind refreshes to 1.7
     * while rotY stays 30.
     */
    public static void commitKind(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        final Profile base = getGlobal(leftHand);
        // Assumes a non-null kind that is present in the maps; a null kind would resolve to the
        // global profile but has no delta entry.
        final Profile dst = get(kind, leftHand);
        final TransformOverride override = getOverride(kind, leftHand);
        override.scale = dst.scale - base.scale;
        override.offX = dst.offX - base.offX;
        override.offY = dst.offY - base.offY;
        override.offZ = dst.offZ - base.offZ;
        override.rotX = dst.rotX;
        override.rotY = dst.rotY;
        override.rotZ = dst.rotZ;
    }

    private static TransformOverride getOverride(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        return (leftHand ? OVERRIDES_LEFT : OVERRIDES_RIGHT).get(kind);
    }

    private static void refresh(boolean leftHand) {
        for (var kind : PlayerArmModelLayer.ToolKind.values()) refreshKind(kind, leftHand);
    }

    private static void refreshKind(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        final Profile dst = get(kind, leftHand);
        final Profile base = getGlobal(leftHand);
        // The global profile is the base for every kind, so the result depends on the global being
        // set first.
        if (dst == null || base == null) return;
        if (isKindAttached(kind, leftHand)) {
            // While attached, the delta is ignored entirely, rotation included.
            dst.copyFrom(base);
            return;
        }
        final TransformOverride override = getOverride(kind, leftHand);
        if (override == null) return;
        dst.scale = base.scale + override.scale;
        dst.offX = base.offX + override.offX;
        dst.offY = base.offY + override.offY;
        dst.offZ = base.offZ + override.offZ;
        // Rotations come from the delta as stored, so changing the global rotation never moves a
        // detached kind.
        dst.rotX = override.rotX;
        dst.rotY = override.rotY;
        dst.rotZ = override.rotZ;
    }

    private static void refreshSpecifics(boolean leftHand) {
        ITEM_SPECIFICS.values().forEach(entry -> refreshSpecificEntry(entry, leftHand));
    }

    private static void refreshSpecifics(PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        ITEM_SPECIFICS.values().forEach(entry -> {
            if (entry != null && entry.kind == kind) {
                refreshSpecificEntry(entry, leftHand);
            }
        });
    }

    private static Profile getSpecificBase(boolean leftHand) {
        Profile global = getGlobal(leftHand);
        // The fallback returns unit scale and zero offsets if no global profile is set yet.
        if (global == null) return new Profile(1f, 0, 0, 0, 0f, 0f, 0f);
        // Specifics never inherit the global rotation; they keep their item-specific rotation.
        return new Profile(global.scale, global.offX, global.offY, global.offZ, 0f, 0f, 0f);
    }

    private static void refreshSpecificEntry(SpecificEntry entry, boolean leftHand) {
        if (entry == null) return;
        Profile dst = entry.get(leftHand);
        if (dst == null) return;
        Profile base = getSpecificBase(leftHand);
        if (base == null) return;
        // Each entry creates both deltas when it is built, so this is never null.
        TransformOverride override = entry.getOverride(leftHand);
        // Same rebuild as refreshKind for a detached kind, but against the rotation-free specific
        // base.
        dst.scale = base.scale + override.scale;
        dst.offX = base.offX + override.offX;
        dst.offY = base.offY + override.offY;
        dst.offZ = base.offZ + override.offZ;
        dst.rotX = override.rotX;
        dst.rotY = override.rotY;
        dst.rotZ = override.rotZ;
    }

    public static void commitSpecific(ResourceLocation id, boolean leftHand) {
        if (id == null) return;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        if (entry == null) return;
        Profile profile = entry.get(leftHand);
        if (profile == null) return;
        Profile base = getSpecificBase(leftHand);
        if (base == null) return;
        TransformOverride override = entry.getOverride(leftHand);
        // Scale and offsets become differences from the current global; rotations are stored as
        // they are. The refresh below then rebuilds the same values, and the prune runs last so an
        // entry with no profile for either hand is dropped.
        override.scale = profile.scale - base.scale;
        override.offX = profile.offX - base.offX;
        override.offY = profile.offY - base.offY;
        override.offZ = profile.offZ - base.offZ;
        override.rotX = profile.rotX;
        override.rotY = profile.rotY;
        override.rotZ = profile.rotZ;
        refreshSpecificEntry(entry, leftHand);
        pruneSpecificEntry(id);
    }

    private static ResourceLocation idFor(ItemStack stack) {
        // Returns null for a null stack or one the m_41619_ check accepts; otherwise returns the
        // registry key of the stack's m_41720_ result.
        if (stack == null || stack.m_41619_()) return null;
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    }

    public static Profile resolveProfile(ItemStack stack, PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        ResourceLocation id = idFor(stack);
        if (id != null) {
            SpecificEntry entry = ITEM_SPECIFICS.get(id);
            if (entry != null) {
                Profile profile = entry.get(leftHand);
                if (profile != null) {
                    // Specifics stay relative to their global, updating scale/offset
                    // deltas immediately so changes to the global profile reflect instantly.
                    refreshSpecificEntry(entry, leftHand);
                    return profile;
                }
            }
        }
        // Falls back when the stack has no id, no entry, or no profile for this hand; a null kind
        // then returns the global profile.
        return get(kind, leftHand);
    }

    public static PlayerArmModelLayer.ToolKind resolveSpecificKind(ResourceLocation id) {
        if (id == null) return null;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        // Null when the id has no entry, or when the entry was created with a null kind.
        return (entry != null) ? entry.kind : null;
    }

    public static boolean hasSpecificProfile(ItemStack stack, boolean leftHand) {
        final ResourceLocation id = idFor(stack);
        if (id == null) return false;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        // An entry may hold a profile for only one hand, so this check is per hand.
        return entry != null && entry.get(leftHand) != null;
    }

    /** Applies specific profiles for an item; pass nulls to clear a hand. */
    public static void applySpecific(ResourceLocation id, PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
        // A null kind rejects the whole call, including clearing.
        if (id == null || kind == null) return;
        if (right == null && left == null) {
            ITEM_SPECIFICS.remove(id);
            return;
        }
        // An existing entry is reused, so its delta objects stay the same instances.
        final SpecificEntry entry = ITEM_SPECIFICS.computeIfAbsent(id, ignored -> new SpecificEntry(kind));
        entry.kind = kind;
        // Stores copies, so later changes to the caller's objects do not leak in. A hand passed as
        // null is cleared, while its delta keeps old values until that hand is set again.
        entry.right = (right != null) ? copyProfile(right) : null;
        entry.left = (left != null) ? copyProfile(left) : null;
        if (entry.right != null) {
            // Right-hand delta from the right-hand global; the left-hand block below does the same
            // with the left-hand global.
            Profile base = getSpecificBase(false);
            if (base != null) {
                entry.rightOverride.scale = entry.right.scale - base.scale;
                entry.rightOverride.offX = entry.right.offX - base.offX;
                entry.rightOverride.offY = entry.right.offY - base.offY;
                entry.rightOverride.offZ = entry.right.offZ - base.offZ;
                entry.rightOverride.rotX = entry.right.rotX;
                entry.rightOverride.rotY = entry.right.rotY;
                entry.rightOverride.rotZ = entry.right.rotZ;
            }
            refreshSpecificEntry(entry, false);
        }
        if (entry.left != null) {
            Profile base = getSpecificBase(true);
            if (base != null) {
                entry.leftOverride.scale = entry.left.scale - base.scale;
                entry.leftOverride.offX = entry.left.offX - base.offX;
                entry.leftOverride.offY = entry.left.offY - base.offY;
                entry.leftOverride.offZ = entry.left.offZ - base.offZ;
                entry.leftOverride.rotX = entry.left.rotX;
                entry.leftOverride.rotY = entry.left.rotY;
                entry.leftOverride.rotZ = entry.left.rotZ;
            }
            refreshSpecificEntry(entry, true);
        }
        pruneSpecificEntry(id);
    }

    public static Profile getSpecificProfile(ResourceLocation id, PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        if (id == null) return null;
        // Unlike applySpecific, this creates an entry on demand, even for a null kind; an existing
        // entry's kind is filled in only when it was null.
        SpecificEntry entry = ITEM_SPECIFICS.computeIfAbsent(id, ignored -> new SpecificEntry(kind));
        if (entry.kind == null) entry.kind = kind;
        Profile profile = entry.get(leftHand);
        if (profile == null) {
            // A new hand starts from a copy of the kind's current profile, or from the specific
            // base when no kind is given. commitSpecific then stores its delta, so the item looks
            // the same as before until edited.
            Profile seed = kind != null ? snapshot(kind, leftHand) : getSpecificBase(leftHand);
            profile = (seed != null) ? copyProfile(seed) : copyProfile(getSpecificBase(leftHand));
            entry.set(leftHand, profile);
            commitSpecific(id, leftHand); // store delta
        } else {
            refreshSpecificEntry(entry, leftHand);
        }
        // Returns the live stored profile. Callers edit it and then call commitSpecific to keep
        // the delta in step.
        return profile;
    }

    /**
     * Each entry is refreshed for both hands before copying, so the snapshot reflects the current
     * global. The map and the profiles are new objects; the entries themselves are not shared.
     */
    public static Map<ResourceLocation, SpecificSnapshot> snapshotSpecifics() {
        final Map<ResourceLocation, SpecificSnapshot> copy = new HashMap<>();
        ITEM_SPECIFICS.forEach((id, entry) -> {
            refreshSpecificEntry(entry, false);
            refreshSpecificEntry(entry, true);
            copy.put(id, new SpecificSnapshot(
                    entry.kind,
                    entry.right != null ? copyProfile(entry.right) : null,
                    entry.left != null ? copyProfile(entry.left) : null
            ));
        });
        return copy;
    }

    public static void clearSpecificOverride(ResourceLocation id) {
        if (id == null) return;
        // Removes both hands and both deltas, so the item falls back to its kind profile in
        // resolveProfile.
        ITEM_SPECIFICS.remove(id);
    }

    public static void clearSpecifics() {
        ITEM_SPECIFICS.clear();
    }

    private static void pruneSpecificEntry(ResourceLocation id) {
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        if (entry == null) return;
        // Drop the entry only once neither hand has a profile.
        if (entry.right == null && entry.left == null) {
            ITEM_SPECIFICS.remove(id);
        }
    }

    private static boolean profileMatchesBase(Profile profile, Profile base) {
        // Compares all transform parts.
        if (profile == null || base == null) return false;
        return nearlyEqual(profile.scale, base.scale)
                && nearlyEqual(profile.offX, base.offX)
                && nearlyEqual(profile.offY, base.offY)
                && nearlyEqual(profile.offZ, base.offZ)
                && nearlyEqual(profile.rotX, base.rotX)
                && nearlyEqual(profile.rotY, base.rotY)
                && nearlyEqual(profile.rotZ, base.rotZ);
    }

    private static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) <= 1e-6f;
    }

    /**
     * Per-kind profiles read by get and resolveProfile, one map per hand; rebuilt by refreshKind.
     */
    private static final EnumMap<PlayerArmModelLayer.ToolKind, Profile> PROFILES_RIGHT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    private static final EnumMap<PlayerArmModelLayer.ToolKind, Profile> PROFILES_LEFT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    /**
     * Per-kind deltas against the global profile, written by commitKind and read while a kind is
     * detached.
     */
    private static final EnumMap<PlayerArmModelLayer.ToolKind, TransformOverride> OVERRIDES_RIGHT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    private static final EnumMap<PlayerArmModelLayer.ToolKind, TransformOverride> OVERRIDES_LEFT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    /**
     * Per-item entries keyed by registry id; resolveProfile checks them before the kind maps.
     */
    private static final Map<ResourceLocation, SpecificEntry> ITEM_SPECIFICS = new HashMap<>();
    /**
     * Attached flags per kind; TRUE means the kind mirrors the global profile and its delta is
     * ignored.
     */
    private static final EnumMap<PlayerArmModelLayer.ToolKind, Boolean> ATTACHED_RIGHT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    private static final EnumMap<PlayerArmModelLayer.ToolKind, Boolean> ATTACHED_LEFT = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);

    // Runs after the maps above are initialized.
    static {
        resetDefaults();
    }

    /**
     * Holds the item's kind, the visible profile for each hand (null when unset), and a delta for
     * each hand that is always present.
     */
    public static final class SpecificEntry {
        PlayerArmModelLayer.ToolKind kind;
        Profile right;
        Profile left;
        TransformOverride rightOverride = new TransformOverride();
        TransformOverride leftOverride = new TransformOverride();

        SpecificEntry(PlayerArmModelLayer.ToolKind kind) {
            this.kind = kind;
        }

        Profile get(boolean leftHand) {
            return leftHand ? left : right;
        }

        void set(boolean leftHand, Profile profile) {
            if (leftHand) {
                this.left = profile;
            } else {
                this.right = profile;
            }
        }

        TransformOverride getOverride(boolean leftHand) {
            return leftHand ? leftOverride : rightOverride;
        }

        public PlayerArmModelLayer.ToolKind kind() { return kind; }
        public Profile right() { return right; }
        public Profile left() { return left; }
    }

    /**
     * Read-only view of an entry as built by snapshotSpecifics, which passes in copied profiles.
     */
    public static final class SpecificSnapshot {
        private final PlayerArmModelLayer.ToolKind kind;
        private final Profile right;
        private final Profile left;

        public SpecificSnapshot(PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
            this.kind = kind;
            this.right = right;
            this.left = left;
        }

        public PlayerArmModelLayer.ToolKind kind() { return kind; }
        public Profile right() { return right; }
        public Profile left() { return left; }
    }
}
