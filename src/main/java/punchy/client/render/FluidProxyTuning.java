/*
 * Keeps one mutable placement profile per fluid kind in a shared static table. Every kind defaults
 * to the same values: an offset of 0.06 on the second axis, no rotation and scale 0.58. get reads
 * the table, apply replaces an entry and reset rebuilds the default.
 */
package punchy.client.render;

import java.util.EnumMap;

public final class FluidProxyTuning {
    public enum Kind {
        WATER,
        LAVA,
        MILK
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

    private static final EnumMap<Kind, Profile> PROFILES = new EnumMap<>(Kind.class);

    static {
        PROFILES.put(Kind.WATER, new Profile(0F, 0.06F, 0F, 0F, 0F, 0F, 0.58F));
        PROFILES.put(Kind.LAVA, new Profile(0F, 0.06F, 0F, 0F, 0F, 0F, 0.58F));
        PROFILES.put(Kind.MILK, new Profile(0F, 0.06F, 0F, 0F, 0F, 0F, 0.58F));
    }

    private FluidProxyTuning() {
    }

    public static Profile get(Kind kind) {
        return PROFILES.get(kind);
    }

    /**
     * The profile is stored by reference, so edits to its public fields show up in later gets. A
     * null kind or profile is ignored.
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
        // This switch must cover every kind to compile, so a new kind also needs a case here
        // besides its entry in the static block.
        Profile defaults = switch (kind) {
            case WATER, LAVA, MILK -> new Profile(0F, 0.06F, 0F, 0F, 0F, 0F, 0.58F);
        };
        PROFILES.put(kind, defaults);
    }
}
