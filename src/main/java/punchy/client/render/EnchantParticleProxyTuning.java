/*
 * Keeps editable offset, rotation and scale profiles for each Kind, in one static map for the left
 * hand and one for the right. Both maps start with identity values, and callers read entries with
 * get, replace them with apply or restore them with reset.
 */
package punchy.client.render;

import java.util.EnumMap;

public final class EnchantParticleProxyTuning {
    public enum Kind {
        BOOK,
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

    private static final EnumMap<Kind, Profile> PROFILES_RIGHT = new EnumMap<>(Kind.class);
    private static final EnumMap<Kind, Profile> PROFILES_LEFT = new EnumMap<>(Kind.class);

    static {
        PROFILES_RIGHT.put(Kind.BOOK, new Profile(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F));
        PROFILES_LEFT.put(Kind.BOOK, new Profile(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F));
    }

    private EnchantParticleProxyTuning() {
    }

    /**
     * Returns the stored instance itself, so changing its public fields changes what later calls
     * to get return.
     */
    public static Profile get(Kind kind, boolean leftHand) {
        return leftHand ? PROFILES_LEFT.get(kind) : PROFILES_RIGHT.get(kind);
    }

    /**
     * A null kind or profile leaves the maps unchanged, and the given object is stored by
     * reference.
     */
    public static void apply(Kind kind, boolean leftHand, Profile profile) {
        if (kind == null || profile == null) {
            return;
        }
        if (leftHand) {
            PROFILES_LEFT.put(kind, profile);
        } else {
            PROFILES_RIGHT.put(kind, profile);
        }
    }

    public static void reset(Kind kind, boolean leftHand) {
        if (kind == null) {
            return;
        }
        // Each reset creates a new identity profile, so resetting one hand never shares an
        // instance with the other hand.
        Profile defaults = switch (kind) {
            case BOOK -> new Profile(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        };
        if (leftHand) {
            PROFILES_LEFT.put(kind, defaults);
        } else {
            PROFILES_RIGHT.put(kind, defaults);
        }
    }
}
