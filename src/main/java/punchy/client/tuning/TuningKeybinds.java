/*
 * Drives an in-game tuning editor from the client tick. Static state records which profile family
 * is being edited (target), which hand, which transform mode and axis, and which tool kind, item
 * id or proxy kind is selected. handleClientTick first refreshes that selection from the stack in
 * the chosen hand and from the vehicle being ridden. It then drains queued key presses that change
 * the state or reset, mirror or save, and finally applies one signed step per tick while the
 * increase or decrease key is held. Edits go through applyDelta, which fetches a live mutable
 * profile from ToolTuning, ArmToolTuning, ArmMeshTuning or a proxy tuning class, changes one field
 * by mode and axis, runs any commit or detach hooks and shows the new value through toast.
 * register must run before any tick does work.
 */
package punchy.client.tuning;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import punchy.client.debug.PunchyDebug;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.SpearStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Handles the runtime tuning controls on each client tick and applies the
 * resulting adjustments to the item, arm and proxy tuning profiles.
 */
public final class TuningKeybinds {
    private static final String CATEGORY = "key.categories.punchy.tuning";
    private static final boolean ENABLE_TUNING_HOTKEYS = false;

    /**
     * Cached once so cycleKind can step by ordinal; the declaration order of
     * VanillaFirstPersonItemLayer.ToolKind is the order the kind key walks through, and the first
     * constant is the starting kind.
     */
    private static final VanillaFirstPersonItemLayer.ToolKind[] ITEM_KINDS = VanillaFirstPersonItemLayer.ToolKind.values();

    /**
     * Polled in handleClientTick. The ones read with m_90859_ inside while loops are handled once
     * per true result, so several results in one tick all take effect; increaseKey and decreaseKey
     * are read with m_90857_ on every tick instead.
     */
    private static KeyMapping toggleContextKey;
    private static KeyMapping cycleKindKey;
    private static KeyMapping toggleSpecificityKey;
    private static KeyMapping toggleHandKey;
    private static KeyMapping cycleModeKey;
    private static KeyMapping cycleAxisKey;
    private static KeyMapping setAxisXKey;
    private static KeyMapping setAxisYKey;
    private static KeyMapping setAxisZKey;
    private static KeyMapping increaseKey;
    private static KeyMapping decreaseKey;
    private static KeyMapping saveKey;
    private static KeyMapping resetKey;
    private static KeyMapping mirrorKey;

    /**
     * Set once by register; handleClientTick does nothing while it is false.
     */
    private static boolean registered = false;

    /**
     * Selects the profile family that applyDelta, resetCurrentTarget and mirrorCurrentTarget act
     * on; toggleContext moves between item, arm and proxy families, toggleSpecificity moves inside
     * the item and arm families.
     */
    private static Target target = Target.ITEM_KIND;
    private static Axis axis = Axis.X;
    private static Mode mode = Mode.TRANSLATE;
    /**
     * OFF_HAND is turned into leftHand = true everywhere a profile getter takes a hand flag, so
     * main-hand edits go to the right-hand profiles.
     */
    private static InteractionHand hand = InteractionHand.MAIN_HAND;

    /**
     * Overwritten by autoSelectCurrentItem whenever a non-empty stack is held; with an empty hand
     * it keeps its last value, which is what lets cycleKind pick a kind freely.
     */
    private static VanillaFirstPersonItemLayer.ToolKind currentKind = ITEM_KINDS[0];
    /**
     * Null while the selected hand is empty; the specific item and arm targets refuse to edit,
     * reset or mirror in that case.
     */
    private static ResourceLocation currentItemId = null;

    /**
     * The chest, fluid and paddle kinds are set from the held item or vehicle and can also be
     * stepped by cycleKind; the enchant and fishing line kinds are only read in this class, so
     * they keep these initial values.
     */
    private static ChestProxyTuning.Kind chestProxyKind = ChestProxyTuning.Kind.BOAT;
    private static FluidProxyTuning.Kind fluidProxyKind = FluidProxyTuning.Kind.WATER;
    private static EnchantParticleProxyTuning.Kind enchantParticleKind = EnchantParticleProxyTuning.Kind.BOOK;
    private static PaddleProxyTuning.Kind paddleProxyKind = PaddleProxyTuning.Kind.BOAT;
    private static FishingLineProxyTuning.Kind fishingLineProxyKind = FishingLineProxyTuning.Kind.ROD;

    private TuningKeybinds() {
    }

