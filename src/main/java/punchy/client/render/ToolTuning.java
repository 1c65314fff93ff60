/*
 * Keeps the client-side first-person hand transforms and per-item presentation settings, and
 * resolves which ones apply to a held ItemStack. Each tool kind has a right and a left Profile,
 * rebuilt from that hand's global Profile plus a stored delta. Editing the global therefore moves
 * every attached kind, while detached kinds keep their own values. Item-specific entries sit in
 * four maps keyed by item id, optionally narrowed by CustomModelData and a normalized custom name,
 * and lookups fall back from the most specific entry to group lists and then to defaults. The
 * static initializer runs resetDefaults, and setters that change animation lists also empty the
 * memo of merged item animations.
 */
package punchy.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

/**
 * Static-only holder: all tuning state lives in static fields, so every reader and writer shares
 * one copy, and the private constructor blocks instances.
 */
public final class ToolTuning {
    /**
     * Euler order used when turning a profile's three angles into one rotation and back. XYZ
     * composes Rx·Ry·Rz and ZXY composes Rz·Rx·Ry, as built in quaternionFromProfile.
     */
    public enum RotationOrder {
        XYZ,
        ZXY
    }

    /**
     * Physics behaviour stored on a Profile. Constructors map a null mode to NONE, and the
     * flower-pendulum defaults in resetDefaults start as FORWARD_PENDULUM.
     */
    public enum PhysicsMode {
        NONE,
        FULL_PENDULUM,
        FORWARD_PENDULUM
    }

    private ToolTuning() {}

    /**
     * Empties the memo used by getCustomItemAnimation. It must run whenever a list feeding that
     * memo changes, otherwise previously merged lists would keep being returned.
     */
    private static void clearCustomItemAnimationCache() {
        CUSTOM_ITEM_ANIMATION_CACHE.clear();
    }

    // Chests and pistons are tuned with a Z-X-Y rotation order, everything else with X-Y-Z.
    public static RotationOrder rotationOrderForItemId(ResourceLocation itemId) {
        if (itemId == null) {
            return RotationOrder.XYZ;
        }
        // Matching is exact, case-sensitive string equality against these five names; anything
        // else, including near spellings, gets X-Y-Z.
        String path = itemId.m_135815_();
        if ("chest".equals(path)
                || "trapped_chest".equals(path)
                || "ender_chest".equals(path)
                || "piston".equals(path)
                || "sticky_piston".equals(path)) {
            return RotationOrder.ZXY;
        }
        return RotationOrder.XYZ;
    }

    /**
     * Turns the profile about one of its own local axes by deltaDegrees and writes the result back
     * as Euler angles in the given order. A zero delta, a null argument, or an axis other than x,
     * y or z (either case) leaves the profile untouched. Only the Profile's fields change; the
     * stored per-kind delta is not updated, so a caller editing a kind's live profile runs
     * commitKind afterwards to keep the change through later refreshes. Example: all angles 0,
     * XYZ, axis 'y', +30 gives rotY 30 with the others 0.
     */
    public static void rotateProfileLocal(Profile profile, RotationOrder order, char axis, float deltaDegrees) {
        if (profile == null || order == null || deltaDegrees == 0.0F) {
            return;
        }
        Quaternionf rotation = quaternionFromProfile(profile, order);
        float radians = (float) Math.toRadians(deltaDegrees);
        Quaternionf delta = new Quaternionf();
        switch (Character.toUpperCase(axis)) {
            case 'X' -> delta.rotationX(radians);
            case 'Y' -> delta.rotationY(radians);
            case 'Z' -> delta.rotationZ(radians);
            default -> {
                return;
            }
        }
        // Right-multiplying applies the delta inside the frame already rotated by the profile,
        // which is what makes the turn local; pre-multiplying would turn about the fixed axis
        // instead.
        rotation.mul(delta);
        // Converting back can yield a different but equivalent angle triple, especially near ±90
        // degrees on the middle axis, so single angles may jump while the overall orientation
        // stays the same.
        Vector3f euler = eulerFromQuaternion(rotation, order);
        profile.rotX = normalizeDegrees((float) Math.toDegrees(euler.x));
        profile.rotY = normalizeDegrees((float) Math.toDegrees(euler.y));
        profile.rotZ = normalizeDegrees((float) Math.toDegrees(euler.z));
        profile.recomputeRadians();
    }

    /**
     * Builds the rotation with JOML's post-multiplying rotate calls, so the ZXY branch yields
     * Rz·Rx·Ry and the other branch Rx·Ry·Rz. The extraction functions below assume exactly these
     * products; changing either side alone would make rotateProfileLocal drift the angles.
     */
    private static Quaternionf quaternionFromProfile(Profile profile, RotationOrder order) {
        Quaternionf rotation = new Quaternionf().identity();
        float rotX = (float) Math.toRadians(profile.rotX);
        float rotY = (float) Math.toRadians(profile.rotY);
        float rotZ = (float) Math.toRadians(profile.rotZ);
        if (order == RotationOrder.ZXY) {
            rotation.rotateZ(rotZ).rotateX(rotX).rotateY(rotY);
        } else {
            rotation.rotateX(rotX).rotateY(rotY).rotateZ(rotZ);
        }
        return rotation;
    }

    private static Vector3f eulerFromQuaternion(Quaternionf rotation, RotationOrder order) {
        // The quaternion becomes a 3x3 matrix because the Euler formulas below read individual
        // matrix elements.
        Matrix3f matrix = new Matrix3f().set(rotation);
        return order == RotationOrder.ZXY ? extractEulerZxy(matrix) : extractEulerXyz(matrix);
    }

    /**
     * Recovers X, Y, Z from Rx·Ry·Rz. The element read as m20 holds sin(Y), and X and Z come from
     * atan2 over elements sharing its row or column; for example, m20 = 0.5 gives Y = 30 degrees.
     * When cos(Y) is near zero (Y near ±90 degrees), X and Z turn about the same axis and cannot
     * be separated, so Z is fixed at 0 and the whole remaining turn goes into X.
     */
    private static Vector3f extractEulerXyz(Matrix3f matrix) {
        // clampUnit keeps float rounding (say 1.0000001) from pushing asin outside its domain,
        // where it would return NaN.
        float y = (float) Math.asin(clampUnit(matrix.m20()));
        float cy = (float) Math.cos(y);
        float x;
        float z;
        if (Math.abs(cy) > 1.0e-5F) {
            x = (float) Math.atan2(-matrix.m21(), matrix.m22());
            z = (float) Math.atan2(-matrix.m10(), matrix.m00());
        } else {
            x = (float) Math.atan2(matrix.m12(), matrix.m11());
            z = 0.0F;
        }
        return new Vector3f(x, y, z);
    }

    /**
     * Same recovery for Rz·Rx·Ry: here m12 holds sin(X), Y comes from the m02/m22 pair and Z from
     * the m10/m11 pair. Near X = ±90 degrees, Y is fixed at 0 and the remaining turn goes into Z.
     */
    private static Vector3f extractEulerZxy(Matrix3f matrix) {
        float x = (float) Math.asin(clampUnit(matrix.m12()));
        float cx = (float) Math.cos(x);
        float y;
        float z;
        if (Math.abs(cx) > 1.0e-5F) {
            y = (float) Math.atan2(-matrix.m02(), matrix.m22());
            z = (float) Math.atan2(-matrix.m10(), matrix.m11());
        } else {
            y = 0.0F;
            z = (float) Math.atan2(matrix.m01(), matrix.m00());
        }
        return new Vector3f(x, y, z);
    }

    /**
     * Limits a value to [-1, 1]; for example, -1.00002 becomes -1.
     */
    private static float clampUnit(float value) {
        return Math.max(-1.0F, Math.min(1.0F, value));
    }

    /**
     * Java's % keeps the sign of the dividend, so the remainder lies in (-360, 360) and one
     * correction brings it into [-180, 180]. Examples: 270 gives -90, -450 gives -90, and 540
     * gives 180, because exactly 180 is not above the limit.
     */
    private static float normalizeDegrees(float degrees) {
        float normalized = degrees % 360.0F;
        if (normalized > 180.0F) {
            normalized -= 360.0F;
        } else if (normalized < -180.0F) {
            normalized += 360.0F;
        }
        return normalized;
    }

