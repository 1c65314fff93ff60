/*
 * Connects to the optional entityculling mod only through reflection, so nothing breaks when the
 * mod is absent. tick runs repeatedly and tries to register a whitelist predicate for enchanting
 * table block entities until one attempt succeeds; it stops at once if the mod is not loaded.
 * withBlockEntityFrustumCullingDisabled runs a supplier with the mod's blockEntityFrustumCulling
 * flag switched off, then restores the flag. Every failure path falls back to just running the
 * supplier. Both paths share the cached mod-presence result and the cached reflected fields.
 */
package punchy.compat.entityculling;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Function;
import java.util.function.Supplier;

import punchy.platform.Services;

public final class EntityCullingCompat {
    private static final String MOD_ID = "entityculling";
    private static final String MOD_BASE = "dev.tr7zw.entityculling.EntityCullingModBase";
    /**
     * initialized records that loaded already holds the isModLoaded result. applied stops tick
     * from doing any further work.
     */
    private static volatile boolean initialized;
    private static volatile boolean applied;
    private static volatile boolean loaded;
    private static volatile Field configField;
    private static volatile Field frustumField;

    private EntityCullingCompat() {
    }

    public static void tick() {
        if (applied) {
            return;
        }

        if (!ensureLoaded()) {
            // With the mod absent, setting applied makes every later tick return at the first
            // check.
            applied = true;
            return;
        }

        tryWhitelistEnchantingTable();
    }

    public static <T> T withBlockEntityFrustumCullingDisabled(Supplier<T> supplier) {
        if (supplier == null) {
            return null;
        }

        if (!ensureLoaded()) {
            return supplier.get();
        }

        try {
            Object config = resolveConfig();
            if (config == null) {
                return supplier.get();
            }

            Field field = resolveFrustumField(config);
            if (field == null) {
                return supplier.get();
            }

            boolean prev = field.getBoolean(config);
            // The flag is flipped only while it is true. If it is already false, the supplier runs
            // unchanged and nothing needs restoring.
            if (!prev) {
                return supplier.get();
            }

            field.setBoolean(config, false);
            try {
                return supplier.get();
            } finally {
                field.setBoolean(config, prev);
            }
        } catch (Throwable ignored) {
            return supplier.get();
        }
    }

    private static void tryWhitelistEnchantingTable() {
        try {
            Class<?> base = Class.forName(MOD_BASE);
            Object instance = base.getField("instance").get(null);
            if (instance == null) {
                return;
            }

            Method addWhitelist = base.getMethod("addDynamicBlockEntityWhitelist", Function.class);
            // The predicate matches on the class name suffix, so it needs no reference to a game
            // class. A null block entity is never whitelisted.
            Function<Object, Boolean> whitelist = blockEntity -> {
                if (blockEntity == null) {
                    return false;
                }

                String name = blockEntity.getClass().getName();
                return name.endsWith("EnchantmentTableBlockEntity") || name.endsWith("EnchantingTableBlockEntity");
            };

            addWhitelist.invoke(instance, whitelist);
            // applied is set only after invoke returns. A null instance or any reflective failure
            // leaves it false, so the next tick retries.
            applied = true;
        } catch (Throwable ignored) {
        }
    }

    private static boolean ensureLoaded() {
        if (!initialized) {
            initialized = true;
            loaded = Services.PLATFORM.isModLoaded(MOD_ID);
        }

        return loaded;
    }

    private static Object resolveConfig() throws ReflectiveOperationException {
        Class<?> base = Class.forName(MOD_BASE);
        Object instance = base.getField("instance").get(null);
        if (instance == null) {
            return null;
        }

        Field field = configField;
        if (field == null) {
            // config is read from the superclass of the mod base class. The Field is cached, but
            // the instance is looked up on every call.
            Class<?> baseClass = base.getSuperclass();
            configField = field = baseClass.getField("config");
        }

        return field.get(instance);
    }

    private static Field resolveFrustumField(Object config) throws ReflectiveOperationException {
        if (config == null) {
            return null;
        }

        Field field = frustumField;
        if (field == null) {
            // The field is cached from the runtime class of the first config passed in and reused
            // for later configs.
            frustumField = field = config.getClass().getField("blockEntityFrustumCulling");
        }

        return field;
    }
}