    /**
     * Idempotent: a second call returns at once and leaves the flag set.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
    }

    public static void handleClientTick(Minecraft client) {
        // Cheapest checks first; client.f_91074_ must be non-null because autoSelectCurrentItem
        // and toast both read it.
        if (!registered || client == null || client.f_91074_ == null) {
            return;
        }

        if (!PunchyConfig.isTuningEnabled()) {
            return;
        }

        // No tuning input is processed while client.f_91080_ is set, so key presses in that state
        // neither move nor save anything.
        if (client.f_91080_ != null) {
            return;
        }

        if (!PunchyDebug.DEBUG_POSITION_ENABLED) {
            return;
        }

        // Runs before any key is handled so that edits, resets and mirrors in this tick address
        // the item held right now rather than the one from the previous tick.
        autoSelectCurrentItem(client);

        // Each loop keeps calling m_90859_ until it returns false, so every queued press is
        // applied in order within this tick.
        while (toggleContextKey.m_90859_()) {
            toggleContext(client);
        }
        while (cycleKindKey.m_90859_()) {
            cycleKind(client);
        }
        while (toggleSpecificityKey.m_90859_()) {
            toggleSpecificity(client);
        }
        while (toggleHandKey.m_90859_()) {
            // Switching hand re-reads the held stack because the item id and kind can differ
            // between the two hands.
            hand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            autoSelectCurrentItem(client);
            toast(client, describeState());
        }
        while (cycleModeKey.m_90859_()) {
            // Wraps by modulo: TRANSLATE, ROTATE, SCALE, PIVOT, then back to TRANSLATE, following
            // Mode's declaration order.
            mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
            toast(client, describeState());
        }
        while (cycleAxisKey.m_90859_()) {
            cycleAxis(client);
        }
        // The direct axis keys use a single if, so each is acted on at most once per tick;
        // pressing two of them in one tick leaves the axis on the last one checked (Z over Y over
        // X).
        if (setAxisXKey.m_90859_()) {
            setAxis(client, Axis.X);
        }
        if (setAxisYKey.m_90859_()) {
            setAxis(client, Axis.Y);
        }
        if (setAxisZKey.m_90859_()) {
            setAxis(client, Axis.Z);
        }
        // Writes whatever the profiles hold at this moment through PunchyTuningConfig; nothing
        // else in this class persists edits.
        while (saveKey.m_90859_()) {
            PunchyTuningConfig.saveCurrent();
            toast(client, Component.m_237115_("punchy.tuning.toast.saved_config"));
        }
        while (resetKey.m_90859_()) {
            resetCurrentTarget(client);
        }
        while (mirrorKey.m_90859_()) {
            mirrorCurrentTarget(client);
        }

        // Holding both keys cancels out and neither branch runs. Because this runs every tick
        // while a key is held, the value keeps moving by one step per tick, for example 0.01 per
        // tick in TRANSLATE mode with no modifier held.
        boolean increased = increaseKey.m_90857_() && !decreaseKey.m_90857_();
        boolean decreased = decreaseKey.m_90857_() && !increaseKey.m_90857_();
        if (increased) {
            applyDelta(client, true);
        } else if (decreased) {
            applyDelta(client, false);
        }
    }

    /**
     * Paddle selection runs before the empty-stack check so the boat or raft choice follows the
     * vehicle even with an empty hand. An empty stack clears currentItemId but leaves currentKind
     * and the chest and fluid kinds untouched.
     */
    private static void autoSelectCurrentItem(Minecraft client) {
        if (client.f_91074_ == null) {
            return;
        }
        autoSelectPaddleProxyKind(client);
        ItemStack stack = client.f_91074_.m_21120_(hand);
        if (stack.m_41619_()) {
            currentItemId = null;
            return;
        }
        // The id is looked up in BuiltInRegistries.f_257033_ from the stack's m_41720_ result and
        // must be set before autoSelectChestProxyKind, which reads it.
        currentItemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        currentKind = resolveTuningKind(stack);
        autoSelectChestProxyKind();
        autoSelectFluidProxyKind(stack);
    }

