/*
 * Keeps one mutable offset, rotation and scale profile for each Kind in a shared static map,
 * seeded with defaults when the class loads. Callers read the live profile with get, replace it
 * with apply, and restore the seeded values with reset.
 */
package punchy.client.render;

import java.util.EnumMap;

public final class ChestProxyTuning {
    public enum Kind {
        BOAT,
        RAFT,
        MINECART
    }

    public static final class Profile {
        /**
         * Fields are public and non-final, so edits to a profile returned by get change what later
         * get calls return, without going through apply.
         */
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

    private static final java.util.EnumMap<Kind, Profile> PROFILES = new java.util.EnumMap<>(Kind.class);

    static {
        // Boat and raft share the same values, while minecart keeps only the 0.75 scale. reset
        // repeats these numbers, so the two places must change together.
        PROFILES.put(Kind.BOAT, new Profile(0f, 0.12f, -0.08f, 0f, 0f, 0f, 0.75f));
        PROFILES.put(Kind.RAFT, new Profile(0f, 0.12f, -0.08f, 0f, 0f, 0f, 0.75f));
        PROFILES.put(Kind.MINECART, new Profile(0f, 0f, 0f, 0f, 0f, 0f, 0.75f));
    }

    private ChestProxyTuning() {}

    public static Profile get(Kind kind) {
        return PROFILES.get(kind);
    }

    /**
     * A null kind or profile is ignored. The profile is stored as given, so later edits to the
     * caller's object also take effect here.
     */
    public static void apply(Kind kind, Profile profile) {
        if (kind == null || profile == null) {
            return;
        }
        PROFILES.put(kind, profile);
    }

    public static void reset(Kind kind) {
        if (kind == null) {
            return;
        }
        // Each reset builds a new Profile, so edits made to the previously returned instance do
        // not carry over into the defaults.
        Profile defaults = switch (kind) {
            case BOAT -> new Profile(0f, 0.12f, -0.08f, 0f, 0f, 0f, 0.75f);
            case RAFT -> new Profile(0f, 0.12f, -0.08f, 0f, 0f, 0f, 0.75f);
            case MINECART -> new Profile(0f, 0f, 0f, 0f, 0f, 0f, 0.75f);
        };
        PROFILES.put(kind, defaults);
    }

}