    /**
     * Puts all kind and global tuning back to neutral (scale 1 with zero offsets, rotations and
     * pivots) and drops group and default lists. Each profile field gets a new object, so Profile
     * references handed out earlier by get or getGlobal no longer reach the live state.
     * Attachments are reset first so the closing refreshAll rebuilds every kind from its global.
     * Only the plain-id specifics map is cleared here; the model- and name-keyed maps are emptied
     * by clearSpecifics.
     */
    public static void resetDefaults() {
        resetAttachments();
        GROUP_ANIMATIONS.clear();
        GROUP_ITEM_ANIMATIONS.clear();
        GROUP_PARTICLE_EMITTERS.clear();
        GROUP_BETTER_COMBAT.clear();
        clearCustomItemAnimationCache();
        DEFAULT_ANIMATIONS = null;
        DEFAULT_BETTER_COMBAT = null;
        // The global starts at scale 1 with no offset or rotation, and its left copy is a mirror,
        // which changes nothing visible for zero values.
        GLOBAL_RIGHT = new Profile(1.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f);
        GLOBAL_LEFT = GLOBAL_RIGHT.mirror();
        EMPTY_R = blankProfile();
        EMPTY_L = blankProfile();
        AXE_R = blankProfile();
        AXE_L = blankProfile();
        PICKAXE_R = blankProfile();
        PICKAXE_L = blankProfile();
        HOE_R = blankProfile();
        HOE_L = blankProfile();
        SWORD_R = blankProfile();
        SWORD_L = blankProfile();
        SHOVEL_R = blankProfile();
        SHOVEL_L = blankProfile();
        SHIELD_R = blankProfile();
        SHIELD_L = blankProfile();
        BLOCK_R = blankProfile();
        BLOCK_L = blankProfile();
        FULL_BLOCK_R = blankProfile();
        FULL_BLOCK_L = blankProfile();
        BUILDING_BLOCKS_R = blankProfile();
        BUILDING_BLOCKS_L = blankProfile();
        COLORED_BLOCKS_R = blankProfile();
        COLORED_BLOCKS_L = blankProfile();
        NATURAL_BLOCKS_R = blankProfile();
        NATURAL_BLOCKS_L = blankProfile();
        FUNCTIONAL_BLOCKS_R = blankProfile();
        FUNCTIONAL_BLOCKS_L = blankProfile();
        CHEST_R = blankProfile();
        CHEST_L = blankProfile();
        // The flower profiles are the only kind defaults here created with a physics mode,
        // FORWARD_PENDULUM; the left one is a mirror, so it carries the same mode.
        FLOWER_PENDULUM_R = new Profile(1.0F, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, PhysicsMode.FORWARD_PENDULUM);
        FLOWER_PENDULUM_L = FLOWER_PENDULUM_R.mirror();
        TORCH_R = blankProfile();
        TORCH_L = blankProfile();
        LANTERN_R = blankProfile();
        LANTERN_L = LANTERN_R.mirror();
        REDSTONE_R = blankProfile();
        REDSTONE_L = blankProfile();
        CREATURE_BUCKET_R = blankProfile();
        CREATURE_BUCKET_L = blankProfile();
        BUCKET_R = blankProfile();
        BUCKET_L = blankProfile();
        MINECART_R = blankProfile();
        MINECART_L = blankProfile();
        BOAT_R = blankProfile();
        BOAT_L = blankProfile();
        BUTTON_PLATE_R = blankProfile();
        BUTTON_PLATE_L = blankProfile();
        TRAPDOOR_R = blankProfile();
        TRAPDOOR_L = blankProfile();
        CARPET_R = blankProfile();
        CARPET_L = blankProfile();
        BED_R = blankProfile();
        BED_L = blankProfile();
        INGREDIENT_R = blankProfile();
        INGREDIENT_L = blankProfile();
        BOW_R = blankProfile();
        BOW_L = blankProfile();
        ARROW_R = blankProfile();
        ARROW_L = blankProfile();
        CROSSBOW_R = blankProfile();
        CROSSBOW_L = blankProfile();
        SPYGLASS_R = blankProfile();
        SPYGLASS_L = blankProfile();
        FLINT_R = blankProfile();
        FLINT_L = blankProfile();
        FOOD_R = blankProfile();
        FOOD_L = blankProfile();
        SHUBBA_R = blankProfile();
        SHUBBA_L = blankProfile();
        MACE_R = blankProfile();
        MACE_L = blankProfile();
        SPEAR_R = blankProfile();
        SPEAR_L = blankProfile();
        TRIDENT_R = blankProfile();
        TRIDENT_L = blankProfile();
        FISHING_ROD_R = blankProfile();
        FISHING_ROD_L = blankProfile();
        // Every kind gets a fresh zero delta per hand, so the refreshAll below makes each kind
        // equal to its hand's global profile.
        OVERRIDE_RIGHT.clear();
        OVERRIDE_LEFT.clear();
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            OVERRIDE_RIGHT.put(kind, new TransformOverride());
            OVERRIDE_LEFT.put(kind, new TransformOverride());
        }
        ITEM_SPECIFICS.clear();
        ToolTuning.refreshAll();
    }

    /**
     * Unlike setGroupAnimation, an empty list is stored rather than removing the kind. The list is
     * kept by reference, not copied.
     */
    public static void applyGroupAnimation(VanillaFirstPersonItemLayer.ToolKind kind, List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (kind == null || anims == null) {
            return;
        }
        GROUP_ANIMATIONS.put(kind, anims);
        clearCustomItemAnimationCache();
    }

    /**
     * An empty list is treated like null, so mergeAnimationEntries then returns a resolved list
     * unchanged instead of merging.
     */
    public static void setDefaultAnimations(List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (anims == null || anims.isEmpty()) {
            DEFAULT_ANIMATIONS = null;
            clearCustomItemAnimationCache();
            return;
        }
        DEFAULT_ANIMATIONS = anims;
        clearCustomItemAnimationCache();
    }

    /**
     * Fallback list for getBetterCombat when neither a specific entry nor a non-empty group list
     * applies; an empty list counts as unset. The item-animation memo does not depend on this
     * list, so it is left alone.
     */
    public static void setDefaultBetterCombat(List<PunchyTuningConfig.BetterCombatEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            DEFAULT_BETTER_COMBAT = null;
            return;
        }
        DEFAULT_BETTER_COMBAT = entries;
    }

    /**
     * Replace-or-remove variant: a null or empty list deletes the kind's group animations, so
     * lookups for that kind fall through to the defaults only.
     */
    public static void setGroupAnimation(VanillaFirstPersonItemLayer.ToolKind kind, List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (kind == null) {
            return;
        }
        if (anims == null || anims.isEmpty()) {
            GROUP_ANIMATIONS.remove(kind);
            clearCustomItemAnimationCache();
            return;
        }
        GROUP_ANIMATIONS.put(kind, anims);
        clearCustomItemAnimationCache();
    }

    /**
     * Item-side counterpart of applyGroupAnimation. For a kind, getCustomItemAnimation prefers
     * this map over GROUP_ANIMATIONS whenever a non-null list is stored here, even an empty one.
     */
    public static void applyGroupItemAnimation(VanillaFirstPersonItemLayer.ToolKind kind, List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (kind == null || anims == null) {
            return;
        }
        GROUP_ITEM_ANIMATIONS.put(kind, anims);
        clearCustomItemAnimationCache();
    }

    /**
     * A null or empty list removes the kind's entry, letting getCustomItemAnimation fall back to
     * the kind's GROUP_ANIMATIONS list.
     */
    public static void setGroupItemAnimation(VanillaFirstPersonItemLayer.ToolKind kind, List<PunchyTuningConfig.CustomAnimationEntry> anims) {
        if (kind == null) {
            return;
        }
        if (anims == null || anims.isEmpty()) {
            GROUP_ITEM_ANIMATIONS.remove(kind);
            clearCustomItemAnimationCache();
            return;
        }
        GROUP_ITEM_ANIMATIONS.put(kind, anims);
        clearCustomItemAnimationCache();
    }

    /**
     * Stores a copy, so later edits to the caller's list do not change the group.
     * getParticleEmitters returns this stored list when a stack's specific entry is absent or
     * resolves to null.
     */
    public static void applyGroupParticleEmitters(VanillaFirstPersonItemLayer.ToolKind kind, List<String> emitters) {
        if (kind == null || emitters == null) {
            return;
        }
        GROUP_PARTICLE_EMITTERS.put(kind, new ArrayList<>(emitters));
    }

    /**
     * Stored by reference; getBetterCombat ignores an empty group list and moves on to
     * DEFAULT_BETTER_COMBAT.
     */
    public static void applyGroupBetterCombat(VanillaFirstPersonItemLayer.ToolKind kind, List<PunchyTuningConfig.BetterCombatEntry> anims) {
        if (kind == null || anims == null) {
            return;
        }
        GROUP_BETTER_COMBAT.put(kind, anims);
    }

    /**
     * Marks each kind attached on both hands, so refreshes rebuild them from the global profile
     * plus their delta.
     */
    public static void resetAttachments() {
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            ATTACHED_RIGHT.put(kind, true);
            ATTACHED_LEFT.put(kind, true);
        }
    }

    /**
     * Writes the flag for one hand; a null kind is ignored.
     */
    private static void setAttachmentState(VanillaFirstPersonItemLayer.ToolKind kind, boolean left, boolean attached) {
        if (kind == null) {
            return;
        }
        EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> map = left ? ATTACHED_LEFT : ATTACHED_RIGHT;
        map.put(kind, attached);
    }

    /**
     * A null kind, or a kind absent from the map, counts as attached.
     */
    public static boolean isKindAttached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (kind == null) {
            return true;
        }
        return left ? ATTACHED_LEFT.getOrDefault(kind, true) : ATTACHED_RIGHT.getOrDefault(kind, true);
    }

    /**
     * Only flips the flag. The profile keeps its current values, and later refreshes of that hand
     * recompute its radians but no longer pull it toward the global.
     */
    public static void markKindDetached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        setAttachmentState(kind, left, false);
    }

    /**
     * Re-attaching refreshes the kind at once, so its profile becomes global plus stored delta.
     * Edits made while detached that were not saved through commitKind or apply are overwritten.
     */
    public static void markKindAttached(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        setAttachmentState(kind, left, true);
        refreshKind(kind, left);
    }

    /**
     * Neutral profile: scale 1, no offset, rotation or pivot, and physics NONE.
     */
    private static Profile blankProfile() {
        return new Profile(1.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f);
    }

    /**
     * Global transforms per hand; each kind profile is rebuilt from these plus its
     * TransformOverride.
     */
    private static Profile GLOBAL_RIGHT;
    private static Profile GLOBAL_LEFT;

    /**
     * Live per-kind profiles, with _R for the right hand and _L for the left. get maps each
     * ToolKind to one of these pairs, and resetDefaults replaces them with new objects.
     */
    private static Profile EMPTY_R, EMPTY_L;
    private static Profile AXE_R, AXE_L;
    private static Profile PICKAXE_R, PICKAXE_L;
    private static Profile HOE_R, HOE_L;
    private static Profile SWORD_R, SWORD_L;
    private static Profile SHOVEL_R, SHOVEL_L;
    private static Profile SHIELD_R, SHIELD_L;
    private static Profile BLOCK_R, BLOCK_L;
    private static Profile FULL_BLOCK_R, FULL_BLOCK_L;
    private static Profile BUILDING_BLOCKS_R, BUILDING_BLOCKS_L;
    private static Profile COLORED_BLOCKS_R, COLORED_BLOCKS_L;
    private static Profile NATURAL_BLOCKS_R, NATURAL_BLOCKS_L;
    private static Profile FUNCTIONAL_BLOCKS_R, FUNCTIONAL_BLOCKS_L;
    private static Profile CHEST_R, CHEST_L;
    private static Profile FLOWER_PENDULUM_R, FLOWER_PENDULUM_L;
    private static Profile BOW_R, BOW_L;
    private static Profile ARROW_R, ARROW_L;
    private static Profile CROSSBOW_R, CROSSBOW_L;
    private static Profile SPYGLASS_R, SPYGLASS_L;
    private static Profile FLINT_R, FLINT_L;
    private static Profile FOOD_R, FOOD_L;
    private static Profile SHUBBA_R, SHUBBA_L;
    private static Profile MACE_R, MACE_L;
    private static Profile SPEAR_R, SPEAR_L;
    private static Profile TRIDENT_R, TRIDENT_L;
    private static Profile FISHING_ROD_R, FISHING_ROD_L;
    private static Profile TORCH_R, TORCH_L;
    private static Profile LANTERN_R, LANTERN_L;
    private static Profile REDSTONE_R, REDSTONE_L;
    private static Profile CREATURE_BUCKET_R, CREATURE_BUCKET_L;
    private static Profile BUCKET_R, BUCKET_L;
    private static Profile MINECART_R, MINECART_L;
    private static Profile BOAT_R, BOAT_L;
    private static Profile BUTTON_PLATE_R, BUTTON_PLATE_L;
    private static Profile TRAPDOOR_R, TRAPDOOR_L;
    private static Profile CARPET_R, CARPET_L;
    private static Profile BED_R, BED_L;
    private static Profile INGREDIENT_R, INGREDIENT_L;
    /**
     * Mutable transform for one hand: scale, offset, Euler rotation in degrees, pivot, and
     * optional behaviour flags. The public angle fields can be written directly, but the radian
     * values returned by rotXRad() and the others only update when recomputeRadians runs.
     */
    public static final class Profile {
        public float scale;
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float pivotX;
        public float pivotY;
        public float pivotZ;
        /**
         * Boxed flags are tri-state: null means not set, and copy and mirror keep it as null.
         */
        public Boolean disableSprintLateralTilt;
        public Boolean keepArmTuning;
        public Boolean keepTriggerArmTuning;
        public PhysicsMode physicsMode;
        /**
         * Optional; null means no settings, and copies take their own instance via
         * PhysicsSettings.copy().
         */
        public PhysicsSettings physicsSettings;

        /**
         * Radian cache of rotX, rotY and rotZ, refreshed only by recomputeRadians.
         */
        private float rotXRad, rotYRad, rotZRad;

        /**
         * The shorter constructors fill the pivot with zeros and, unless given, the mode with
         * NONE.
         */
        public Profile(float sc, float ox, float oy, float oz, float rx, float ry, float rz) {
            this(sc, ox, oy, oz, rx, ry, rz, 0.0f, 0.0f, 0.0f, PhysicsMode.NONE);
        }

        public Profile(float sc, float ox, float oy, float oz, float rx, float ry, float rz, PhysicsMode physicsMode) {
            this(sc, ox, oy, oz, rx, ry, rz, 0.0f, 0.0f, 0.0f, physicsMode);
        }

        public Profile(float sc, float ox, float oy, float oz, float rx, float ry, float rz, float px, float py, float pz) {
            this(sc, ox, oy, oz, rx, ry, rz, px, py, pz, PhysicsMode.NONE);
        }

        public Profile(float sc, float ox, float oy, float oz, float rx, float ry, float rz, float px, float py, float pz, PhysicsMode physicsMode) {
            this.scale = sc;
            this.offX = ox;
            this.offY = oy;
            this.offZ = oz;
            this.rotX = rx;
            this.rotY = ry;
            this.rotZ = rz;
            this.pivotX = px;
            this.pivotY = py;
            this.pivotZ = pz;
            // A null mode is stored as NONE, so a newly built profile has a non-null mode.
            this.physicsMode = physicsMode != null ? physicsMode : PhysicsMode.NONE;
            recomputeRadians();
        }

        /**
         * Must run after any direct write to rotX, rotY or rotZ; refreshKind, applyGlobal, apply
         * and rotateProfileLocal each call it.
         */
        public void recomputeRadians() {
            this.rotXRad = (float) Math.toRadians(rotX);
            this.rotYRad = (float) Math.toRadians(rotY);
            this.rotZRad = (float) Math.toRadians(rotZ);
        }
        public float rotXRad() { return rotXRad; }
        public float rotYRad() { return rotYRad; }
        public float rotZRad() { return rotZRad; }

        /**
         * Builds the opposite-hand profile by reflecting across X: offX, pivotX, rotY and rotZ
         * change sign, while scale, offY, offZ and rotX stay. Example: offX 0.2, rotY 15, rotZ -10
         * becomes offX -0.2, rotY -15, rotZ 10. Flags are carried over, and physicsSettings is
         * copied so the two hands can be edited apart.
         */
        public Profile mirror() {
            Profile m = new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ, -pivotX, pivotY, pivotZ, physicsMode);
            m.disableSprintLateralTilt = this.disableSprintLateralTilt;
            m.keepArmTuning = this.keepArmTuning;
            m.keepTriggerArmTuning = this.keepTriggerArmTuning;
            if (physicsSettings != null) {
                m.physicsSettings = physicsSettings.copy();
            }
            return m;
        }
    }

    // Difference between a kind's profile and the global profile of the same hand.
    private static final class TransformOverride {
        float scale;
        float offX;
        float offY;
        float offZ;
        float rotX;
        float rotY;
        float rotZ;
        float pivotX;
        float pivotY;
        float pivotZ;

        /**
         * Stores target minus base per field, and refreshKind later adds these back onto the
         * hand's global. Example: base scale 1.0 and target 1.25 give a scale delta of 0.25, so a
         * global later set to 0.9 yields 1.15.
         */
        void set(Profile base, Profile target) {
            this.scale = target.scale - base.scale;
            this.offX = target.offX - base.offX;
            this.offY = target.offY - base.offY;
            this.offZ = target.offZ - base.offZ;
            this.rotX = target.rotX - base.rotX;
            this.rotY = target.rotY - base.rotY;
            this.rotZ = target.rotZ - base.rotZ;
            this.pivotX = target.pivotX - base.pivotX;
            this.pivotY = target.pivotY - base.pivotY;
            this.pivotZ = target.pivotZ - base.pivotZ;
        }
    }

    /**
     * Per-hand deltas between each kind and its global. resetDefaults fills them with zero
     * entries, and getOverride creates any it lacks.
     */
    private static final Map<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> OVERRIDE_RIGHT = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final Map<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> OVERRIDE_LEFT = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);

    /**
     * Read-only view of a plain-id specific entry: its kind plus copies of both hand profiles,
     * either of which may be null.
     */
    public static final class SpecificSnapshot {
        private final VanillaFirstPersonItemLayer.ToolKind kind;
        private final Profile right;
        private final Profile left;

        public SpecificSnapshot(VanillaFirstPersonItemLayer.ToolKind kind, Profile right, Profile left) {
            this.kind = kind;
            this.right = right;
            this.left = left;
        }

        public VanillaFirstPersonItemLayer.ToolKind kind() {
            return kind;
        }

        public Profile right() {
            return right;
        }

        public Profile left() {
            return left;
        }
    }

    /**
     * Read-only view of one specific entry together with the keys it was stored under;
     * customModelData and renamed are null when that key did not apply.
     */
    public static final class SpecificSnapshotDetailed {
        private final net.minecraft.resources.ResourceLocation itemId;
        private final Integer customModelData;
        private final String renamed;
        private final String model;
        private final VanillaFirstPersonItemLayer.ToolKind kind;
        private final Profile right;
        private final Profile left;

        public SpecificSnapshotDetailed(net.minecraft.resources.ResourceLocation itemId, Integer customModelData, String renamed, String model,
                                        VanillaFirstPersonItemLayer.ToolKind kind, Profile right, Profile left) {
            this.itemId = itemId;
            this.customModelData = customModelData;
            this.renamed = renamed;
            this.model = model;
            this.kind = kind;
            this.right = right;
            this.left = left;
        }

        public net.minecraft.resources.ResourceLocation itemId() { return itemId; }
        public Integer customModelData() { return customModelData; }
        public String renamed() { return renamed; }
        public String model() { return model; }
        public VanillaFirstPersonItemLayer.ToolKind kind() { return kind; }
        public Profile right() { return right; }
        public Profile left() { return left; }
    }

    /**
     * One item-specific configuration. Each field stays null until set, and null makes the
     * resolvers fall back to group or default data. right and left are separate so one hand can be
     * customised while the other falls back to the kind profile.
     */
    private static final class SpecificEntry {
        VanillaFirstPersonItemLayer.ToolKind kind;
        String model;
        String renamed;
        List<PunchyTuningConfig.CustomAnimationEntry> customAnimation;
        List<PunchyTuningConfig.CustomAnimationEntry> customItemAnimations;
        List<String> particleEmitters;
        List<EnchantmentParticleVariant> enchantmentParticleVariants;
        List<PunchyTuningConfig.BetterCombatEntry> betterCombat;
        Boolean hideAboveInterface;
        /**
         * Held as a private deep copy; getSpecificBonePhysics hands out another deep copy.
         */
        JsonElement bonePhysics;
        Profile right;
        Profile left;

        SpecificEntry(VanillaFirstPersonItemLayer.ToolKind kind) {
            this.kind = kind;
        }

        Profile get(boolean left) {
            return left ? this.left : this.right;
        }

        void set(boolean left, Profile profile) {
            if (left) {
                this.left = profile;
            } else {
                this.right = profile;
            }
        }
    }

    /**
     * One enchantment condition: the stack's level must be at least minLevel and, unless maxLevel
     * is negative, at most maxLevel. Example: min 2 with max -1 accepts level 2 or 5 but not 1,
     * while min 1 with max 3 rejects 4.
     */
    private record EnchantmentRequirement(ResourceLocation id, int minLevel, int maxLevel) {
        boolean matches(ItemStack stack) {
            // Without an id, or while the client field checked first is null, nothing matches.
            if (id == null || Minecraft.m_91087_().f_91073_ == null) {
                return false;
            }
            // The registry lookup and level read are wrapped, so any RuntimeException from them is
            // treated as no match rather than reaching the caller.
            try {
                var registry = Minecraft.m_91087_().f_91073_.m_9598_().m_255025_(Registries.f_256762_);
                var holder = registry.m_255043_(ResourceKey.m_135785_(Registries.f_256762_, id));
                int level = EnchantmentHelper.m_44843_(holder.m_203334_(), stack);
                return level >= minLevel && (maxLevel < 0 || level <= maxLevel);
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    /**
     * Extra particle emitters added to a specific entry when the held stack's enchantments meet
     * the requirements. Built by createEnchantmentParticleVariant, which rejects empty requirement
     * or emitter lists.
     */
    public static final class EnchantmentParticleVariant {
        private final List<EnchantmentRequirement> requirements;
        private final boolean matchAny;
        /**
         * When several variants match, lower priority values are applied first; see
         * resolveEnchantmentParticleEmitters.
         */
        private final int priority;
        private final List<String> particleEmitters;

        private EnchantmentParticleVariant(List<EnchantmentRequirement> requirements, boolean matchAny, int priority,
                List<String> particleEmitters) {
            this.requirements = requirements;
            this.matchAny = matchAny;
            this.priority = priority;
            this.particleEmitters = particleEmitters;
        }

        /**
         * A null stack, a stack rejected by the check on it here, or a variant with no
         * requirements does not match. With matchAny the requirements are OR-ed and the loop stops
         * at the first hit; otherwise they are AND-ed and it stops at the first miss.
         */
        boolean matches(ItemStack stack) {
            if (stack == null || stack.m_41619_() || requirements.isEmpty()) {
                return false;
            }
            if (matchAny) {
                for (EnchantmentRequirement requirement : requirements) {
                    if (requirement.matches(stack)) {
                        return true;
                    }
                }
                return false;
            }
            for (EnchantmentRequirement requirement : requirements) {
                if (!requirement.matches(stack)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Plain-id specific entries, used when no entry keyed by model data or name fits the stack.
     */
    private static final Map<ResourceLocation, SpecificEntry> ITEM_SPECIFICS = new HashMap<>();
    /**
     * Entries narrowed by a CustomModelData value.
     */
    private static final Map<ResourceLocation, Map<Integer, SpecificEntry>> ITEM_SPECIFICS_BY_MODEL = new HashMap<>();
    /**
     * Entries narrowed by custom name, keyed by the trimmed lower-case form from normalizeRenamed.
     */
    private static final Map<ResourceLocation, Map<String, SpecificEntry>> ITEM_SPECIFICS_BY_RENAMED = new HashMap<>();
    /**
     * Entries narrowed by both CustomModelData and name; getSpecificEntry checks these first.
     */
    private static final Map<ResourceLocation, Map<Integer, Map<String, SpecificEntry>>> ITEM_SPECIFICS_BY_MODEL_AND_RENAMED = new HashMap<>();
    /**
     * Per-hand attachment flags; false stops refreshKind from rebuilding that kind from the
     * global.
     */
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> ATTACHED_RIGHT = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, Boolean> ATTACHED_LEFT = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, List<PunchyTuningConfig.CustomAnimationEntry>> GROUP_ANIMATIONS = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, List<PunchyTuningConfig.CustomAnimationEntry>> GROUP_ITEM_ANIMATIONS = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, List<String>> GROUP_PARTICLE_EMITTERS = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, List<PunchyTuningConfig.BetterCombatEntry>> GROUP_BETTER_COMBAT = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    /**
     * Memo for getCustomItemAnimation, keyed by item id, model data, name and kind. It may hold
     * null values, which is why lookups test containsKey rather than the returned value.
     */
    private static final Map<String, List<PunchyTuningConfig.CustomAnimationEntry>> CUSTOM_ITEM_ANIMATION_CACHE = new HashMap<>();
    /**
     * Fallback animations merged under item or group lists; null when unset or set to an empty
     * list.
     */
    private static List<PunchyTuningConfig.CustomAnimationEntry> DEFAULT_ANIMATIONS;
    private static List<PunchyTuningConfig.BetterCombatEntry> DEFAULT_BETTER_COMBAT;

    static {
        // Java runs static initializers in source order, so this block runs after every map above
        // exists; placed above them, resetDefaults would meet null fields.
        resetDefaults();
    }

    /**
     * Right-hand shortcut.
     */
    public static Profile get(VanillaFirstPersonItemLayer.ToolKind kind) {
        return get(kind, false);
    }

    public static Profile get(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        // Returns the live object, not a copy, so writes through it change the tuning directly. A
        // null kind makes the switch throw NullPointerException.
        return switch (kind) {
            case EMPTY_HAND -> left ? EMPTY_L : EMPTY_R;
            case AXE -> left ? AXE_L : AXE_R;
            case PICKAXE -> left ? PICKAXE_L : PICKAXE_R;
            case HOE -> left ? HOE_L : HOE_R;
            case SWORD -> left ? SWORD_L : SWORD_R;
            case SHOVEL -> left ? SHOVEL_L : SHOVEL_R;
            case SHIELD -> left ? SHIELD_L : SHIELD_R;
            case BLOCK -> left ? BLOCK_L : BLOCK_R;
            case FULL_BLOCK -> left ? FULL_BLOCK_L : FULL_BLOCK_R;
            case BUILDING_BLOCKS -> left ? BUILDING_BLOCKS_L : BUILDING_BLOCKS_R;
            case COLORED_BLOCKS -> left ? COLORED_BLOCKS_L : COLORED_BLOCKS_R;
            case NATURAL_BLOCKS -> left ? NATURAL_BLOCKS_L : NATURAL_BLOCKS_R;
            case FUNCTIONAL_BLOCKS -> left ? FUNCTIONAL_BLOCKS_L : FUNCTIONAL_BLOCKS_R;
            case CHEST -> left ? CHEST_L : CHEST_R;
            case FLOWER_PENDULUM -> left ? FLOWER_PENDULUM_L : FLOWER_PENDULUM_R;
            case CREATURE_BUCKET -> left ? CREATURE_BUCKET_L : CREATURE_BUCKET_R;
            case BUCKET -> left ? BUCKET_L : BUCKET_R;
            case MINECART -> left ? MINECART_L : MINECART_R;
            case BOAT -> left ? BOAT_L : BOAT_R;
            case BUTTON_PLATE -> left ? BUTTON_PLATE_L : BUTTON_PLATE_R;
            case TRAPDOOR -> left ? TRAPDOOR_L : TRAPDOOR_R;
            case CARPET -> left ? CARPET_L : CARPET_R;
            case BED -> left ? BED_L : BED_R;
            case TORCH -> left ? TORCH_L : TORCH_R;
            case LANTERN -> left ? LANTERN_L : LANTERN_R;
            case REDSTONE -> left ? REDSTONE_L : REDSTONE_R;
            case INGREDIENT -> left ? INGREDIENT_L : INGREDIENT_R;
            case BOW -> left ? BOW_L : BOW_R;
            case ARROW -> left ? ARROW_L : ARROW_R;
            case CROSSBOW -> left ? CROSSBOW_L : CROSSBOW_R;
            case SPYGLASS -> left ? SPYGLASS_L : SPYGLASS_R;
            case FLINT -> left ? FLINT_L : FLINT_R;
            case FOOD -> left ? FOOD_L : FOOD_R;
            case SHUBBA_DUCK -> left ? SHUBBA_L : SHUBBA_R;
            case MACE -> left ? MACE_L : MACE_R;
            case SPEAR -> left ? SPEAR_L : SPEAR_R;
            case TRIDENT -> left ? TRIDENT_L : TRIDENT_R;
            case FISHING_ROD -> left ? FISHING_ROD_L : FISHING_ROD_R;
        };
    }

    // Global profile access
    public static Profile getGlobal(boolean left) { return left ? GLOBAL_LEFT : GLOBAL_RIGHT; }

    /**
     * Copies p into the existing global object, keeping its identity, then rebuilds every kind of
     * that hand. Attached kinds keep their deltas: with AXE stored at offY +0.1 over a global of
     * 0, applying a global offY of -0.2 leaves AXE at -0.1.
     */
    public static void applyGlobal(boolean left, Profile p) {
        if (p == null) return;
        Profile dst = getGlobal(left);
        copyAll(p, dst);
        dst.recomputeRadians();
        refresh(left);
    }

    /**
     * Detached copy for editing; changes to it have no effect until it is passed to applyGlobal.
     */
    public static Profile snapshotGlobal(boolean left) {
        Profile base = getGlobal(left);
        return copyProfile(base);
    }

    /**
     * For callers that edited the live global object in place: updates its radians and rebuilds
     * that hand's kinds from it.
     */
    public static void commitGlobal(boolean left) {
        Profile base = getGlobal(left);
        base.recomputeRadians();
        refresh(left);
    }

    /**
     * Copies p into the kind's live profile, then commitKind records the new difference from the
     * global, so later global edits move this kind by the same amount.
     */
    public static void apply(VanillaFirstPersonItemLayer.ToolKind kind, boolean left, Profile p) {
        if (p == null) return;

        Profile dst = get(kind, left);
        copyAll(p, dst);
        dst.recomputeRadians();
        commitKind(kind, left);
    }

    /**
     * Saves a kind's current profile as a delta against its hand's global, then refreshes it. Call
     * this after editing a kind's live profile in place; otherwise a later refresh rebuilds the
     * profile from the old delta.
     */
    public static void commitKind(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile base = getGlobal(left);
        Profile dst = get(kind, left);
        TransformOverride override = getOverride(kind, left);
        override.set(base, dst);
        refreshKind(kind, left);
    }

    /**
     * Independent copy of the kind's current profile.
     */
    public static Profile snapshot(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile s = get(kind, left);
        return copyProfile(s);
    }

    /**
     * Rebuilds each kind of one hand; detached kinds only get their radians recomputed.
     */
    private static void refresh(boolean left) {
        for (VanillaFirstPersonItemLayer.ToolKind kind : VanillaFirstPersonItemLayer.ToolKind.values()) {
            refreshKind(kind, left);
        }
    }

    public static void refreshAll() {
        refresh(false);
        refresh(true);
    }

    /**
     * Sets an attached kind to global plus delta for scale, offsets, pivot and rotation, leaving
     * flags and physics fields as they are. Example: global scale 1.0 with a delta of 0.2 gives
     * 1.2, and global rotY 10 with a delta of -25 gives -15.
     */
    private static void refreshKind(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile dst = get(kind, left);
        if (dst == null) {
            return;
        }

        // Detached kinds keep their own values; recomputing radians still picks up direct edits to
        // their angles.
        if (!isKindAttached(kind, left)) {
            dst.recomputeRadians();
            return;
        }

        Profile base = getGlobal(left);
        TransformOverride override = getOverride(kind, left);
        // Skips the rebuild if the hand's global is not set.
        if (base == null || override == null) {
            return;
        }

        // Scale, offset and pivot are reset to the global before the deltas are added, so repeated
        // refreshes never stack a delta twice.
        copyAnchor(base, dst);

        dst.scale += override.scale;
        dst.offX += override.offX;
        dst.offY += override.offY;
        dst.offZ += override.offZ;
        dst.pivotX += override.pivotX;
        dst.pivotY += override.pivotY;
        dst.pivotZ += override.pivotZ;
        // Rotations are assigned outright rather than added, with the same effect as the anchor
        // copy above.
        dst.rotX = base.rotX + override.rotX;
        dst.rotY = base.rotY + override.rotY;
        dst.rotZ = base.rotZ + override.rotZ;

        dst.recomputeRadians();
    }

    /**
     * Creates and stores a zero delta when a kind has none, so callers can write into the returned
     * object without a null check.
     */
    private static TransformOverride getOverride(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Map<VanillaFirstPersonItemLayer.ToolKind, TransformOverride> map = left ? OVERRIDE_LEFT : OVERRIDE_RIGHT;
        TransformOverride ovr = map.get(kind);
        if (ovr == null) {
            ovr = new TransformOverride();
            map.put(kind, ovr);
        }
        return ovr;
    }

    /**
     * Copies the positional part only (scale, offset, pivot); the callers handle rotation and
     * flags.
     */
    private static void copyAnchor(Profile src, Profile dst) {
        dst.scale = src.scale;
        dst.offX = src.offX;
        dst.offY = src.offY;
        dst.offZ = src.offZ;
        dst.pivotX = src.pivotX;
        dst.pivotY = src.pivotY;
        dst.pivotZ = src.pivotZ;
    }

    /**
     * Full copy into an existing object. physicsSettings gets its own copy so later edits to src
     * do not leak into dst, and recomputing radians is left to the caller.
     */
    private static void copyAll(Profile src, Profile dst) {
        copyAnchor(src, dst);
        dst.rotX = src.rotX;
        dst.rotY = src.rotY;
        dst.rotZ = src.rotZ;
        dst.disableSprintLateralTilt = src.disableSprintLateralTilt;
        dst.keepArmTuning = src.keepArmTuning;
        dst.keepTriggerArmTuning = src.keepTriggerArmTuning;
        dst.physicsMode = src.physicsMode;
        dst.physicsSettings = src.physicsSettings != null ? src.physicsSettings.copy() : null;
    }

    /**
     * New, independent Profile with the same values and its own PhysicsSettings copy; the
     * constructor recomputes radians.
     */
    private static Profile copyProfile(Profile src) {
        Profile copy = new Profile(src.scale, src.offX, src.offY, src.offZ,
                src.rotX, src.rotY, src.rotZ,
                src.pivotX, src.pivotY, src.pivotZ, src.physicsMode);
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        if (src.physicsSettings != null) {
            copy.physicsSettings = src.physicsSettings.copy();
        }
        return copy;
    }

    /**
     * Starting profile for a new item-specific hand, taken from the kind's current profile. Bucket
     * kinds lose their physics mode and settings here, so a fresh specific bucket profile starts
     * without physics.
     */
    private static Profile createSpecificSeedProfile(VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        Profile seeded = copyProfile(snapshot(kind, left));
        if (kind == VanillaFirstPersonItemLayer.ToolKind.BUCKET || kind == VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET) {
            seeded.physicsMode = PhysicsMode.NONE;
            seeded.physicsSettings = null;
        }
        return seeded;
    }

    /**
     * Registry id of the stack's item, or null for a null stack or one rejected by the check here.
     */
    private static net.minecraft.resources.ResourceLocation idFor(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    }

    /**
     * Kind set by the most specific entry matching the stack, or null when no entry matches or the
     * entry sets no kind.
     */
    public static VanillaFirstPersonItemLayer.ToolKind resolveOverriddenKind(ItemStack stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null && entry.kind != null) {
            return entry.kind;
        }
        return null;
    }

    /**
     * Looks only in the plain-id map, so entries keyed by model data or name are not seen.
     */
    public static VanillaFirstPersonItemLayer.ToolKind resolveSpecificKind(net.minecraft.resources.ResourceLocation id) {
        if (id == null) return null;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        return entry != null ? entry.kind : null;
    }

    /**
     * Returns the best-matching entry's profile for that hand when one exists, otherwise the kind
     * profile. An entry may hold only one hand, in which case the other hand falls back.
     */
    public static Profile resolveProfile(ItemStack stack, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        SpecificEntry entry = getSpecificEntry(stack);
        Profile profile;
        if (entry != null && (profile = entry.get(left)) != null) {
            return profile;
        }
        return get(kind, left);
    }

    /**
     * True when any specific entry matches the stack, even one without profiles.
     */
    public static boolean hasSpecificProfile(ItemStack stack) {
        return getSpecificEntry(stack) != null;
    }

    /**
     * Plain-id lookup that creates nothing; null when the entry or the hand profile is absent.
     */
    public static Profile getSpecificProfileIfPresent(net.minecraft.resources.ResourceLocation id, boolean left) {
        if (id == null) return null;
        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        return entry != null ? entry.get(left) : null;
    }

    /**
     * Same result as getSpecificProfileIfPresent.
     */
    public static Profile getSpecificProfileOnly(net.minecraft.resources.ResourceLocation id, boolean left) {
        return getSpecificProfileIfPresent(id, left);
    }

    /**
     * Unlike the IfPresent variant, this creates the plain-id entry and seeds the hand profile
     * from the kind when absent. The returned profile is the stored object, so edits to it change
     * the entry directly.
     */
    public static Profile getSpecificProfile(net.minecraft.resources.ResourceLocation id,
                                              VanillaFirstPersonItemLayer.ToolKind kind,
                                              boolean left) {
        if (id == null) return null;
        return getOrSeedProfile(ITEM_SPECIFICS.computeIfAbsent(id, key -> new SpecificEntry(kind)), kind, left);
    }

    /**
     * Prefers the most specific entry matching the stack and seeds its hand if needed; only when
     * none matches does it create a plain-id entry.
     */
    public static Profile getSpecificProfile(ItemStack stack, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (stack == null || stack.m_41619_()) return null;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id == null) return null;
        SpecificEntry resolved = getSpecificEntry(stack);
        if (resolved != null) {
            return getOrSeedProfile(resolved, kind, left);
        }
        return getSpecificProfile(id, kind, left);
    }

    /**
     * Fills in an absent kind and an absent hand profile on the entry, and returns an existing
     * profile untouched. The kind argument also picks the seed source, even if the entry already
     * holds a different kind.
     */
    private static Profile getOrSeedProfile(SpecificEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (entry.kind == null) {
            entry.kind = kind;
        }
        Profile existing;
        if ((existing = entry.get(left)) != null) return existing;
        Profile seeded = createSpecificSeedProfile(kind, left);
        entry.set(left, seeded);
        return seeded;
    }

    /**
     * Copies only the plain-id map; entries keyed by model data or name appear only in
     * snapshotSpecificsDetailed.
     */
    public static Map<net.minecraft.resources.ResourceLocation, SpecificSnapshot> snapshotSpecifics() {
        Map<net.minecraft.resources.ResourceLocation, SpecificSnapshot> copy = new HashMap<>();
        ITEM_SPECIFICS.forEach((id, entry) -> {
            copy.put(id, new SpecificSnapshot(
                    entry.kind,
                    entry.right != null ? copyProfile(entry.right) : null,
                    entry.left != null ? copyProfile(entry.left) : null
            ));
        });
        return copy;
    }

    /**
     * Flattens all four maps, with profile copies, in the order plain id, model data, name, model
     * data plus name. Within each map the order follows HashMap iteration and is not fixed.
     */
    public static List<SpecificSnapshotDetailed> snapshotSpecificsDetailed() {
        List<SpecificSnapshotDetailed> out = new ArrayList<>();

        ITEM_SPECIFICS.forEach((id, entry) -> {
            SpecificSnapshotDetailed snap = toDetailedSnapshot(id, null, null, entry);
            if (snap != null) {
                out.add(snap);
            }
        });

        ITEM_SPECIFICS_BY_MODEL.forEach((id, perModel) -> {
            if (perModel == null) return;
            perModel.forEach((cmd, entry) -> {
                SpecificSnapshotDetailed snap = toDetailedSnapshot(id, cmd, null, entry);
                if (snap != null) {
                    out.add(snap);
                }
            });
        });

        ITEM_SPECIFICS_BY_RENAMED.forEach((id, perRename) -> {
            if (perRename == null) return;
            perRename.forEach((renamed, entry) -> {
                SpecificSnapshotDetailed snap = toDetailedSnapshot(id, null, renamed, entry);
                if (snap != null) {
                    out.add(snap);
                }
            });
        });

        ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.forEach((id, perModel) -> {
            if (perModel == null) return;
            perModel.forEach((cmd, perRename) -> {
                if (perRename == null) return;
                perRename.forEach((renamed, entry) -> {
                    SpecificSnapshotDetailed snap = toDetailedSnapshot(id, cmd, renamed, entry);
                    if (snap != null) {
                        out.add(snap);
                    }
                });
            });
        });

        return out;
    }

    /**
     * A null id or entry yields no snapshot, and the caller skips it.
     */
    private static SpecificSnapshotDetailed toDetailedSnapshot(
            net.minecraft.resources.ResourceLocation id,
            Integer cmd,
            String renamed,
            SpecificEntry entry) {
        if (id == null || entry == null) {
            return null;
        }
        return new SpecificSnapshotDetailed(
                id,
                cmd,
                renamed,
                entry.model,
                entry.kind,
                entry.right != null ? copyProfile(entry.right) : null,
                entry.left != null ? copyProfile(entry.left) : null
        );
    }

    public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimation(ItemStack stack) {
        return getCustomAnimationInternal(stack, true);
    }

    public static List<PunchyTuningConfig.CustomAnimationEntry> getAllCustomAnimations() {
        // Identity set: the same list element reached through defaults, groups and several entries
        // is listed once, while equal but separate objects are each kept. Only customAnimation
        // lists are gathered; item-animation lists are not included. The result is an unmodifiable
        // list in no fixed order.
        Set<PunchyTuningConfig.CustomAnimationEntry> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        addCustomAnimations(unique, DEFAULT_ANIMATIONS);
        for (List<PunchyTuningConfig.CustomAnimationEntry> list : GROUP_ANIMATIONS.values()) {
            addCustomAnimations(unique, list);
        }
        addSpecificCustomAnimations(unique, ITEM_SPECIFICS.values());
        for (Map<Integer, SpecificEntry> map : ITEM_SPECIFICS_BY_MODEL.values()) {
            if (map == null) continue;
            addSpecificCustomAnimations(unique, map.values());
        }
        for (Map<String, SpecificEntry> map : ITEM_SPECIFICS_BY_RENAMED.values()) {
            if (map == null) continue;
            addSpecificCustomAnimations(unique, map.values());
        }
        for (Map<Integer, Map<String, SpecificEntry>> map : ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.values()) {
            if (map == null) continue;
            for (Map<String, SpecificEntry> entries : map.values()) {
                if (entries == null) continue;
                addSpecificCustomAnimations(unique, entries.values());
            }
        }
        return List.copyOf(unique);
    }

    /**
     * Skips null collections and null entries.
     */
    private static void addSpecificCustomAnimations(Set<PunchyTuningConfig.CustomAnimationEntry> out,
                                                    Collection<SpecificEntry> entries) {
        if (entries == null) return;
        for (SpecificEntry entry : entries) {
            if (entry == null) continue;
            addCustomAnimations(out, entry.customAnimation);
        }
    }

    private static void addCustomAnimations(Set<PunchyTuningConfig.CustomAnimationEntry> out,
                                            List<PunchyTuningConfig.CustomAnimationEntry> entries) {
        if (entries == null) return;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) continue;
            out.add(entry);
        }
    }

    public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimationWithoutDefaults(ItemStack stack) {
        return getCustomAnimationInternal(stack, false);
    }

    /**
     * Takes the matching specific entry's customAnimation, else the GROUP_ANIMATIONS list for the
     * kind from ToolKindResolver, then merges in the defaults when includeDefaults is set. A
     * non-null but empty specific list still stops the group fallback, and merging then returns
     * the defaults alone.
     */
    private static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimationInternal(ItemStack stack, boolean includeDefaults) {
        List<PunchyTuningConfig.CustomAnimationEntry> resolved = null;
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null && entry.customAnimation != null) {
            resolved = entry.customAnimation;
        }
        if (resolved == null) {
            var kind = ToolKindResolver.resolveItemKind(stack, null);
            if (kind != null) {
                List<PunchyTuningConfig.CustomAnimationEntry> group = GROUP_ANIMATIONS.get(kind);
                if (group != null) {
                    resolved = group;
                }
            }
        }
        return includeDefaults ? mergeAnimationEntries(resolved, DEFAULT_ANIMATIONS) : resolved;
    }

    /**
     * Checks the merged list, defaults included, for an entry whose type matches after
     * lower-casing and dropping underscores, hyphens and spaces. For example, "Swing_Left",
     * "swing-left" and "swingleft" all match each other; a null or blank target gives false.
     */
    public static boolean hasCustomAnimationType(ItemStack stack, String targetType) {
        if (targetType == null || targetType.isBlank()) {
            return false;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        String normalizedTarget = targetType.trim().toLowerCase(java.util.Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            String normalizedType = entry.type.trim().toLowerCase(java.util.Locale.ROOT)
                    .replace("_", "")
                    .replace("-", "")
                    .replace(" ", "");
            if (normalizedTarget.equals(normalizedType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order: the specific entry's item animations, then its customAnimation, then the kind's
     * GROUP_ITEM_ANIMATIONS list, then its GROUP_ANIMATIONS list, with defaults merged last. The
     * merged result, null included, is memoised per cache key; stacks without an id are computed
     * every time and not stored.
     */
    public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomItemAnimation(ItemStack stack) {
        String cacheKey = customItemAnimationCacheKey(stack);
        // containsKey makes a cached null count as a hit, so it is not recomputed.
        if (cacheKey != null && CUSTOM_ITEM_ANIMATION_CACHE.containsKey(cacheKey)) {
            return CUSTOM_ITEM_ANIMATION_CACHE.get(cacheKey);
        }

        SpecificEntry entry = getSpecificEntry(stack);
        List<PunchyTuningConfig.CustomAnimationEntry> resolved = null;
        if (entry != null) {
            if (entry.customItemAnimations != null) {
                resolved = entry.customItemAnimations;
            } else if (entry.customAnimation != null) {
                resolved = entry.customAnimation;
            }
        }
        if (resolved == null) {
            var kind = ToolKindResolver.resolveItemKind(stack, null);
            if (kind != null) {
                List<PunchyTuningConfig.CustomAnimationEntry> itemAnimations = GROUP_ITEM_ANIMATIONS.get(kind);
                resolved = itemAnimations != null ? itemAnimations : GROUP_ANIMATIONS.get(kind);
            }
        }
        List<PunchyTuningConfig.CustomAnimationEntry> merged = mergeAnimationEntries(resolved, DEFAULT_ANIMATIONS);
        if (cacheKey != null) {
            CUSTOM_ITEM_ANIMATION_CACHE.put(cacheKey, merged);
        }
        return merged;
    }

    /**
     * Joins item id, CustomModelData, normalized name and resolved kind with '|', writing nothing
     * for an absent part. For example, id ns:blade with model data 7, no name and kind SWORD gives
     * "ns:blade|7||SWORD". Only these four inputs key the memo, so stacks alike in them share one
     * result.
     */
    private static String customItemAnimationCacheKey(ItemStack stack) {
        ResourceLocation id = idFor(stack);
        if (id == null) {
            return null;
        }
        Integer cmd = resolveCustomModelData(stack);
        String renamed = resolveStackRenamedKey(stack);
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, null);
        return id
                + "|"
                + (cmd == null ? "" : cmd)
                + "|"
                + (renamed == null ? "" : renamed)
                + "|"
                + (kind == null ? "" : kind.name());
    }

    // Primary entries win; defaults only fill in types/keys the primary list lacks.
    private static List<PunchyTuningConfig.CustomAnimationEntry> mergeAnimationEntries(
            List<PunchyTuningConfig.CustomAnimationEntry> primary,
            List<PunchyTuningConfig.CustomAnimationEntry> defaults
    ) {
        // When either side is empty the other list is returned as is, without the null-type
        // filtering done below.
        if ((primary == null || primary.isEmpty()) && (defaults == null || defaults.isEmpty())) {
            return null;
        }
        if (primary == null || primary.isEmpty()) {
            return defaults;
        }
        if (defaults == null || defaults.isEmpty()) {
            return primary;
        }

        // Keys come from animationMergeKey, and entries with a null type are dropped. A later
        // primary entry with the same key replaces an earlier one but keeps the earlier position,
        // because LinkedHashMap keeps first-insertion order. Example: primary [swing] with
        // defaults [swing, idle] gives [primary swing, default idle].
        LinkedHashMap<String, PunchyTuningConfig.CustomAnimationEntry> merged = new LinkedHashMap<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : primary) {
            String key = animationMergeKey(entry);
            if (key == null) continue;
            merged.put(key, entry);
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : defaults) {
            String key = animationMergeKey(entry);
            if (key == null) continue;
            if (!merged.containsKey(key)) {
                merged.put(key, entry);
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * The type is normalized like in hasCustomAnimationType, while the key is only trimmed and
     * lower-cased. For example, type "Swing_Left" with key " Main " gives "swingleft|main", and a
     * null key becomes an empty key.
     */
    private static String animationMergeKey(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null || entry.type == null) {
            return null;
        }
        String type = entry.type.trim().toLowerCase(java.util.Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        String key = entry.key == null ? "" : entry.key.trim().toLowerCase(java.util.Locale.ROOT);
        return type + "|" + key;
    }

    /**
     * The specific entry's list wins even when empty; a group list is used only when non-empty;
     * otherwise DEFAULT_BETTER_COMBAT is returned, which may be null.
     */
    public static List<PunchyTuningConfig.BetterCombatEntry> getBetterCombat(ItemStack stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null && entry.betterCombat != null) {
            return entry.betterCombat;
        }
        var kind = ToolKindResolver.resolveItemKind(stack, null);
        if (kind != null) {
            List<PunchyTuningConfig.BetterCombatEntry> group = GROUP_BETTER_COMBAT.get(kind);
            if (group != null && !group.isEmpty()) {
                return group;
            }
        }
        return DEFAULT_BETTER_COMBAT;
    }

    /**
     * The matching entry's emitters, adjusted by its enchantment variants, win when they resolve
     * to non-null. Otherwise the kind's group list is returned as stored, or null when no kind
     * resolves.
     */
    public static List<String> getParticleEmitters(ItemStack stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        List<String> resolved;
        if (entry != null && (resolved = resolveEnchantmentParticleEmitters(entry, stack)) != null) {
            return resolved;
        }
        var kind = ToolKindResolver.resolveItemKind(stack, null);
        if (kind != null) {
            return GROUP_PARTICLE_EMITTERS.get(kind);
        }
        return null;
    }

    /**
     * Parses a JSON array of requirements. A string element is an id needing level 1 or more with
     * no maximum; an object element reads "id" plus optional min_level/minLevel and
     * max_level/maxLevel. Elements giving no id are skipped, and null is returned if none remain
     * or the emitter list is null or empty. Example: ["ns:a", {"id":"ns:b","min_level":3}] with
     * match "all" needs a at level 1 or more and b at 3 or more.
     */
    public static EnchantmentParticleVariant createEnchantmentParticleVariant(JsonElement requirementsJson, String match, Integer priority, List<String> particleEmitters) {
        if (requirementsJson == null || !requirementsJson.isJsonArray() || particleEmitters == null || particleEmitters.isEmpty()) {
            return null;
        }
        List<EnchantmentRequirement> requirements = new ArrayList<>();
        for (JsonElement element : requirementsJson.getAsJsonArray()) {
            ResourceLocation id = null;
            int minLevel = 1;
            int maxLevel = -1;
            if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                id = ResourceLocation.m_135820_(element.getAsString());
            } else if (element != null && element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("id") && object.get("id").isJsonPrimitive()) {
                    id = ResourceLocation.m_135820_(object.get("id").getAsString());
                }
                minLevel = readEnchantmentLevel(object, "min_level", "minLevel", 1);
                maxLevel = readEnchantmentLevel(object, "max_level", "maxLevel", -1);
            }
            if (id == null) {
                continue;
            }
            // A negative minimum is raised to 0; a negative maximum stays as given and means no
            // upper bound.
            requirements.add(new EnchantmentRequirement(id, Math.max(0, minLevel), maxLevel));
        }
        if (requirements.isEmpty()) {
            return null;
        }
        // Only "any", in any letter case, selects OR matching; any other value, null included,
        // selects AND. A null priority becomes 0, and both lists are stored as unmodifiable
        // copies.
        return new EnchantmentParticleVariant(List.copyOf(requirements), "any".equalsIgnoreCase(match), priority == null ? 0 : priority, List.copyOf(particleEmitters));
    }

    /**
     * Attaches variants only to an entry stored under exactly these keys, with no fallback, so
     * applySpecific must already have created the entry. A null or empty list clears the variants.
     */
    public static void setSpecificEnchantmentParticleVariants(ResourceLocation id, Integer customModelData, String renamed, List<EnchantmentParticleVariant> variants) {
        SpecificEntry entry = id == null ? null : findSpecificEntry(id, customModelData, renamed);
        if (entry != null) {
            entry.enchantmentParticleVariants = variants == null || variants.isEmpty() ? null : List.copyOf(variants);
        }
    }

    /**
     * Without variants, or when none match, the entry's own emitters are returned unchanged.
     * Otherwise the base emitters come first, then matching variants in ascending priority, with
     * duplicates kept only at their first position. Example: base [a] with matches at priority 5
     * [c] and priority 1 [b, a] gives [a, b, c].
     */
    private static List<String> resolveEnchantmentParticleEmitters(SpecificEntry entry, ItemStack stack) {
        if (entry.enchantmentParticleVariants == null || entry.enchantmentParticleVariants.isEmpty()) {
            return entry.particleEmitters;
        }
        ArrayList<EnchantmentParticleVariant> matched = new ArrayList<>();
        for (EnchantmentParticleVariant variant : entry.enchantmentParticleVariants) {
            if (variant != null && variant.matches(stack)) {
                matched.add(variant);
            }
        }
        if (matched.isEmpty()) {
            return entry.particleEmitters;
        }
        // List.sort is stable, so variants with equal priority keep their declared order.
        matched.sort(Comparator.comparingInt(variant -> variant.priority));
        LinkedHashSet<String> effects = new LinkedHashSet<>();
        if (entry.particleEmitters != null) {
            effects.addAll(entry.particleEmitters);
        }
        for (EnchantmentParticleVariant variant : matched) {
            effects.addAll(variant.particleEmitters);
        }
        return effects.isEmpty() ? null : List.copyOf(effects);
    }

    /**
     * The primary key wins when present. A present but non-numeric primary value yields the
     * fallback without trying the alternate key, and values getAsInt cannot convert also yield the
     * fallback.
     */
    private static int readEnchantmentLevel(JsonObject object, String primary, String alternate, int fallback) {
        JsonElement element = object == null ? null : object.get(primary);
        if (element == null && object != null) {
            element = object.get(alternate);
        }
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Only an explicit TRUE on the matching specific entry hides the item; groups play no part.
     */
    public static boolean shouldHideAboveInterface(ItemStack stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        return entry != null && Boolean.TRUE.equals(entry.hideAboveInterface);
    }

    /**
     * Returns a deep copy so callers cannot change the stored JSON; a JSON null counts as unset.
     */
    public static com.google.gson.JsonElement getSpecificBonePhysics(ItemStack stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry == null || entry.bonePhysics == null || entry.bonePhysics.isJsonNull()) {
            return null;
        }
        return entry.bonePhysics.deepCopy();
    }

    /**
     * Specific-only lookup with no group or default fallback, like getSpecificCustomItemAnimation
     * below.
     */
    public static List<PunchyTuningConfig.CustomAnimationEntry> getSpecificCustomAnimation(ItemStack stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null && entry.customAnimation != null) {
            return entry.customAnimation;
        }
        return null;
    }

    public static List<PunchyTuningConfig.CustomAnimationEntry> getSpecificCustomItemAnimation(ItemStack stack) {
        SpecificEntry entry = getSpecificEntry(stack);
        if (entry != null && entry.customItemAnimations != null) {
            return entry.customItemAnimations;
        }
        return null;
    }

    /**
     * Plain-id form with no name and no bone physics.
     */
    public static void applySpecific(net.minecraft.resources.ResourceLocation id,
                                     VanillaFirstPersonItemLayer.ToolKind kind,
                                     String model,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     List<String> particleEmitters,
                                     List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     Boolean hideAboveInterface,
                                     Profile right,
                                     Profile left) {
        applySpecific(id, kind, null, model, customAnim, customItemAnim, particleEmitters, betterCombat, hideAboveInterface, null, right, left);
    }

    /**
     * Adds the name key; bone physics is left unchanged.
     */
    public static void applySpecific(net.minecraft.resources.ResourceLocation id,
                                     VanillaFirstPersonItemLayer.ToolKind kind,
                                     String renamed,
                                     String model,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     List<String> particleEmitters,
                                     List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     Boolean hideAboveInterface,
                                     Profile right,
                                     Profile left) {
        applySpecific(id, kind, renamed, model, customAnim, customItemAnim, particleEmitters, betterCombat, hideAboveInterface, null, right, left);
    }

    /**
     * Main write path when no model data is given: a non-blank name routes to the name-keyed map,
     * otherwise to the plain-id map. Each null argument keeps the entry's current value, so these
     * calls merge rather than replace and cannot clear a field; clearSpecificOverride or
     * clearSpecificAnimationOverrides do that. An existing entry's kind is kept unless it is null.
     */
    public static void applySpecific(net.minecraft.resources.ResourceLocation id,
                                     VanillaFirstPersonItemLayer.ToolKind kind,
                                     String renamed,
                                     String model,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     List<String> particleEmitters,
                                     List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     Boolean hideAboveInterface,
                                     com.google.gson.JsonElement bonePhysics,
                                     Profile right,
                                     Profile left) {
        // A null id or kind is ignored before anything changes, the memo included.
        if (id == null || kind == null) return;
        clearCustomItemAnimationCache();
        String renamedKey = normalizeRenamed(renamed);
        SpecificEntry entry;
        if (renamedKey != null) {
            Map<String, SpecificEntry> perRename = ITEM_SPECIFICS_BY_RENAMED.computeIfAbsent(id, key -> new HashMap<>());
            entry = perRename.get(renamedKey);
            if (entry == null) {
                entry = new SpecificEntry(kind);
                perRename.put(renamedKey, entry);
            } else if (entry.kind == null) {
                entry.kind = kind;
            }
        } else {
            entry = ITEM_SPECIFICS.get(id);
            if (entry == null) {
                entry = new SpecificEntry(kind);
                ITEM_SPECIFICS.put(id, entry);
            } else if (entry.kind == null) {
                entry.kind = kind;
            }
        }
        entry.renamed = renamedKey != null ? renamedKey : entry.renamed;
        entry.model = model != null ? model : entry.model;
        entry.customAnimation = customAnim != null ? customAnim : entry.customAnimation;
        entry.customItemAnimations = customItemAnim != null ? customItemAnim : entry.customItemAnimations;
        // Emitters and both profiles are copied, while animation and better-combat lists are
        // stored as given.
        entry.particleEmitters = particleEmitters != null ? new ArrayList<>(particleEmitters) : entry.particleEmitters;
        entry.betterCombat = betterCombat != null ? betterCombat : entry.betterCombat;
        entry.hideAboveInterface = hideAboveInterface != null ? hideAboveInterface : entry.hideAboveInterface;
        // A JSON null is treated like an absent argument, so it cannot erase stored bone physics.
        entry.bonePhysics = bonePhysics != null && !bonePhysics.isJsonNull() ? bonePhysics.deepCopy() : entry.bonePhysics;
        if (right != null) {
            entry.right = copyProfile(right);
        }
        if (left != null) {
            entry.left = copyProfile(left);
        }
    }

    /**
     * Model and profiles only; routes through the plain-id path with null everywhere else.
     */
    public static void applySpecific(net.minecraft.resources.ResourceLocation id,
                                     VanillaFirstPersonItemLayer.ToolKind kind,
                                     String model,
                                     Profile right,
                                     Profile left) {
        applySpecific(id, kind, model, null, null, null, null, null, right, left);
    }

    public static void applySpecific(net.minecraft.resources.ResourceLocation id,
                                     Integer customModelData,
                                     VanillaFirstPersonItemLayer.ToolKind kind,
                                     String renamed,
                                     String model,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     List<String> particleEmitters,
                                     List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     Boolean hideAboveInterface,
                                     Profile right,
                                     Profile left) {
        applySpecific(id, customModelData, kind, renamed, model, customAnim, customItemAnim, particleEmitters,
                betterCombat, hideAboveInterface, null, right, left);
    }

    /**
     * Model-data write path: a null customModelData delegates to the overload without model data.
     * Otherwise the entry lives in the model-data map, or in the model-data-plus-name map when the
     * name is non-blank, and the same merge rules apply.
     */
    public static void applySpecific(net.minecraft.resources.ResourceLocation id,
                                     Integer customModelData,
                                     VanillaFirstPersonItemLayer.ToolKind kind,
                                     String renamed,
                                     String model,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customAnim,
                                     List<PunchyTuningConfig.CustomAnimationEntry> customItemAnim,
                                     List<String> particleEmitters,
                                     List<PunchyTuningConfig.BetterCombatEntry> betterCombat,
                                     Boolean hideAboveInterface,
                                     com.google.gson.JsonElement bonePhysics,
                                     Profile right,
                                     Profile left) {
        if (id == null || kind == null) return;
        clearCustomItemAnimationCache();
        if (customModelData == null) {
            applySpecific(id, kind, renamed, model, customAnim, customItemAnim, particleEmitters, betterCombat, hideAboveInterface, bonePhysics, right, left);
            return;
        }
        String renamedKey = normalizeRenamed(renamed);
        SpecificEntry entry;
        if (renamedKey != null) {
            Map<Integer, Map<String, SpecificEntry>> perModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.computeIfAbsent(id, key -> new HashMap<>());
            Map<String, SpecificEntry> perRename = perModelAndRename.computeIfAbsent(customModelData, key -> new HashMap<>());
            entry = perRename.get(renamedKey);
            if (entry == null) {
                entry = new SpecificEntry(kind);
                perRename.put(renamedKey, entry);
            } else if (entry.kind == null) {
                entry.kind = kind;
            }
        } else {
            Map<Integer, SpecificEntry> perModel = ITEM_SPECIFICS_BY_MODEL.computeIfAbsent(id, key -> new HashMap<>());
            entry = perModel.get(customModelData);
            if (entry == null) {
                entry = new SpecificEntry(kind);
                perModel.put(customModelData, entry);
            } else if (entry.kind == null) {
                entry.kind = kind;
            }
        }
        entry.renamed = renamedKey != null ? renamedKey : entry.renamed;
        entry.model = model != null ? model : entry.model;
        entry.customAnimation = customAnim != null ? customAnim : entry.customAnimation;
        entry.customItemAnimations = customItemAnim != null ? customItemAnim : entry.customItemAnimations;
        entry.particleEmitters = particleEmitters != null ? new ArrayList<>(particleEmitters) : entry.particleEmitters;
        entry.betterCombat = betterCombat != null ? betterCombat : entry.betterCombat;
        entry.hideAboveInterface = hideAboveInterface != null ? hideAboveInterface : entry.hideAboveInterface;
        entry.bonePhysics = bonePhysics != null && !bonePhysics.isJsonNull() ? bonePhysics.deepCopy() : entry.bonePhysics;
        if (right != null) {
            entry.right = copyProfile(right);
        }
        if (left != null) {
            entry.left = copyProfile(left);
        }
    }

    /**
     * Drops every specific entry in all four maps.
     */
    public static void clearSpecifics() {
        ITEM_SPECIFICS.clear();
        ITEM_SPECIFICS_BY_MODEL.clear();
        ITEM_SPECIFICS_BY_RENAMED.clear();
        ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.clear();
        clearCustomItemAnimationCache();
    }

    /**
     * Removes all entries for one item id across the four maps, whatever their model data or name.
     */
    public static void clearSpecificOverride(net.minecraft.resources.ResourceLocation id) {
        if (id == null) return;
        ITEM_SPECIFICS.remove(id);
        ITEM_SPECIFICS_BY_MODEL.remove(id);
        ITEM_SPECIFICS_BY_RENAMED.remove(id);
        ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.remove(id);
        clearCustomItemAnimationCache();
    }

    /**
     * Clears only the animation lists of each entry for the id, keeping profiles, emitters and
     * other settings; the memo is emptied on both exit paths.
     */
    public static void clearSpecificAnimationOverrides(net.minecraft.resources.ResourceLocation id) {
        if (id == null) return;

        SpecificEntry entry = ITEM_SPECIFICS.get(id);
        if (entry != null) {
            entry.customAnimation = null;
            entry.customItemAnimations = null;
        }

        Map<Integer, SpecificEntry> perModel = ITEM_SPECIFICS_BY_MODEL.get(id);
        if (perModel != null) {
            for (SpecificEntry specificEntry : perModel.values()) {
                if (specificEntry == null) continue;
                specificEntry.customAnimation = null;
                specificEntry.customItemAnimations = null;
            }
        }

        Map<String, SpecificEntry> perRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
        if (perRename != null) {
            for (SpecificEntry renamedEntry : perRename.values()) {
                if (renamedEntry == null) continue;
                renamedEntry.customAnimation = null;
                renamedEntry.customItemAnimations = null;
            }
        }

        Map<Integer, Map<String, SpecificEntry>> perModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id);
        if (perModelAndRename == null) {
            clearCustomItemAnimationCache();
            return;
        }
        for (Map<String, SpecificEntry> byRename : perModelAndRename.values()) {
            if (byRename == null) continue;
            for (SpecificEntry renamedEntry : byRename.values()) {
                if (renamedEntry == null) continue;
                renamedEntry.customAnimation = null;
                renamedEntry.customItemAnimations = null;
            }
        }
        clearCustomItemAnimationCache();
    }

    /**
     * Drops group and default lists but keeps profiles, attachments and item-specific entries.
     */
    public static void clearGroups() {
        GROUP_ANIMATIONS.clear();
        GROUP_ITEM_ANIMATIONS.clear();
        GROUP_PARTICLE_EMITTERS.clear();
        GROUP_BETTER_COMBAT.clear();
        clearCustomItemAnimationCache();
        DEFAULT_ANIMATIONS = null;
        DEFAULT_BETTER_COMBAT = null;
    }

    /**
     * Exact-key lookup with no fallback between maps, unlike getSpecificEntry. The name is
     * normalized first, so callers may pass the raw text.
     */
    private static SpecificEntry findSpecificEntry(net.minecraft.resources.ResourceLocation id,
                                                   Integer customModelData,
                                                   String renamed) {
        String renamedKey = normalizeRenamed(renamed);
        if (customModelData != null) {
            if (renamedKey != null) {
                Map<Integer, Map<String, SpecificEntry>> byModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id);
                Map<String, SpecificEntry> byRename = byModelAndRename == null ? null : byModelAndRename.get(customModelData);
                return byRename == null ? null : byRename.get(renamedKey);
            }
            Map<Integer, SpecificEntry> byModel = ITEM_SPECIFICS_BY_MODEL.get(id);
            return byModel == null ? null : byModel.get(customModelData);
        }
        if (renamedKey != null) {
            Map<String, SpecificEntry> byRename = ITEM_SPECIFICS_BY_RENAMED.get(id);
            return byRename == null ? null : byRename.get(renamedKey);
        }
        return ITEM_SPECIFICS.get(id);
    }

    // Lookup order: model data + name, then name, then model data, then plain item id.
    private static SpecificEntry getSpecificEntry(ItemStack stack) {
        // Each level is tried only when its keys exist. A stack with model data 5 named "Blade"
        // checks (5, "blade"), then "blade", then 5, then the bare id; a stack with neither key
        // goes straight to the bare id.
        net.minecraft.resources.ResourceLocation id = idFor(stack);
        if (id == null) return null;
        Integer cmd = resolveCustomModelData(stack);
        String renamedKey = resolveStackRenamedKey(stack);

        Map<Integer, Map<String, SpecificEntry>> perModelAndRename;
        Map<String, SpecificEntry> perModelRename;
        SpecificEntry modelRenameEntry;
        if (cmd != null && renamedKey != null &&
                (perModelAndRename = ITEM_SPECIFICS_BY_MODEL_AND_RENAMED.get(id)) != null &&
                (perModelRename = perModelAndRename.get(cmd)) != null &&
                (modelRenameEntry = perModelRename.get(renamedKey)) != null) {
            return modelRenameEntry;
        }
        Map<String, SpecificEntry> perRename;
        SpecificEntry entry;
        if (renamedKey != null && (perRename = ITEM_SPECIFICS_BY_RENAMED.get(id)) != null &&
                (entry = perRename.get(renamedKey)) != null) {
            return entry;
        }
        Map<Integer, SpecificEntry> perModel;
        SpecificEntry modelEntry;
        if (cmd != null && (perModel = ITEM_SPECIFICS_BY_MODEL.get(id)) != null &&
                (modelEntry = perModel.get(cmd)) != null) {
            return modelEntry;
        }
        return ITEM_SPECIFICS.get(id);
    }

    /**
     * Two separately guarded steps: a stack failing the first check has no name key, and any
     * Throwable in either step gives null rather than failing the lookup. A name of "  Blade "
     * becomes "blade".
     */
    private static String resolveStackRenamedKey(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        try {
            if (!stack.m_41788_()) return null;
        } catch (Throwable ignored) {
            return null;
        }
        try {
            return normalizeRenamed(stack.m_41786_().getString());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Trims and lower-cases with Locale.ROOT so lookups ignore case and surrounding spaces; for
     * example, " My Blade " becomes "my blade". Blank text becomes null, meaning no name key.
     */
    private static String normalizeRenamed(String renamed) {
        if (renamed == null) return null;
        String normalized = renamed.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Reads CustomModelData from the stack's tag as an int when the tag check passes. An absent
     * tag or any Throwable gives null, so the stack is treated as having no model data.
     */
    private static Integer resolveCustomModelData(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        try {
            CompoundTag tag = stack.m_41783_();
            if (tag == null || !tag.m_128425_("CustomModelData", 3)) {
                return null;
            }
            return tag.m_128451_("CustomModelData");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Exposes the private key resolvers so other code can see which name and model-data keys a
     * stack would use.
     */
    public static String resolveStackRenamedKeyForDebug(ItemStack stack) {
        return resolveStackRenamedKey(stack);
    }

    public static Integer resolveCustomModelDataForDebug(ItemStack stack) {
        return resolveCustomModelData(stack);
    }

    /**
     * Optional physics parameters; each boxed field is null when unset.
     */
    public static final class PhysicsSettings {
        public Float limitDeg;
        public Float limitDegUp;
        public Float limitDegDown;
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;

        /**
         * Field-by-field copy; the boxed values are immutable, so the result can be edited
         * independently of the source.
         */
        public PhysicsSettings copy() {
            PhysicsSettings copy = new PhysicsSettings();
            copy.limitDeg = this.limitDeg;
            copy.limitDegUp = this.limitDegUp;
            copy.limitDegDown = this.limitDegDown;
            copy.force = this.force;
            copy.speed = this.speed;
            copy.cameraSens = this.cameraSens;
            copy.gravity = this.gravity;
            copy.motionSens = this.motionSens;
            copy.invert = this.invert;
            copy.handSpace = this.handSpace;
            copy.enableCreaturePhysics = this.enableCreaturePhysics;
            return copy;
        }
    }
}
