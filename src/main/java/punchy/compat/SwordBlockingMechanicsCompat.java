/*
 * Bridges to Sword Blocking Mechanics by reflection and records which hand the local player
 * started blocking with. initialize must run first: it resolves the handler class under either of
 * two package names and caches its isActiveItemStackBlocking and getParryStrengthScale methods.
 * Until then, or when lookup fails, isBlocking, getParryStrengthScale and getEventResultPass
 * return false, 1.0 and null. recordBlockingStart and recordBlockingStop keep callbackBlockingHand
 * for the local player only, shouldUseBlockingAnimation compares against it, and a start also
 * forwards the hand to UseItemStateMachine.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import punchy.client.state.UseItemStateMachine;

/**
 * Compatibility layer for Sword Blocking Mechanics mod.
 * Used to detect the active sword blocking state.
 */
public final class SwordBlockingMechanicsCompat {
    /**
     * Tried in order; the first name that loads is used.
     */
    private static final String[] HANDLER_CLASSES = {
            "fuzs.swordblockingmechanics.handler.SwordBlockingHandler",
            "fuzs.swordblockingmechanics.common.handler.SwordBlockingHandler"
    };
    private static final String EVENT_RESULT_CLASS = "fuzs.puzzleslib.api.event.v1.core.EventResult";

    private static boolean available = false;
    private static boolean initialized = false;

    private static Method isActiveItemStackBlocking;
    private static Method getParryStrengthScale;
    private static Object eventResultPass;
    /**
     * Shared between the start and stop callbacks and read by shouldUseBlockingAnimation.
     */
    private static InteractionHand callbackBlockingHand;

    private SwordBlockingMechanicsCompat() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        // Marked before the lookup so a failed lookup is not repeated on later calls.
        initialized = true;

        Class<?> handlerClass = findClass(HANDLER_CLASSES);
        available = handlerClass != null;
        if (!available) {
            return;
        }

        try {
            // findMethod returns null on no match rather than throwing, so either method may end
            // up null while the mod still counts as available.
            isActiveItemStackBlocking = findMethod(handlerClass, "isActiveItemStackBlocking", 1);
            getParryStrengthScale = findMethod(handlerClass, "getParryStrengthScale", 1);
        } catch (Exception ignored) {
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    public static boolean shouldUseBlockingAnimation(InteractionHand hand) {
        // A null hand never matches, even while no hand is recorded.
        return hand != null && callbackBlockingHand == hand;
    }

    public static void recordBlockingStart(Player player, InteractionHand hand) {
        Minecraft client = Minecraft.m_91087_();
        // Callbacks for any player other than the client's f_91074_ leave the recorded hand
        // unchanged.
        if (client == null || client.f_91074_ == null || player != client.f_91074_ || hand == null) {
            return;
        }
        callbackBlockingHand = hand;
        UseItemStateMachine.requestSwordBlockingCompat(hand);
    }

    public static void recordBlockingStop(Player player, InteractionHand hand) {
        if (player == null || hand == null) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null || player != client.f_91074_) {
            return;
        }
        // A stop for a different hand keeps the record; starting with MAIN_HAND then stopping
        // OFF_HAND leaves MAIN_HAND recorded.
        if (callbackBlockingHand == hand) {
            callbackBlockingHand = null;
        }
    }

    public static boolean isBlocking(LivingEntity entity) {
        if (!available || entity == null) {
            return false;
        }

        if (isActiveItemStackBlocking == null) {
            return false;
        }

        try {
            Object result = isActiveItemStackBlocking.invoke(null, entity);
            // A null or non-Boolean result reads as not blocking.
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static double getParryStrengthScale(LivingEntity entity) {
        if (!available || entity == null) {
            return 1.0;
        }

        if (getParryStrengthScale == null) {
            return 1.0;
        }

        try {
            Object result = getParryStrengthScale.invoke(null, entity);
            // Only Double and Float results are used; any other type, such as an Integer, falls
            // through to the neutral scale of 1.0.
            if (result instanceof Double) {
                return (Double) result;
            } else if (result instanceof Float) {
                return ((Float) result).doubleValue();
            }
        } catch (Exception ignored) {
        }

        return 1.0;
    }

    public static Object getEventResultPass() {
        if (!available) {
            return null;
        }

        // Cached after the first successful read; a failed read leaves the field null, so the next
        // call tries again.
        if (eventResultPass != null) {
            return eventResultPass;
        }

        try {
            Class<?> eventResultClass = Class.forName(EVENT_RESULT_CLASS);
            Field passField = eventResultClass.getField("PASS");
            eventResultPass = passField.get(null);
            return eventResultPass;
        } catch (Exception ignored) {
        }

        return null;
    }

    private static Class<?> findClass(String... classNames) {
        if (classNames == null) {
            return null;
        }

        // Only ClassNotFoundException is skipped, so the loop moves on to the next name.
        for (String name : classNames) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {
            }
        }

        return null;
    }

    private static Method findMethod(Class<?> owner, String methodName, int paramCount) {
        if (owner == null || methodName == null) {
            return null;
        }

        // getMethods lists public methods, inherited ones included; the first whose name and
        // parameter count both match is returned, with parameter types not checked.
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }

            if (method.getParameterCount() == paramCount) {
                return method;
            }
        }

        return null;
    }
}
