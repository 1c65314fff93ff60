/*
 * Looks up, by reflection, the Punchy Puppies baby carry tuning id for the local player's hand,
 * and tests whether an id belongs to the punchy baby_carry_ family. getCarryTuningId first calls
 * ensureLoaded, which resolves the static getTuningIdForHand method once and caches it in shared
 * static fields. A missing class, a missing client or player, or a failed call gives null instead
 * of an exception.
 */
package punchy.compat;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

/** Reflective compatibility lookup for Punchy Puppies baby carry tuning ids. */
public final class PunchyPuppiesCompat {
    /**
     * Set on the first lookup attempt even when it fails, so a failed lookup is never retried.
     */
    private static boolean checked;
    private static Method getTuningIdForHandMethod;

    private PunchyPuppiesCompat() {
    }

    public static ResourceLocation getCarryTuningId(InteractionHand hand) {
        if (hand == null || !ensureLoaded()) {
            return null;
        }

        Minecraft client = Minecraft.m_91087_();
        LocalPlayer player;
        if (client == null) {
            player = null;
        } else {
            player = client.f_91074_;
        }
        if (player == null) {
            return null;
        }

        try {
            // The null receiver means the target must be static; the player and hand are passed in
            // that order to match the looked-up signature.
            Object value = getTuningIdForHandMethod.invoke(null, player, hand);
            return value instanceof ResourceLocation id ? id : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * For example punchy:baby_carry_left matches, while punchy:carry or other:baby_carry_left do
     * not.
     */
    public static boolean isCarryTuningId(ResourceLocation id) {
        return id != null
                && "punchy".equals(id.m_135827_())
                && id.m_135815_().startsWith("baby_carry_");
    }

    private static boolean ensureLoaded() {
        if (checked) {
            return getTuningIdForHandMethod != null;
        }

        checked = true;
        try {
            // Passing false loads the class without running its static initialisers, using this
            // class's own loader.
            Class<?> stateClass = Class.forName(
                    "punchypuppies.client.state.BabyCarryState",
                    false,
                    PunchyPuppiesCompat.class.getClassLoader()
            );
            getTuningIdForHandMethod = stateClass.getMethod(
                    "getTuningIdForHand",
                    LocalPlayer.class,
                    InteractionHand.class
            );
            getTuningIdForHandMethod.setAccessible(true);
        } catch (Throwable ignored) {
            getTuningIdForHandMethod = null;
        }

        return getTuningIdForHandMethod != null;
    }
}
