/*
 * Holds a mutable placement profile of offsets, rotations and scale for each kind and hand. Both
 * hands start from zero offsets and rotations with scale 1, and the left hand's start is built by
 * mirroring. apply replaces a stored profile and reset restores that default. The tables are
 * shared static state, so any change is seen by every later get.
 */
package punchy.client.render;

import java.util.EnumMap;

public final class FishingLineProxyTuning {
    public enum Kind {
        ROD,
    }

    public static final class Profile {
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float scale;

        public Profile(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.scale = scale;
        }
    }

    /**
     * Each hand has its own table; get returns null for a kind with no entry.
     */
    private static final EnumMap<Kind, Profile> RIGHT = new EnumMap<>(Kind.class);
    private static final EnumMap<Kind, Profile> LEFT = new EnumMap<>(Kind.class);

    static {
        Profile base = new Profile(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        RIGHT.put(Kind.ROD, base);
        LEFT.put(Kind.ROD, mirror(base));
    }

    private FishingLineProxyTuning() {
    }

    public static Profile get(Kind kind, boolean leftHand) {
        return leftHand ? LEFT.get(kind) : RIGHT.get(kind);
    }

    /**
     * The profile object itself is stored, so later edits to its public fields change what get
     * returns. A null kind or profile is ignored.
     */
    public static void apply(Kind kind, boolean leftHand, Profile profile) {
        if (kind == null || profile == null) {
            return;
        }
        if (leftHand) {
            LEFT.put(kind, profile);
        } else {
            RIGHT.put(kind, profile);
        }
    }

    public static void reset(Kind kind, boolean leftHand) {
        if (kind == null) {
            return;
        }
        Profile defaults = new Profile(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        Profile value = leftHand ? mirror(defaults) : defaults;
        apply(kind, leftHand, value);
    }

    // Mirrors a profile across the X axis for the other hand
    public static Profile mirror(Profile src) {
        // Example: offsets 1, 2, 3 and rotations 10, 20, 30 become offsets -1, 2, 3 and rotations
        // 10, -20, -30; scale is kept.
        return new Profile(
            -src.offX,
            src.offY,
            src.offZ,
            src.rotX,
            -src.rotY,
            -src.rotZ,
            src.scale
        );
    }
}
