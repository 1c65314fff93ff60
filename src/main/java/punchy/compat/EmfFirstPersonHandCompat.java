/*
 * Temporarily sets a static first-person-hand flag on Entity Model Features' animation context
 * while a player is handled, and hands back a closeable scope that undoes it. Reflective handles
 * are looked up on the first call and cached in static fields. If EMF is not loaded or the lookup
 * fails, callers get a shared scope whose close does nothing. When Entity Texture Features is also
 * present, the player's render state becomes the context's current entity iteration. Closing the
 * scope restores the earlier flag value and then calls the context's reset.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import punchy.platform.Services;

public final class EmfFirstPersonHandCompat {
    private static final String EMF_MOD_ID = "entity_model_features";
    private static final String EMF_SHORT_MOD_ID = "emf";
    private static final String ETF_MOD_ID = "entity_texture_features";
    private static final String ETF_SHORT_MOD_ID = "etf";
    private static final String CONTEXT_CLASS = "traben.entity_model_features.models.animation.EMFAnimationEntityContext";
    private static final String EMF_STATE_CLASS = "traben.entity_model_features.models.animation.state.EMFEntityRenderState";
    private static final String ETF_ENTITY_CLASS = "traben.entity_texture_features.utils.ETFEntity";
    private static final String ETF_STATE_CLASS = "traben.entity_texture_features.features.state.ETFEntityRenderState";

    /**
     * Set before the lookup runs, so the lookup happens at most once per class load, even when it
     * fails.
     */
    private static boolean checked;
    private static Field firstPersonHandField;
    private static Method setCurrentEntityIterationMethod;
    private static Method resetMethod;
    private static Method etfForEntityMethod;

    private EmfFirstPersonHandCompat() {
    }

    public static Scope enter(Object player) {
        Field field = getField();
        if (field == null) {
            return Scope.NOOP;
        }

        try {
            // Reading the old value first lets scopes nest. For example, an outer scope records
            // false and an inner one records true, so closing inner then outer ends at false.
            boolean previous = field.getBoolean(null);
            setPlayerContext(player);
            field.setBoolean(null, true);
            return new Scope(field, previous);
        } catch (Throwable ignored) {
            return Scope.NOOP;
        }
    }

    private static Field getField() {
        if (checked) {
            return firstPersonHandField;
        }

        checked = true;
        if (Services.PLATFORM == null
            || !(Services.PLATFORM.isModLoaded(EMF_MOD_ID) || Services.PLATFORM.isModLoaded(EMF_SHORT_MOD_ID))) {
            return null;
        }

        try {
            Class<?> context = Class.forName(CONTEXT_CLASS);
            Field field = context.getField("isFirstPersonHand");
            // Only a primitive boolean field is kept. Otherwise getField returns null and enter
            // yields NOOP, though the methods may still be cached.
            if (field.getType() == boolean.class) {
                firstPersonHandField = field;
            }
            resetMethod = context.getMethod("reset");
            Class<?> emfState = Class.forName(EMF_STATE_CLASS);
            setCurrentEntityIterationMethod = context.getMethod("setCurrentEntityIteration", emfState);
            if (Services.PLATFORM.isModLoaded(ETF_MOD_ID) || Services.PLATFORM.isModLoaded(ETF_SHORT_MOD_ID)) {
                Class<?> etfEntity = Class.forName(ETF_ENTITY_CLASS);
                Class<?> etfState = Class.forName(ETF_STATE_CLASS);
                etfForEntityMethod = etfState.getMethod("forEntity", etfEntity);
            }
        } catch (Throwable ignored) {
            firstPersonHandField = null;
            setCurrentEntityIterationMethod = null;
            resetMethod = null;
            etfForEntityMethod = null;
        }
        return firstPersonHandField;
    }

    private static void setPlayerContext(Object player) {
        // Both lookups must have succeeded. Without ETF the entity context is left alone, but
        // enter still sets the flag.
        if (player == null || setCurrentEntityIterationMethod == null || etfForEntityMethod == null) {
            return;
        }
        try {
            Object state = etfForEntityMethod.invoke(null, player);
            if (state != null) {
                setCurrentEntityIterationMethod.invoke(null, state);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void resetContext() {
        if (resetMethod == null) {
            return;
        }
        try {
            resetMethod.invoke(null);
        } catch (Throwable ignored) {
        }
    }

    public static final class Scope implements AutoCloseable {
        /**
         * Has a null field, so closing it neither restores a flag nor calls reset.
         */
        private static final Scope NOOP = new Scope(null, false);

        private final Field field;
        private final boolean previous;

        private Scope(Field field, boolean previous) {
            this.field = field;
            this.previous = previous;
        }

        @Override
        public void close() {
            if (field == null) {
                return;
            }
            try {
                field.setBoolean(null, previous);
            } catch (Throwable ignored) {
            }
            // Runs even when restoring the flag threw.
            resetContext();
        }
    }
}