    /**
     * The spear check comes first, so a spear stack becomes SPEAR whatever ToolKindResolver would
     * return; otherwise the resolver is given AXE as its fallback argument.
     */
    private static VanillaFirstPersonItemLayer.ToolKind resolveTuningKind(final ItemStack stack) {
        if (SpearStateMachine.isSpearStack(stack)) {
            return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        }
        return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.AXE);
    }

    /**
     * Only a Boat vehicle changes the kind: an id whose path contains "raft" gives RAFT and any
     * other boat id gives BOAT. Not riding a Boat leaves the previous choice in place.
     */
    private static void autoSelectPaddleProxyKind(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        final Entity vehicle = client.f_91074_.m_20202_();
        if (!(vehicle instanceof Boat boat)) {
            return;
        }
        final ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(boat.m_6095_());
        paddleProxyKind = id != null && id.m_135815_().contains("raft")
            ? PaddleProxyTuning.Kind.RAFT
            : PaddleProxyTuning.Kind.BOAT;
    }

    /**
     * Matches on the id path: a path ending in "_chest_boat" gives BOAT, one ending in
     * "_chest_raft" gives RAFT, and exactly "chest_minecart" gives MINECART. Any other item keeps
     * the previous kind, so the chest proxy being tuned only changes when one of these items is
     * held.
     */
    private static void autoSelectChestProxyKind() {
        if (currentItemId == null) {
            return;
        }
        final String path = currentItemId.m_135815_();
        if (path.endsWith("_chest_boat")) {
            chestProxyKind = ChestProxyTuning.Kind.BOAT;
        } else if (path.endsWith("_chest_raft")) {
            chestProxyKind = ChestProxyTuning.Kind.RAFT;
        } else if ("chest_minecart".equals(path)) {
            chestProxyKind = ChestProxyTuning.Kind.MINECART;
        }
    }

    /**
     * Only three specific items switch the fluid kind, to WATER, LAVA or MILK in that order of
     * checks; any other stack leaves the previous kind selected.
     */
    private static void autoSelectFluidProxyKind(final ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        if (stack.m_150930_(Items.f_42447_)) {
            fluidProxyKind = FluidProxyTuning.Kind.WATER;
        } else if (stack.m_150930_(Items.f_42448_)) {
            fluidProxyKind = FluidProxyTuning.Kind.LAVA;
        } else if (stack.m_150930_(Items.f_42455_)) {
            fluidProxyKind = FluidProxyTuning.Kind.MILK;
        }
    }

    /**
     * Item targets go to the arm target of the same specificity (ITEM_SPECIFIC becomes
     * ARM_SPECIFIC), every arm target including ARM_MESH goes to CHEST_PROXY, the proxies follow
     * one another, and FISHING_LINE_PROXY wraps back to ITEM_KIND.
     */
    private static void toggleContext(Minecraft client) {
        target = switch (target) {
            case ITEM_KIND -> Target.ARM_KIND;
            case ITEM_SPECIFIC -> Target.ARM_SPECIFIC;
            case ITEM_GLOBAL -> Target.ARM_GLOBAL;
            case ARM_KIND, ARM_SPECIFIC, ARM_GLOBAL, ARM_MESH -> Target.CHEST_PROXY;
            case CHEST_PROXY -> Target.FLUID_PROXY;
            case FLUID_PROXY -> Target.ENCHANT_PARTICLE_PROXY;
            case ENCHANT_PARTICLE_PROXY -> Target.PADDLE_PROXY;
            case PADDLE_PROXY -> Target.FISHING_LINE_PROXY;
            case FISHING_LINE_PROXY -> Target.ITEM_KIND;
        };
        toast(client, describeState());
    }

    private static void toggleSpecificity(Minecraft client) {
        // Proxy targets have no specificity levels, so the key only shows a hint and the target
        // stays as it is.
        if (target == Target.CHEST_PROXY || target == Target.FLUID_PROXY || target == Target.ENCHANT_PARTICLE_PROXY
            || target == Target.PADDLE_PROXY || target == Target.FISHING_LINE_PROXY) {
            toast(client, Component.m_237115_("punchy.tuning.toast.use_home_proxy"));
            return;
        }

        // Item targets cycle KIND, SPECIFIC, GLOBAL; arm targets cycle KIND, SPECIFIC, GLOBAL,
        // MESH. The proxy cases only exist because a switch expression over an enum must cover
        // every constant; the early return above means they are not reached.
        target = switch (target) {
            case ITEM_KIND -> Target.ITEM_SPECIFIC;
            case ITEM_SPECIFIC -> Target.ITEM_GLOBAL;
            case ITEM_GLOBAL -> Target.ITEM_KIND;
            case ARM_KIND -> Target.ARM_SPECIFIC;
            case ARM_SPECIFIC -> Target.ARM_GLOBAL;
            case ARM_GLOBAL -> Target.ARM_MESH;
            case ARM_MESH -> Target.ARM_KIND;
            case CHEST_PROXY -> Target.CHEST_PROXY;
            case FLUID_PROXY -> Target.FLUID_PROXY;
            case ENCHANT_PARTICLE_PROXY -> Target.ENCHANT_PARTICLE_PROXY;
            case PADDLE_PROXY -> Target.PADDLE_PROXY;
            case FISHING_LINE_PROXY -> Target.FISHING_LINE_PROXY;
        };
        toast(client, describeState());
    }

    /**
     * What the kind key steps depends on the target: the chest, fluid or paddle proxy kind, the
     * arm kind of the held item for ARM_SPECIFIC, or currentKind otherwise. The enchant and
     * fishing line proxies only re-show the state.
     */
    private static void cycleKind(Minecraft client) {
        if (target == Target.CHEST_PROXY) {
            ChestProxyTuning.Kind[] kinds = ChestProxyTuning.Kind.values();
            // Wraps to the first constant: with three kinds, the last one has ordinal 2, 2 + 1
            // equals the length, so the index resets to 0.
            int idx = chestProxyKind.ordinal() + 1;
            if (idx >= kinds.length) {
                idx = 0;
            }
            chestProxyKind = kinds[idx];
            toast(client, describeState());
            return;
        }

        if (target == Target.FLUID_PROXY) {
            FluidProxyTuning.Kind[] kinds = FluidProxyTuning.Kind.values();
            int idx = fluidProxyKind.ordinal() + 1;
            if (idx >= kinds.length) {
                idx = 0;
            }
            fluidProxyKind = kinds[idx];
            toast(client, describeState());
            return;
        }

        if (target == Target.PADDLE_PROXY) {
            PaddleProxyTuning.Kind[] kinds = PaddleProxyTuning.Kind.values();
            int idx = paddleProxyKind.ordinal() + 1;
            if (idx >= kinds.length) {
                idx = 0;
            }
            paddleProxyKind = kinds[idx];
            toast(client, describeState());
            return;
        }

        if (target == Target.FISHING_LINE_PROXY) {
            toast(client, describeState());
            return;
        }

        if (target == Target.ENCHANT_PARTICLE_PROXY) {
            toast(client, describeState());
            return;
        }

        // Moves the held item's arm profile to the next PlayerArmModelLayer.ToolKind. The current
        // arm kind is derived from currentKind by name, falling back to AXE when no arm kind of
        // that name exists, and then advanced by ordinal with wrap-around.
        if (target == Target.ARM_SPECIFIC) {
            // Special handling for arm specific: cycle through PlayerArmModelLayer.ToolKind values
            if (currentItemId == null) {
                toast(client, Component.m_237115_("punchy.tuning.toast.hold_item_change_arm_kind"));
                return;
            }
            PlayerArmModelLayer.ToolKind[] armKinds = PlayerArmModelLayer.ToolKind.values();
            // Try to find matching current arm model kind
            PlayerArmModelLayer.ToolKind currentArmKind = toArmKind(currentKind);
            if (currentArmKind == null) {
                currentArmKind = PlayerArmModelLayer.ToolKind.AXE;
            }
            int idx = currentArmKind.ordinal() + 1;
            if (idx >= armKinds.length) {
                idx = 0;
            }
            PlayerArmModelLayer.ToolKind newKind = armKinds[idx];

            // Update currentKind to match if possible
            VanillaFirstPersonItemLayer.ToolKind newItemKind = findMatchingItemKind(newKind);
            if (newItemKind != null) {
                currentKind = newItemKind;
            }

            // The profile is fetched for the selected hand and passed in that hand's slot, with
            // null in the other slot.
            boolean leftHand = hand == InteractionHand.OFF_HAND;
            ArmToolTuning.Profile profile = ArmToolTuning.getSpecificProfile(currentItemId, newKind, leftHand);
            ArmToolTuning.applySpecific(currentItemId, newKind, leftHand ? null : profile, leftHand ? profile : null);

            // Reapply both hand profiles from the snapshot under the new kind
            var fullSpec = ArmToolTuning.snapshotSpecifics().get(currentItemId);
            if (fullSpec != null) {
                ArmToolTuning.Profile right = fullSpec.right();
                ArmToolTuning.Profile left = fullSpec.left();
                ArmToolTuning.applySpecific(currentItemId, newKind, right, left);
            }

            toast(client, Component.m_237110_("punchy.tuning.toast.arm_kind_set", newKind.name()));
            return;
        }

        // Because autoSelectCurrentItem resets currentKind at the start of every tick, a kind
        // picked here lasts only until the next tick while a non-empty stack is held; with an
        // empty hand it stays selected.
        int idx = currentKind.ordinal() + 1;
        if (idx >= ITEM_KINDS.length) {
            idx = 0;
        }
        currentKind = ITEM_KINDS[idx];
        // For the kind targets the full state line already shows the kind; for other targets a
        // shorter message names the newly selected kind.
        if (target == Target.ITEM_KIND || target == Target.ARM_KIND) {
            toast(client, describeState());
        } else {
            toast(client, Component.m_237110_("punchy.tuning.toast.kind_selected_group", currentKind.name()));
        }
    }

    /**
     * Maps by constant name; valueOf throws IllegalArgumentException when the item enum has no
     * constant with that name, which is turned into null.
     */
    private static VanillaFirstPersonItemLayer.ToolKind findMatchingItemKind(PlayerArmModelLayer.ToolKind armKind) {
        try {
            return VanillaFirstPersonItemLayer.ToolKind.valueOf(armKind.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * SCALE is the only mode with usesAxis false, so in that mode the axis keys just report that
     * the axis is unused and the axis keeps its value. Otherwise the axis wraps X, Y, Z, X.
     */
    private static void cycleAxis(Minecraft client) {
        if (!mode.usesAxis) {
            toast(client, Component.m_237110_("punchy.tuning.toast.axis_not_used", modeLabel(mode)));
            return;
        }
        axis = Axis.values()[(axis.ordinal() + 1) % Axis.values().length];
        toast(client, describeState());
    }

    /**
     * Same gate as cycleAxis, but jumps straight to the requested axis instead of stepping.
     */
    private static void setAxis(Minecraft client, Axis desired) {
        if (!mode.usesAxis) {
            toast(client, Component.m_237110_("punchy.tuning.toast.axis_not_used", modeLabel(mode)));
            return;
        }
        axis = desired;
        toast(client, describeState());
    }

    /**
     * Applies one signed step to the selected field of the profile chosen by target and reports
     * the new value.
     */
    private static void applyDelta(Minecraft client, boolean positive) {
        // Pivot editing is only available for item targets
        if (mode == Mode.PIVOT
            && (target == Target.ARM_GLOBAL || target == Target.ARM_MESH || target == Target.ARM_KIND
            || target == Target.ARM_SPECIFIC || target == Target.CHEST_PROXY || target == Target.FLUID_PROXY
            || target == Target.ENCHANT_PARTICLE_PROXY || target == Target.PADDLE_PROXY
            || target == Target.FISHING_LINE_PROXY)) {
            toast(client, Component.m_237115_("punchy.tuning.toast.pivot_item_only"));
            return;
        }

        // The step's size comes from mode and modifier keys; the sign is applied here, so a
        // decrease of 0.01 becomes -0.01.
        float delta = computeStep(client);
        if (!positive) {
            delta *= -1.0F;
        }
        boolean leftHand = hand == InteractionHand.OFF_HAND;
        switch (target) {
            // After the edit the kind profile is committed and marked detached, the reverse of the
            // reset path, which marks it attached.
            case ITEM_KIND -> {
                ToolTuning.Profile profile = ToolTuning.get(currentKind, leftHand);
                AdjustmentResult result = adjustToolProfile(profile, delta);
                if (result == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.apply_failed"));
                    return;
                }
                ToolTuning.commitKind(currentKind, leftHand);
                // Make kind-wide adjustments explicitly detach from global baseline
                ToolTuning.markKindDetached(currentKind, leftHand);
                report(client, result);
            }
            // Needs a held item; the specific profile is requested for the current item id and
            // kind in the selected hand.
            case ITEM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.hold_item_edit_specific"));
                    return;
                }
                ToolTuning.Profile profile = ToolTuning.getSpecificProfile(currentItemId, currentKind, leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.prepare_specific_failed"));
                    return;
                }
                AdjustmentResult result = adjustToolProfile(profile, delta);
                if (result == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.apply_specific_failed"));
                    return;
                }
                report(client, result);
            }
            // Edits the global item profile of the selected hand and commits it right after.
            case ITEM_GLOBAL -> {
                ToolTuning.Profile profile = ToolTuning.getGlobal(leftHand);
                AdjustmentResult result = adjustToolProfile(profile, delta);
                if (result == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.apply_global_failed"));
                    return;
                }
                ToolTuning.commitGlobal(leftHand);
                report(client, result);
            }
            // Arm kind targets need an arm kind with the same name as currentKind; when none
            // exists the edit is refused with a message rather than defaulted.
            case ARM_KIND -> {
                PlayerArmModelLayer.ToolKind armKind = toArmKind(currentKind);
                if (armKind == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.item_kind_no_arm_kind"));
                    return;
                }
                ArmToolTuning.Profile profile = ArmToolTuning.get(armKind, leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.arm_kind_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustArmProfile(profile, delta);
                ArmToolTuning.commitKind(armKind, leftHand);
                // Editing per-kind arm detaches it from the global baseline
                ArmToolTuning.markKindDetached(armKind, leftHand);
                report(client, result);
            }
            // Unlike ARM_KIND, a missing arm kind falls back to AXE here, matching cycleKind and
            // resetCurrentTarget for this target.
            case ARM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.hold_item_edit_arm_specific"));
                    return;
                }
                PlayerArmModelLayer.ToolKind armKind = toArmKind(currentKind);
                if (armKind == null) {
                    armKind = PlayerArmModelLayer.ToolKind.AXE;
                }
                ArmToolTuning.Profile profile = ArmToolTuning.getSpecificProfile(currentItemId, armKind, leftHand);
                AdjustmentResult result = adjustArmProfile(profile, delta);
                report(client, result);
                ArmToolTuning.commitSpecific(currentItemId, leftHand);
            }
            case ARM_GLOBAL -> {
                ArmToolTuning.Profile profile = ArmToolTuning.getGlobal(leftHand);
                AdjustmentResult result = adjustArmProfile(profile, delta);
                report(client, result);
                ArmToolTuning.commitGlobal(leftHand);
            }
            // Edits the global mesh profile of the selected hand; no commit call follows for this
            // target.
            case ARM_MESH -> {
                ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftHand);
                AdjustmentResult result = adjustArmMeshProfile(profile, delta);
                report(client, result);
            }
            // The chest and fluid proxy getters take no hand flag, so edits from either hand
            // change the same profile.
            case CHEST_PROXY -> {
                ChestProxyTuning.Profile profile = ChestProxyTuning.get(chestProxyKind);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.chest_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustChestProxyProfile(profile, delta);
                report(client, result);
            }
            case FLUID_PROXY -> {
                FluidProxyTuning.Profile profile = FluidProxyTuning.get(fluidProxyKind);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.fluid_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustFluidProxyProfile(profile, delta);
                report(client, result);
            }
            // The enchant, paddle and fishing line proxies keep separate profiles per hand,
            // selected by the hand flag.
            case ENCHANT_PARTICLE_PROXY -> {
                EnchantParticleProxyTuning.Profile profile = EnchantParticleProxyTuning.get(enchantParticleKind, leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.enchant_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustEnchantParticleProxyProfile(profile, delta);
                report(client, result);
            }
            case PADDLE_PROXY -> {
                PaddleProxyTuning.Profile profile = PaddleProxyTuning.get(paddleProxyKind, leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.paddle_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustPaddleProxyProfile(profile, delta);
                report(client, result);
            }
            case FISHING_LINE_PROXY -> {
                FishingLineProxyTuning.Profile profile = FishingLineProxyTuning.get(fishingLineProxyKind, leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.fishing_line_proxy_profile_missing"));
                    return;
                }
                AdjustmentResult result = adjustFishingLineProxyProfile(profile, delta);
                report(client, result);
            }
        }
    }

    /**
     * Convert ToolKind to the corresponding PlayerArmModelLayer.ToolKind by name.
     * Returns null when no arm kind of that name exists.
     */
    private static PlayerArmModelLayer.ToolKind toArmKind(VanillaFirstPersonItemLayer.ToolKind kind) {
        // kind is taken as non-null: a null kind would throw NullPointerException at name(), which
        // the catch below does not handle.
        try {
            return PlayerArmModelLayer.ToolKind.valueOf(kind.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Restores the selected target's profile to its baseline. Item profiles are zeroed, arm
     * profiles copied from a base chosen by resetArmProfile, and proxy profiles handed to each
     * proxy class's own reset.
     */
    private static void resetCurrentTarget(Minecraft client) {
        boolean leftHand = hand == InteractionHand.OFF_HAND;
        switch (target) {
            case ITEM_KIND -> {
                ToolTuning.Profile profile = ToolTuning.get(currentKind, leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.no_item_profile_loaded"));
                    return;
                }
                resetToolProfile(profile);
                ToolTuning.commitKind(currentKind, leftHand);
                // Marking the kind attached undoes the detach that every ITEM_KIND edit applies.
                ToolTuning.markKindAttached(currentKind, leftHand);
                toast(client, Component.m_237115_("punchy.tuning.toast.offsets_reset_kind"));
            }
            case ITEM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.hold_item_reset_specific"));
                    return;
                }
                ToolTuning.Profile profile = ToolTuning.getSpecificProfile(currentItemId, currentKind, leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.specific_profile_missing"));
                    return;
                }
                resetToolProfile(profile);
                toast(client, Component.m_237115_("punchy.tuning.toast.offsets_reset_specific"));
            }
            case ITEM_GLOBAL -> {
                ToolTuning.Profile profile = ToolTuning.getGlobal(leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.no_global_item_profile"));
                    return;
                }
                resetToolProfile(profile);
                ToolTuning.commitGlobal(leftHand);
                toast(client, Component.m_237115_("punchy.tuning.toast.offsets_reset_global"));
            }
            // Resets silently do nothing when there is no arm kind of the same name or no profile
            // for it; no message is shown in either case.
            case ARM_KIND -> {
                PlayerArmModelLayer.ToolKind armKind = toArmKind(currentKind);
                if (armKind != null) {
                    ArmToolTuning.Profile profile = ArmToolTuning.get(armKind, leftHand);
                    if (profile != null) {
                        resetArmProfile(profile, armKind, leftHand);
                        ArmToolTuning.commitKind(armKind, leftHand);
                        ArmToolTuning.markKindAttached(armKind, leftHand);
                        toast(client, Component.m_237110_("punchy.tuning.toast.arm_reset_kind", armKind.name()));
                    }
                }
            }
            case ARM_SPECIFIC -> {
                // Returns without a message when no item is held or no specific profile exists.
                if (currentItemId == null) {
                    return;
                }
                PlayerArmModelLayer.ToolKind armKind = toArmKind(currentKind);
                if (armKind == null) {
                    armKind = PlayerArmModelLayer.ToolKind.AXE;
                }
                ArmToolTuning.Profile profile = ArmToolTuning.getSpecificProfile(currentItemId, armKind, leftHand);
                if (profile == null) {
                    return;
                }
                resetArmProfile(profile, armKind, leftHand);
                ArmToolTuning.commitSpecific(currentItemId, leftHand);
                toast(client, Component.m_237115_("punchy.tuning.toast.arm_reset_specific"));
            }
            case ARM_GLOBAL -> {
                ArmToolTuning.Profile profile = ArmToolTuning.getGlobal(leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.arm_profile_missing"));
                    return;
                }
                // A null kind makes resetArmProfile use the default global arm base from
                // PunchyTuningConfig.
                resetArmProfile(profile, null, leftHand);
                ArmToolTuning.commitGlobal(leftHand);
                toast(client, Component.m_237115_("punchy.tuning.toast.arm_offsets_reset"));
            }
            case ARM_MESH -> {
                ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftHand);
                if (profile == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.arm_profile_missing"));
                    return;
                }
                resetArmMeshProfile(profile);
                toast(client, Component.m_237115_("punchy.tuning.toast.arm_mesh_offsets_reset"));
            }
            // Proxy resets go through the proxy classes; the chest and fluid ones take no hand
            // flag.
            case CHEST_PROXY -> {
                ChestProxyTuning.reset(chestProxyKind);
                toast(client, Component.m_237110_("punchy.tuning.toast.chest_proxy_reset", chestProxyKind.name()));
            }
            case FLUID_PROXY -> {
                FluidProxyTuning.reset(fluidProxyKind);
                toast(client, Component.m_237110_("punchy.tuning.toast.fluid_proxy_reset", fluidProxyKind.name()));
            }
            case ENCHANT_PARTICLE_PROXY -> {
                EnchantParticleProxyTuning.reset(enchantParticleKind, leftHand);
                toast(client, Component.m_237110_("punchy.tuning.toast.enchant_proxy_reset", enchantParticleKind.name()));
            }
            case PADDLE_PROXY -> {
                PaddleProxyTuning.reset(paddleProxyKind, leftHand);
                toast(client, Component.m_237110_("punchy.tuning.toast.paddle_proxy_reset", paddleProxyKind.name()));
            }
            case FISHING_LINE_PROXY -> {
                FishingLineProxyTuning.reset(fishingLineProxyKind, leftHand);
                toast(client, Component.m_237110_("punchy.tuning.toast.fishing_line_proxy_reset", fishingLineProxyKind.name()));
            }
        }
    }

    /**
     * Copies the mirrored profile of the selected hand onto the other hand; only the three item
     * targets support it and every other target just shows a message.
     */
    private static void mirrorCurrentTarget(Minecraft client) {
        boolean leftHand = hand == InteractionHand.OFF_HAND;
        boolean otherLeft = !leftHand;
        switch (target) {
            case ITEM_KIND -> {
                ToolTuning.Profile src = ToolTuning.get(currentKind, leftHand);
                if (src == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.item_profile_missing"));
                    return;
                }
                // The target hand's kind profile is replaced and marked detached, so it no longer
                // follows the global baseline.
                ToolTuning.apply(currentKind, otherLeft, src.mirror());
                ToolTuning.markKindDetached(currentKind, otherLeft);
                toast(client, Component.m_237110_("punchy.tuning.toast.mirror_hand", otherLeft ? Component.m_237115_("punchy.tuning.hand.off") : Component.m_237115_("punchy.tuning.hand.main")));
            }
            case ITEM_SPECIFIC -> {
                if (currentItemId == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.hold_item_mirror"));
                    return;
                }
                ToolTuning.Profile src = ToolTuning.getSpecificProfile(currentItemId, currentKind, leftHand);
                if (src == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.specific_profile_missing_mirror"));
                    return;
                }
                ToolTuning.Profile mirrored = src.mirror();
                // Rebuilds the pair with the mirrored profile on the other hand: when editing the
                // off hand (leftHand true), the mirror goes to the right slot and the left slot
                // keeps its current profile, and the other way round for the main hand.
                ToolTuning.Profile right = leftHand ? mirrored : ToolTuning.getSpecificProfile(currentItemId, currentKind, false);
                ToolTuning.Profile left = leftHand ? ToolTuning.getSpecificProfile(currentItemId, currentKind, true) : mirrored;
                ToolTuning.applySpecific(currentItemId, currentKind, null, right, left);
                toast(client, Component.m_237110_("punchy.tuning.toast.mirror_hand_specific", otherLeft ? Component.m_237115_("punchy.tuning.hand.off") : Component.m_237115_("punchy.tuning.hand.main")));
            }
            case ITEM_GLOBAL -> {
                ToolTuning.Profile src = ToolTuning.getGlobal(leftHand);
                if (src == null) {
                    toast(client, Component.m_237115_("punchy.tuning.toast.global_profile_missing"));
                    return;
                }
                // The global mirror is committed on the receiving hand, as global edits are in
                // applyDelta.
                ToolTuning.applyGlobal(otherLeft, src.mirror());
                ToolTuning.commitGlobal(otherLeft);
                toast(client, Component.m_237110_("punchy.tuning.toast.global_mirror_hand", otherLeft ? Component.m_237115_("punchy.tuning.hand.off") : Component.m_237115_("punchy.tuning.hand.main")));
            }
            default -> toast(client, Component.m_237115_("punchy.tuning.toast.mirror_item_only"));
        }
    }

    /**
     * Zeroes offsets, rotations and pivot but leaves scale as it was; recomputeRadians runs only
     * after all three rotation fields are set.
     */
    private static void resetToolProfile(ToolTuning.Profile profile) {
        profile.offZ = 0.0F;
        profile.offY = 0.0F;
        profile.offX = 0.0F;
        profile.rotZ = 0.0F;
        profile.rotY = 0.0F;
        profile.rotX = 0.0F;
        profile.pivotZ = 0.0F;
        profile.pivotY = 0.0F;
        profile.pivotX = 0.0F;
        profile.recomputeRadians();
    }

    private static void resetArmProfile(ArmToolTuning.Profile profile, PlayerArmModelLayer.ToolKind kind, boolean leftHand) {
        // The base depends on kind: null uses the default global arm base, EMPTY_HAND uses the
        // configured editor base for that kind and hand, and any other kind uses a new Profile
        // built from 1.0F followed by six zeros.
        ArmToolTuning.Profile base = kind == null
            ? PunchyTuningConfig.getDefaultGlobalArmBase(leftHand)
            : (kind == PlayerArmModelLayer.ToolKind.EMPTY_HAND
                ? PunchyTuningConfig.getDefaultArmEditorBase(kind, leftHand)
                : new ArmToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // All seven fields, scale included, are copied from the base.
        profile.offX = base.offX;
        profile.offY = base.offY;
        profile.offZ = base.offZ;
        profile.rotX = base.rotX;
        profile.rotY = base.rotY;
        profile.rotZ = base.rotZ;
        profile.scale = base.scale;
    }

    /**
     * Zeroes offsets and rotations of the mesh profile; its scale is left unchanged.
     */
    private static void resetArmMeshProfile(ArmMeshTuning.Profile profile) {
        profile.offZ = 0.0F;
        profile.offY = 0.0F;
        profile.offX = 0.0F;
        profile.rotZ = 0.0F;
        profile.rotY = 0.0F;
        profile.rotX = 0.0F;
    }

    /**
     * TRANSLATE and PIVOT add delta to one field, and the compound assignment yields the updated
     * value that is reported. SCALE is floored at 0.01: scale 0.015 with a step of -0.01 gives
     * 0.005, which becomes 0.01.
     */
    private static AdjustmentResult adjustToolProfile(ToolTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> {
                // Rotation is not a plain add here: rotateProfileLocal gets the rotation order for
                // the held item id and the axis letter. Only the field named by the current axis
                // is reported, although the call receives the whole profile.
                ToolTuning.RotationOrder order = ToolTuning.rotationOrderForItemId(currentItemId);
                char rotationAxis = switch (axis) {
                    case X -> 'X';
                    case Y -> 'Y';
                    case Z -> 'Z';
                };
                ToolTuning.rotateProfileLocal(profile, order, rotationAxis, delta);
                AdjustmentResult rotationResult = switch (axis) {
                    case X -> new AdjustmentResult("rotX", profile.rotX);
                    case Y -> new AdjustmentResult("rotY", profile.rotY);
                    case Z -> new AdjustmentResult("rotZ", profile.rotZ);
                };
                yield rotationResult;
            }
            case SCALE -> {
                profile.scale = Math.max(0.01F, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> switch (axis) {
                case X -> new AdjustmentResult("pivotX", profile.pivotX += delta);
                case Y -> new AdjustmentResult("pivotY", profile.pivotY += delta);
                case Z -> new AdjustmentResult("pivotZ", profile.pivotZ += delta);
            };
        };
        return result;
    }

    /**
     * Arm rotations are a plain add per field, and scale is floored at 0.25 instead of 0.01. The
     * PIVOT branch is not reached because applyDelta returns earlier for every arm target in PIVOT
     * mode.
     */
    private static AdjustmentResult adjustArmProfile(ArmToolTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> {
                profile.scale = Math.max(0.25F, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for arms");
        };
        return result;
    }

    /**
     * Same rules as the arm profile: direct add per field and a 0.25 floor on scale; PIVOT is
     * blocked by applyDelta before this is called.
     */
    private static AdjustmentResult adjustArmMeshProfile(ArmMeshTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> {
                profile.scale = Math.max(0.25F, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for arms");
        };
        return result;
    }

    /**
     * Chest proxy edits add delta directly per field, with scale floored at 0.01.
     */
    private static AdjustmentResult adjustChestProxyProfile(ChestProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> {
                profile.scale = Math.max(0.01F, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for chest proxy");
        };
        return result;
    }

    /**
     * Fluid proxy edits follow the same rules as the chest proxy, with scale floored at 0.01.
     */
    private static AdjustmentResult adjustFluidProxyProfile(FluidProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> {
                profile.scale = Math.max(0.01F, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for fluid proxy");
        };
        return result;
    }

    /**
     * Enchant particle proxy edits add delta directly per field; scale cannot drop below 0.01.
     */
    private static AdjustmentResult adjustEnchantParticleProxyProfile(EnchantParticleProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> {
                profile.scale = Math.max(0.01F, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for particle proxy");
        };
        return result;
    }

    /**
     * Paddle proxy edits add delta directly per field; scale cannot drop below 0.01.
     */
    private static AdjustmentResult adjustPaddleProxyProfile(PaddleProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> {
                profile.scale = Math.max(0.01F, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for paddle proxy");
        };
        return result;
    }

    /**
     * Fishing line proxy edits add delta directly per field; scale cannot drop below 0.01.
     */
    private static AdjustmentResult adjustFishingLineProxyProfile(FishingLineProxyTuning.Profile profile, float delta) {
        AdjustmentResult result = switch (mode) {
            case TRANSLATE -> switch (axis) {
                case X -> new AdjustmentResult("offX", profile.offX += delta);
                case Y -> new AdjustmentResult("offY", profile.offY += delta);
                case Z -> new AdjustmentResult("offZ", profile.offZ += delta);
            };
            case ROTATE -> switch (axis) {
                case X -> new AdjustmentResult("rotX", profile.rotX += delta);
                case Y -> new AdjustmentResult("rotY", profile.rotY += delta);
                case Z -> new AdjustmentResult("rotZ", profile.rotZ += delta);
            };
            case SCALE -> {
                profile.scale = Math.max(0.01F, profile.scale + delta);
                yield new AdjustmentResult("scale", profile.scale);
            }
            case PIVOT -> throw new IllegalStateException("Pivot editing should be gated for fishing line proxy");
        };
        return result;
    }

    /**
     * Base step is 0.01 for offsets, pivot and scale and 1.0 for rotation. While
     * client.f_91066_.f_92091_ is held it is multiplied by 5 and while f_92090_ is held by 0.2, so
     * rotation becomes 5.0 or 0.2, and with both held the two factors give back about the base
     * step.
     */
    private static float computeStep(Minecraft client) {
        float base = switch (mode) {
            case TRANSLATE, PIVOT -> 0.01F;
            case ROTATE -> 1.0F;
            case SCALE -> 0.01F;
        };
        // With client.f_91066_ unset no modifier can be read, so the unscaled base step is
        // returned.
        if (client.f_91066_ == null) {
            return base;
        }
        if (client.f_91066_.f_92091_.m_90857_()) {
            base *= 5.0F;
        }
        if (client.f_91066_.f_92090_.m_90857_()) {
            base *= 0.2F;
        }
        return base;
    }

    /**
     * A null result shows nothing.
     */
    private static void report(Minecraft client, AdjustmentResult result) {
        if (result == null) {
            return;
        }
        toast(client, describeState(result));
    }

    private static Component describeState() {
        return describeState(null);
    }

    /**
     * Picks one of four status messages: with or without a changed value, each with or without the
     * axis, depending on mode.usesAxis.
     */
    private static Component describeState(AdjustmentResult change) {
        var targetLabel = targetLabel(target);
        var selection = selectionLabel();
        var handLabel = handLabel(hand);
        var modeLabel = modeLabel(mode);
        if (change != null) {
            var axisLabel = axisLabel(axis);
            var propertyLabel = propertyLabel(change.property);
            // Locale.ROOT keeps a dot as the decimal separator whatever the client locale; a value
            // of 0.05 shows as "0.0500".
            var valueStr = String.format(Locale.ROOT, "%.4f", change.value);
            if (mode.usesAxis) {
                return Component.m_237110_("punchy.tuning.status.with_axis_change", targetLabel, selection, handLabel, modeLabel, axisLabel, propertyLabel, valueStr);
            }
            return Component.m_237110_("punchy.tuning.status.no_axis_change", targetLabel, selection, handLabel, modeLabel, propertyLabel, valueStr);
        }

        if (mode.usesAxis) {
            return Component.m_237110_("punchy.tuning.status.with_axis", targetLabel, selection, handLabel, modeLabel, axisLabel(axis));
        }
        return Component.m_237110_("punchy.tuning.status.no_axis", targetLabel, selection, handLabel, modeLabel);
    }

    /**
     * Shown through client.f_91065_.m_93063_ with false; nothing is shown while client.f_91074_ is
     * null.
     */
    private static void toast(Minecraft client, Component message) {
        if (client != null && client.f_91074_ != null) {
            client.f_91065_.m_93063_(message, false);
        }
    }

    private static Component targetLabel(Target target) {
        return switch (target) {
            case ITEM_KIND -> Component.m_237115_("punchy.tuning.target.item_kind");
            case ITEM_SPECIFIC -> Component.m_237115_("punchy.tuning.target.item_specific");
            case ITEM_GLOBAL -> Component.m_237115_("punchy.tuning.target.item_global");
            case ARM_KIND -> Component.m_237115_("punchy.tuning.target.arm_kind");
            case ARM_SPECIFIC -> Component.m_237115_("punchy.tuning.target.arm_specific");
            case ARM_GLOBAL -> Component.m_237115_("punchy.tuning.target.arm_global");
            case ARM_MESH -> Component.m_237115_("punchy.tuning.target.arm_mesh");
            case CHEST_PROXY -> Component.m_237115_("punchy.tuning.target.chest_proxy");
            case FLUID_PROXY -> Component.m_237115_("punchy.tuning.target.fluid_proxy");
            case ENCHANT_PARTICLE_PROXY -> Component.m_237115_("punchy.tuning.target.enchant_proxy");
            case PADDLE_PROXY -> Component.m_237115_("punchy.tuning.target.paddle_proxy");
            case FISHING_LINE_PROXY -> Component.m_237115_("punchy.tuning.target.fishing_line_proxy");
        };
    }

    /**
     * Kind targets show the current kind's friendly name, specific targets show the full item id
     * or a "no item" text, and proxy targets show the selected proxy kind's constant name.
     */
    private static Component selectionLabel() {
        return switch (target) {
            case ITEM_KIND, ARM_KIND -> Component.m_237113_(friendlyName(currentKind.name()));
            case ITEM_SPECIFIC, ARM_SPECIFIC -> currentItemId != null
                ? Component.m_237113_(currentItemId.toString())
                : Component.m_237115_("punchy.tuning.selection.none_item");
            case ITEM_GLOBAL -> Component.m_237115_("punchy.tuning.selection.global_item");
            case ARM_GLOBAL -> Component.m_237115_("punchy.tuning.selection.global_arm");
            case ARM_MESH -> Component.m_237115_("punchy.tuning.selection.arm_mesh");
            case CHEST_PROXY -> Component.m_237110_("punchy.tuning.selection.chest_proxy", chestProxyKind.name());
            case FLUID_PROXY -> Component.m_237110_("punchy.tuning.selection.fluid_proxy", fluidProxyKind.name());
            case ENCHANT_PARTICLE_PROXY -> Component.m_237110_("punchy.tuning.selection.enchant_proxy", enchantParticleKind.name());
            case PADDLE_PROXY -> Component.m_237110_("punchy.tuning.selection.paddle_proxy", paddleProxyKind.name());
            case FISHING_LINE_PROXY -> Component.m_237110_("punchy.tuning.selection.fishing_line_proxy", fishingLineProxyKind.name());
        };
    }

    private static Component handLabel(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND
            ? Component.m_237115_("punchy.tuning.hand.main")
            : Component.m_237115_("punchy.tuning.hand.off");
    }

    private static Component modeLabel(Mode mode) {
        return switch (mode) {
            case TRANSLATE -> Component.m_237115_("punchy.tuning.mode.translate");
            case ROTATE -> Component.m_237115_("punchy.tuning.mode.rotate");
            case SCALE -> Component.m_237115_("punchy.tuning.mode.scale");
            case PIVOT -> Component.m_237115_("punchy.tuning.mode.pivot");
        };
    }

    private static Component axisLabel(Axis axis) {
        return switch (axis) {
            case X -> Component.m_237115_("punchy.tuning.axis.x");
            case Y -> Component.m_237115_("punchy.tuning.axis.y");
            case Z -> Component.m_237115_("punchy.tuning.axis.z");
        };
    }

    /**
     * Names that none of the cases match are shown as literal text instead of a translation.
     */
    private static Component propertyLabel(String property) {
        return switch (property) {
            case "offX" -> Component.m_237115_("punchy.tuning.property.off_x");
            case "offY" -> Component.m_237115_("punchy.tuning.property.off_y");
            case "offZ" -> Component.m_237115_("punchy.tuning.property.off_z");
            case "rotX" -> Component.m_237115_("punchy.tuning.property.rot_x");
            case "rotY" -> Component.m_237115_("punchy.tuning.property.rot_y");
            case "rotZ" -> Component.m_237115_("punchy.tuning.property.rot_z");
            case "scale" -> Component.m_237115_("punchy.tuning.property.scale");
            case "pivotX" -> Component.m_237115_("punchy.tuning.property.pivot_x");
            case "pivotY" -> Component.m_237115_("punchy.tuning.property.pivot_y");
            case "pivotZ" -> Component.m_237115_("punchy.tuning.property.pivot_z");
            default -> Component.m_237113_(property);
        };
    }

    /**
     * Lower-cases, turns underscores into spaces and capitalises the first letter, so "EMPTY_HAND"
     * becomes "Empty hand". raw must be non-empty, since charAt(0) would throw otherwise; enum
     * constant names always satisfy that.
     */
    private static String friendlyName(String raw) {
        String lower = raw.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Carries the edited field's name, as matched by propertyLabel, and its value after the edit.
     */
    private record AdjustmentResult(String property, float value) {
    }

    /**
     * Transitions between targets come from explicit switches in toggleContext and
     * toggleSpecificity, not from ordinals, so reordering these constants does not change the key
     * behaviour.
     */
    private enum Target {
        ITEM_KIND,
        ITEM_SPECIFIC,
        ITEM_GLOBAL,
        ARM_KIND,
        ARM_SPECIFIC,
        ARM_GLOBAL,
        ARM_MESH,
        CHEST_PROXY,
        FLUID_PROXY,
        ENCHANT_PARTICLE_PROXY,
        PADDLE_PROXY,
        FISHING_LINE_PROXY
    }

    /**
     * Order matters: cycleAxis steps by ordinal, giving X, Y, Z and back to X.
     */
    private enum Axis {X, Y, Z}

    /**
     * Declaration order is the order the mode key cycles through; usesAxis decides whether the
     * axis keys work and which status message format describeState uses.
     */
    private enum Mode {
        TRANSLATE("offsets", true),
        ROTATE("rotation", true),
        SCALE("scale", false),
        PIVOT("pivot", true);

        final String label;
        final boolean usesAxis;

        Mode(String label, boolean usesAxis) {
            this.label = label;
            this.usesAxis = usesAxis;
        }
    }
}
