/*
 * Holds one mutable tuning profile per arm (scale, offsets, rotations) as shared static state,
 * which callers read live, overwrite field by field, copy out or reset. The left profile starts as
 * the right one mirrored across X. Edits through the object getGlobal returns change what every
 * later caller sees.
 */
package punchy.client.renderer.layer;

/**
 * Global arm-mesh tuning profiles for the right and left arm.
 */
public final class ArmMeshTuning {
    private ArmMeshTuning() {}

    public static final class Profile {
        public float scale;
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;

        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
        }

        public Profile copy() {
            return new Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        /**
         * Negates offX, rotY and rotZ only; for example offX 0.2, rotY 15, rotZ -5 becomes -0.2,
         * -15, 5, with the other fields kept.
         */
        public Profile mirror() {
            return new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ);
        }
    }

    private static final Profile DEFAULT = new Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);

    private static final Profile RIGHT_PROFILE = DEFAULT.copy();
    /**
     * Mirrored once when the class loads, so later edits to the right profile never carry over to
     * the left.
     */
    private static final Profile LEFT_PROFILE = RIGHT_PROFILE.mirror();

    /** Restore the default profile for the right arm and its mirror for the left arm. */
    public static void resetDefaults() {
        RIGHT_PROFILE.scale = DEFAULT.scale;
        RIGHT_PROFILE.offX = DEFAULT.offX;
        RIGHT_PROFILE.offY = DEFAULT.offY;
        RIGHT_PROFILE.offZ = DEFAULT.offZ;
        RIGHT_PROFILE.rotX = DEFAULT.rotX;
        RIGHT_PROFILE.rotY = DEFAULT.rotY;
        RIGHT_PROFILE.rotZ = DEFAULT.rotZ;

        // Rebuilt from the freshly reset right values, so both arms are mirror images once this
        // returns.
        LEFT_PROFILE.scale = RIGHT_PROFILE.scale;
        LEFT_PROFILE.offX = -RIGHT_PROFILE.offX;
        LEFT_PROFILE.offY = RIGHT_PROFILE.offY;
        LEFT_PROFILE.offZ = RIGHT_PROFILE.offZ;
        LEFT_PROFILE.rotX = RIGHT_PROFILE.rotX;
        LEFT_PROFILE.rotY = -RIGHT_PROFILE.rotY;
        LEFT_PROFILE.rotZ = -RIGHT_PROFILE.rotZ;
    }

    /**
     * Returns the shared instance itself; use snapshotGlobal for a copy that won't follow later
     * edits.
     */
    public static Profile getGlobal(boolean left) {
        return left ? LEFT_PROFILE : RIGHT_PROFILE;
    }

    public static void applyGlobal(boolean left, Profile profile) {
        // A null profile leaves the target unchanged. Otherwise field values are copied in, so the
        // caller's object stays separate.
        if (profile == null) return;
        Profile target = getGlobal(left);
        target.scale = profile.scale;
        target.offX = profile.offX;
        target.offY = profile.offY;
        target.offZ = profile.offZ;
        target.rotX = profile.rotX;
        target.rotY = profile.rotY;
        target.rotZ = profile.rotZ;
    }

    public static Profile snapshotGlobal(boolean left) {
        Profile src = getGlobal(left);
        return new Profile(
                src.scale,
                src.offX,
                src.offY,
                src.offZ,
                src.rotX,
                src.rotY,
                src.rotZ
        );
    }

    /**
     * Resets only the chosen arm, leaving the other untouched.
     */
    public static void resetGlobal(boolean left) {
        applyGlobal(left, DEFAULT);
    }
}
