/*
 * Connects this client code to an optional combat mod's events, weapon registry, config and
 * animation layers, reaching every one of them by reflection through class names held as strings.
 * initialize must run first: it sets available, applies the config-driven item-display override
 * and registers proxy listeners on the ATTACK_START and ATTACK_HIT publishers. Every public method
 * except isAvailable does nothing or returns false while available is false. Both attack handlers
 * stamp lastAttackVisualNanos, feed AttackActionTracker and, unless the config, the hand blacklist
 * or FirstPersonModelCompat says otherwise, stop the mod's attack animation. isAttackVisualActive
 * and suppressItemPoses read or silence the player's animation layers, and applyVanillaItemDisplay
 * saves and restores the mod's config fields.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import punchy.client.state.AttackActionTracker;
import punchy.config.PunchyConfig;
import punchy.util.ResourceLocationCompat;

public final class BetterCombatCompat {
    private static final String EVENTS_CLASS = "net.bettercombat.api.client.BetterCombatClientEvents";
    private static final String ATTACK_START_LISTENER =
            "net.bettercombat.api.client.BetterCombatClientEvents$PlayerAttackStart";
    private static final String ATTACK_HIT_LISTENER =
            "net.bettercombat.api.client.BetterCombatClientEvents$PlayerAttackHit";
    private static final String CLIENT_MOD_CLASS = "net.bettercombat.client.BetterCombatClientMod";
    private static final String CLIENT_API_CLASS = "net.bettercombat.api.MinecraftClient_BetterCombat";

    /**
     * Set by initialize and false until it runs; set back to false whenever the events class, a
     * register method, a proxy registration or any other reflective step in initialize fails.
     */
    private static boolean available;
    /**
     * Guards initialize so the class check and listener registration run at most once, even when
     * the first attempt fails.
     */
    private static boolean initialized;
    /**
     * Config values captured on the first enabled call of applyVanillaItemDisplay and written back
     * on the next disabled call; null means nothing is saved. previousFirstPersonMode alone
     * decides whether a restore happens at all.
     */
    private static Object previousFirstPersonMode;
    private static Boolean previousShowArms;
    private static Boolean previousShowOtherHand;
    /**
     * Reflected methods cached on the first successful lookup; a lookup that throws leaves them
     * null, so the next call tries again.
     */
    private static Method weaponAttributesMethod;
    private static Method clientApiSwingProgressMethod;
    private static Method clientApiWeaponSwingInProgressMethod;
    // How long after the last attack event the attack visual still counts as active
    private static final long ATTACK_VISUAL_BRIDGE_NANOS = 120_000_000L;
    /**
     * Written by both attack handlers and read by isAttackVisualActive; volatile guarantees the
     * read sees the latest write. 0 means no attack event has arrived yet.
     */
    private static volatile long lastAttackVisualNanos = 0L;

    private BetterCombatCompat() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        // Marked before any check, so a missing mod or a failed registration is never retried by a
        // later call.
        initialized = true;
        available = isClassPresent(EVENTS_CLASS);
        if (!available) {
            return;
        }

        // Applied while available is still true, so the override takes effect even if the listener
        // registration below later fails and clears available.
        applyVanillaItemDisplay(PunchyConfig.isBetterCombatCompatEnabled());

        try {
            Class<?> events = Class.forName(EVENTS_CLASS);
            Field attackStartField = events.getField("ATTACK_START");
            Object startPublisher = attackStartField.get(null);
            Class<?> startListenerType = Class.forName(ATTACK_START_LISTENER);
            // Any one-parameter method on the publisher whose parameter type is related to the
            // listener interface is taken as the register method; finding none disables the
            // compat.
            Method startRegister = findRegisterMethod(startPublisher, startListenerType);
            if (startRegister == null) {
                available = false;
                return;
            }
            // The dynamic proxy implements the listener interface; only a call named
            // onPlayerAttackStart with at least two arguments is forwarded, as player and attack
            // hand, and every call returns null.
            Object startListener = Proxy.newProxyInstance(
                    startListenerType.getClassLoader(),
                    new Class<?>[]{startListenerType},
                    (proxy, method, args) -> {
                        if ("onPlayerAttackStart".equals(method.getName()) && args != null && args.length >= 2) {
                            handleAttackStart(args[0], args[1]);
                        }
                        return null;
                    });
            startRegister.invoke(startPublisher, startListener);

            Field attackHitField = events.getField("ATTACK_HIT");
            Object hitPublisher = attackHitField.get(null);
            Class<?> hitListenerType = Class.forName(ATTACK_HIT_LISTENER);
            Method hitRegister = findRegisterMethod(hitPublisher, hitListenerType);
            // Clearing available here leaves the start listener, which is already registered, in
            // place.
            if (hitRegister == null) {
                available = false;
                return;
            }
            Object hitListener = Proxy.newProxyInstance(
                    hitListenerType.getClassLoader(),
                    new Class<?>[]{hitListenerType},
                    (proxy, method, args) -> {
                        if ("onPlayerAttackStart".equals(method.getName()) && args != null && args.length >= 2) {
                            handleAttackHit(args[0], args[1]);
                        }
                        return null;
                    });
            hitRegister.invoke(hitPublisher, hitListener);
        } catch (Exception ignored) {
            // Any reflective failure in the block turns the compat off for all later calls, though
            // listeners registered before the failure stay registered.
            available = false;
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    public static boolean isWeaponStack(ItemStack stack) {
        // Without the mod, a null stack, or when m_41619_ returns true, the stack is not a weapon
        // and no reflection runs.
        if (!available || stack == null || stack.m_41619_()) {
            return false;
        }
        try {
            if (weaponAttributesMethod == null) {
                Class<?> registry = Class.forName("net.bettercombat.logic.WeaponRegistry");
                weaponAttributesMethod = registry.getMethod("getAttributes", ItemStack.class);
            }
            // A stack counts as a weapon exactly when WeaponRegistry.getAttributes returns
            // non-null for it; lookup or invoke failures report false.
            Object attrs = weaponAttributesMethod.invoke(null, stack);
            return attrs != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isAttackVisualActive(LocalPlayer player) {
        if (!available || player == null) {
            return false;
        }
        Minecraft client = Minecraft.m_91087_();
        if (client != null) {
            // A definite answer from the client API wins even when it is false; the layer check
            // and the time window run only when that query returns null.
            Boolean inProgress = queryClientAttackInProgress(client);
            if (inProgress != null) {
                return inProgress.booleanValue();
            }
        }
        try {
            // Second source: whether the bettercombat:attack layer reports as playing. A layer
            // that is not playing falls through to the time window instead of ending the check.
            Class<?> access = Class.forName("com.zigythebird.playeranim.api.PlayerAnimationAccess");
            Method getLayer = findMethod(access, "getPlayerAnimationLayer", 2);
            if (getLayer != null) {
                Object attackLayer = getLayer.invoke(null, player, createIdentifier("bettercombat", "attack", getLayer));
                if (isLayerPlaying(attackLayer)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Last resort: an attack event within the 120 ms window counts as active. Example: an
        // event at t = 1.000 s keeps this true until t = 1.120 s; a stamp of 0 gives false.
        long stamp = lastAttackVisualNanos;
        return stamp > 0L && (System.nanoTime() - stamp) <= ATTACK_VISUAL_BRIDGE_NANOS;
    }

    public static void forceStopAttackAnimation(LocalPlayer player) {
        if (!available || player == null) {
            return;
        }
        // Gate order shared with suppressItemPoses: compat disabled in config,
        // FirstPersonModelCompat currently rendering the player, third-person animations wanted,
        // or either hand blacklisted each leave the animation alone.
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(Minecraft.m_91087_())) {
            return;
        }
        if (isPlayerBlacklisted(player)) {
            return;
        }
        stopBetterCombatAnimation(player);
    }

    public static void suppressItemPoses(LocalPlayer player) {
        if (!available || player == null) {
            return;
        }
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(Minecraft.m_91087_())) {
            return;
        }
        if (isPlayerBlacklisted(player)) {
            return;
        }
        try {
            Class<?> access = Class.forName("com.zigythebird.playeranim.api.PlayerAnimationAccess");
            Method getLayer = findMethod(access, "getPlayerAnimationLayer", 2);
            if (getLayer == null) {
                return;
            }
            // The attack layer is only stopped, while the four pose layers below are only cleared.
            Object attackLayer = getLayer.invoke(null, player, createIdentifier("bettercombat", "attack", getLayer));
            stopLayerAnimation(attackLayer);
            Object mainBody = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_main_hand_body", getLayer));
            Object mainItem = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_main_hand_item", getLayer));
            Object offBody = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_off_hand_body", getLayer));
            Object offItem = getLayer.invoke(null, player, createIdentifier("bettercombat", "pose_off_hand_item", getLayer));
            // The handedness flag is passed as the second argument of every setPose call made
            // through clearPoseLayer.
            boolean leftHanded = player.m_5737_() == HumanoidArm.LEFT;
            clearPoseLayer(mainBody, leftHanded);
            clearPoseLayer(mainItem, leftHanded);
            clearPoseLayer(offBody, leftHanded);
            clearPoseLayer(offItem, leftHanded);

            // Extra use-style ids in the bettercombat namespace are both stopped and cleared; a
            // null layer returned for any id is skipped by both helpers.
            String[] extraLayers = new String[] {
                    "use",
                    "use_item",
                    "item_use",
                    "pose_use",
                    "pose_use_item",
                    "pose_use_main_hand",
                    "pose_use_off_hand",
                    "pose_main_hand_use",
                    "pose_off_hand_use",
                    "pose_main_hand_item_use",
                    "pose_off_hand_item_use"
            };
            for (String layerId : extraLayers) {
                Object layer = getLayer.invoke(null, player, createIdentifier("bettercombat", layerId, getLayer));
                stopLayerAnimation(layer);
                clearPoseLayer(layer, leftHanded);
            }
            // Afterwards every bettercombat-namespaced layer in the player's layer map and other
            // mods' use-like layers are handled too; an exception in any earlier invoke skips both
            // calls.
            suppressAllBetterCombatLayers(player);
            suppressExternalUseLayers(player);
        } catch (Exception ignored) {
        }
    }

    public static void applyVanillaItemDisplay(boolean enabled) {
        if (!available) {
            return;
        }
        try {
            Class<?> clientMod = Class.forName(CLIENT_MOD_CLASS);
            Field configField = clientMod.getField("config");
            Object config = configField.get(null);
            if (config == null) {
                return;
            }
            Field firstPersonField = config.getClass().getField("firstPersonAnimations");
            Field showArmsField = config.getClass().getField("isShowingArmsInFirstPerson");
            Field showOtherHandField = config.getClass().getField("isShowingOtherHandFirstPerson");

            if (enabled) {
                // Originals are captured only while nothing is saved, so repeated enable calls
                // keep the first values rather than overwriting them with the override itself.
                if (previousFirstPersonMode == null) {
                    previousFirstPersonMode = firstPersonField.get(config);
                }
                if (previousShowArms == null) {
                    Object current = showArmsField.get(config);
                    // A non-Boolean field value stores null, which leaves that field unrestored on
                    // disable.
                    previousShowArms = (current instanceof Boolean) ? (Boolean) current : null;
                }
                if (previousShowOtherHand == null) {
                    Object current = showOtherHandField.get(config);
                    previousShowOtherHand = (current instanceof Boolean) ? (Boolean) current : null;
                }
                // The enum constant matched as NO, ignoring case, is written only if found; the
                // arm flags are written regardless, hiding arms and showing the other hand.
                Object noValue = findEnumValue(firstPersonField.getType(), "NO");
                if (noValue != null) {
                    firstPersonField.set(config, noValue);
                }
                showArmsField.set(config, false);
                showOtherHandField.set(config, true);
            } else if (previousFirstPersonMode != null) {
                firstPersonField.set(config, previousFirstPersonMode);
                previousFirstPersonMode = null;
                if (previousShowArms != null) {
                    showArmsField.set(config, previousShowArms);
                }
                if (previousShowOtherHand != null) {
                    showOtherHandField.set(config, previousShowOtherHand);
                }
                previousShowArms = null;
                previousShowOtherHand = null;
            }
        } catch (Exception ignored) {
        }
    }

    private static void handleAttackStart(Object playerObj, Object attackHandObj) {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null) {
            return;
        }
        // Stamped before the config and blacklist checks, so the time window in
        // isAttackVisualActive reacts to every event even while the compat is disabled.
        markAttackVisualNow();
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (isPlayerBlacklisted(client.f_91074_)) {
            return;
        }
        // Returns unless the m_90612_ check on the options' m_92176_ value passes.
        if (!client.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // Recorded before the rendering gates, so the critical candidate counts even when the
        // mod's animation is left running.
        AttackActionTracker.recordCriticalCandidate(client);
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client)) {
            return;
        }
        stopBetterCombatAnimation(client.f_91074_);
    }

    private static void handleAttackHit(Object playerObj, Object attackHandObj) {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null) {
            return;
        }
        markAttackVisualNow();
        if (!PunchyConfig.isBetterCombatCompatEnabled()) {
            return;
        }
        if (isPlayerBlacklisted(client.f_91074_)) {
            return;
        }
        if (!client.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // The hand comes from the event object's isOffHand result; anything but a true Boolean,
        // including a failed call, means the main hand.
        InteractionHand hand = readIsOffHand(attackHandObj) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Recorded before the rendering gates, like the critical candidate in handleAttackStart.
        AttackActionTracker.recordAttack(hand);
        if (FirstPersonModelCompat.isRenderingPlayer()) {
            return;
        }
        if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client)) {
            return;
        }
        stopBetterCombatAnimation(client.f_91074_);
    }

    private static boolean isPlayerBlacklisted(Player player) {
        if (player == null) {
            return false;
        }
        // A blacklist entry on either hand excludes the whole player from every compat action.
        return PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
    }

    private static boolean readIsOffHand(Object attackHandObj) {
        if (attackHandObj == null) {
            return false;
        }
        try {
            Method isOffHand = attackHandObj.getClass().getMethod("isOffHand");
            Object result = isOffHand.invoke(attackHandObj);
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void markAttackVisualNow() {
        lastAttackVisualNanos = System.nanoTime();
    }

    /**
     * Both client API methods are invoked on the Minecraft instance; null tells the caller to fall
     * back, and catching Throwable turns a missing class or linkage error into null as well.
     */
    private static Boolean queryClientAttackInProgress(Minecraft client) {
        try {
            if (clientApiWeaponSwingInProgressMethod == null || clientApiSwingProgressMethod == null) {
                Class<?> api = Class.forName(CLIENT_API_CLASS);
                clientApiWeaponSwingInProgressMethod = api.getMethod("isWeaponSwingInProgress");
                clientApiSwingProgressMethod = api.getMethod("getSwingProgress");
            }
            Object state = clientApiWeaponSwingInProgressMethod.invoke(client);
            if (state instanceof Boolean) {
                return (Boolean) state;
            }
            // Fall back to the swing progress; anything short of complete counts as in progress
            Object progressObj = clientApiSwingProgressMethod.invoke(client);
            if (!(progressObj instanceof Number n)) {
                return null;
            }
            // Example: progress 0.5 gives true and 1.0 gives false; the 0.999 cutoff treats values
            // just below 1 as finished.
            return n.floatValue() < 0.999f;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Heuristic: looks for a boolean "playing"-style getter first, then any non-null animation getter
    private static boolean isLayerPlaying(Object layer) {
        if (layer == null) {
            return false;
        }
        try {
            // First pass: a no-argument boolean getter whose lowercase name contains active,
            // playing, running or animat and returns true.
            for (Method method : layer.getClass().getMethods()) {
                if (method.getParameterCount() != 0 || method.getReturnType() != boolean.class) {
                    continue;
                }
                String n = method.getName().toLowerCase(java.util.Locale.ROOT);
                if (n.contains("active") || n.contains("playing") || n.contains("running") || n.contains("animat")) {
                    Object result = method.invoke(layer);
                    if (result instanceof Boolean && (Boolean) result) {
                        return true;
                    }
                }
            }

            // Second pass: any no-argument getter whose name contains anim, animation or current
            // and returns a non-null value, boxed booleans included, counts as playing.
            for (Method method : layer.getClass().getMethods()) {
                if (method.getParameterCount() != 0) {
                    continue;
                }
                String n = method.getName().toLowerCase(java.util.Locale.ROOT);
                if (!(n.contains("animation") || n.contains("anim") || n.contains("current"))) {
                    continue;
                }
                Object result = method.invoke(layer);
                if (result != null) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void stopBetterCombatAnimation(LocalPlayer player) {
        try {
            // Looked up on the player's runtime class by name and a single float parameter, then
            // called with 0.0f; absence or failure is ignored.
            Method stop = player.getClass().getMethod("stopAttackAnimation", float.class);
            stop.invoke(player, 0.0f);
        } catch (Exception ignored) {
        }
    }

    private static void suppressAllBetterCombatLayers(LocalPlayer player) {
        if (player == null) {
            return;
        }
        try {
            Class<?> access = Class.forName("com.zigythebird.playeranim.api.PlayerAnimationAccess");
            Method candidate = null;
            // The layer-map getter is found by shape: one parameter of Player or a subtype, a Map
            // return type and layer in its name; the first match in getMethods order is used.
            for (Method method : access.getMethods()) {
                if (method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                if (!Player.class.isAssignableFrom(param) || !Map.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                String name = method.getName().toLowerCase(java.util.Locale.ROOT);
                if (name.contains("layer")) {
                    candidate = method;
                    break;
                }
            }
            if (candidate == null) {
                return;
            }
            Object result = candidate.invoke(null, player);
            if (!(result instanceof Map<?, ?> map)) {
                return;
            }
            boolean leftHanded = player.m_5737_() == HumanoidArm.LEFT;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                Object layer = entry.getValue();
                if (key == null || layer == null) {
                    continue;
                }
                // Only map keys whose text begins with bettercombat: are stopped and cleared.
                if (!key.toString().startsWith("bettercombat:")) {
                    continue;
                }
                stopLayerAnimation(layer);
                clearPoseLayer(layer, leftHanded);
            }
        } catch (Exception ignored) {
        }
    }

    // Stops layers from other mods whose ids suggest item-use or ability animations
    private static void suppressExternalUseLayers(LocalPlayer player) {
        if (player == null) {
            return;
        }
        try {
            Class<?> access = Class.forName("com.zigythebird.playeranim.api.PlayerAnimationAccess");
            Method candidate = null;
            for (Method method : access.getMethods()) {
                if (method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                if (!Player.class.isAssignableFrom(param) || !Map.class.isAssignableFrom(method.getReturnType())) {
                    continue;
                }
                String name = method.getName().toLowerCase(java.util.Locale.ROOT);
                if (name.contains("layer")) {
                    candidate = method;
                    break;
                }
            }
            if (candidate == null) {
                return;
            }
            Object result = candidate.invoke(null, player);
            if (!(result instanceof Map<?, ?> map)) {
                return;
            }
            boolean leftHanded = player.m_5737_() == HumanoidArm.LEFT;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                Object layer = entry.getValue();
                if (key == null || layer == null) {
                    continue;
                }
                String id = key.toString();
                // Layers in the punchy namespace are skipped before the substring test, so this
                // mod's own layers are never stopped here.
                if (id.startsWith("punchy:")) {
                    continue;
                }
                String lower = id.toLowerCase(java.util.Locale.ROOT);
                // Example: a key such as examplemod:spell_cast matches through cast and spell,
                // while bettercombat:attack matches none of the words.
                boolean looksLikeUseLayer = lower.contains("use")
                        || lower.contains("cast")
                        || lower.contains("spell")
                        || lower.contains("magic")
                        || lower.contains("ability")
                        || lower.contains("skill")
                        || lower.contains("hotkey");
                if (!looksLikeUseLayer) {
                    continue;
                }
                stopLayerAnimation(layer);
                clearPoseLayer(layer, leftHanded);
            }
        } catch (Exception ignored) {
        }
    }

    private static Method findRegisterMethod(Object publisher, Class<?> listenerType) {
        if (publisher == null || listenerType == null) {
            return null;
        }
        // Returns the first one-parameter method in getMethods order whose parameter type is a
        // supertype or subtype of the listener type.
        for (Method method : publisher.getClass().getMethods()) {
            if (method.getParameterCount() != 1) {
                continue;
            }
            Class<?> param = method.getParameterTypes()[0];
            if (param.isAssignableFrom(listenerType) || listenerType.isAssignableFrom(param)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Class.forName also initializes the class; only ClassNotFoundException is caught, so any
     * other error propagates to the caller.
     */
    private static boolean isClassPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static Object createIdentifier(String namespace, String path, Method getLayer) {
        if (getLayer == null) {
            return null;
        }
        // The identifier type is taken from the getter's second parameter, so callers must pass
        // the two-argument layer getter.
        Class<?> idType = getLayer.getParameterTypes()[1];
        try {
            // A ResourceLocation type goes through ResourceLocationCompat; if that throws, the
            // second block returns null because the type name does not match.
            if ("net.minecraft.resources.ResourceLocation".equals(idType.getName())) {
                return ResourceLocationCompat.fromNamespaceAndPath(namespace, path);
            }
        } catch (Exception ignored) {
        }
        try {
            // Otherwise only a type named net.minecraft.util.Identifier is built, via its static
            // of(String, String); any other type or failure gives null.
            if (!"net.minecraft.util.Identifier".equals(idType.getName())) {
                return null;
            }
            Method of = idType.getMethod("of", String.class, String.class);
            return of.invoke(null, namespace, path);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void clearPoseLayer(Object layer, boolean leftHanded) {
        if (layer == null) {
            return;
        }
        try {
            // Invokes the first two-argument setPose found with a null pose and the handedness
            // flag; when several overloads exist, the choice follows getMethods order.
            Method setPose = findMethod(layer.getClass(), "setPose", 2);
            if (setPose != null) {
                setPose.invoke(layer, null, leftHanded);
            }
        } catch (Exception ignored) {
        }
    }

    private static void stopLayerAnimation(Object layer) {
        if (layer == null) {
            return;
        }
        try {
            // Calls a no-argument stopTriggeredAnimation only when the layer's class exposes one
            // publicly.
            Method stop = findMethod(layer.getClass(), "stopTriggeredAnimation", 0);
            if (stop != null) {
                stop.invoke(layer);
            }
        } catch (Exception ignored) {
        }
    }

    private static Method findMethod(Class<?> type, String name, int paramCount) {
        if (type == null || name == null) {
            return null;
        }
        // Matches on name and parameter count alone, ignoring parameter types; the first public
        // match wins and null means none.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getParameterCount() != paramCount) {
                continue;
            }
            return method;
        }
        return null;
    }

    private static Object findEnumValue(Class<?> type, String name) {
        if (type == null || name == null || name.isEmpty()) {
            return null;
        }
        if (!type.isEnum()) {
            return null;
        }
        Object[] constants = type.getEnumConstants();
        if (constants == null) {
            return null;
        }
        for (Object constant : constants) {
            if (constant == null) {
                continue;
            }
            // Compares each constant's toString text ignoring case, so an enum overriding toString
            // is matched by that text; non-enum types or no match give null.
            if (name.equalsIgnoreCase(constant.toString())) {
                return constant;
            }
        }
        return null;
    }
}
