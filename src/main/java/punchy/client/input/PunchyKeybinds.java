/*
 * Lets a developer tune arm and held-item transforms live from the keyboard, by registering
 * fourteen key mappings and a client-tick handler that reads them. Each tick, handleTick updates
 * three shared selections (target, mode and axis), turns a held increase or decrease key into a
 * signed step from computeStep, and routes it through applyDelta into the matching static field on
 * PunchyDebug. The get and add helpers all switch on the current target, so every edit and every
 * status readout follows whatever was last selected. formatOffset reads those fields back into one
 * status component shown after each change, and further keys reset, print, save the session or
 * flip the grip-pivot display.
 */
package punchy.client.input;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.lwjgl.glfw.GLFW;

import punchy.client.debug.PunchyDebug;
import punchy.client.debug.PunchyTuningIO;
import punchy.platform.Services;

public class PunchyKeybinds {
    /**
     * Translation key shared by every mapping below, so they all appear under one category.
     */
    private static final String CATEGORY = "key.categories.punchy.tuning";

    /**
     * Assigned in register; handleTick reads these with no null checks, so it relies on register
     * having run first.
     */
    private static KeyMapping axisXKey;
    private static KeyMapping axisYKey;
    private static KeyMapping axisZKey;
    private static KeyMapping toggleModeKey;
    private static KeyMapping targetArmRightKey;
    private static KeyMapping targetArmLeftKey;
    private static KeyMapping targetItemRightKey;
    private static KeyMapping targetItemLeftKey;
    private static KeyMapping increaseKey;
    private static KeyMapping decreaseKey;
    private static KeyMapping resetKey;
    private static KeyMapping printKey;
    private static KeyMapping saveKey;
    private static KeyMapping togglePivotKey;

    /**
     * Builds each mapping with its translation key and default GLFW key, and hands all of them to
     * Services.CLIENT. Only then does it register handleTick, so by the time the tick handler is
     * installed every field it reads is already assigned. The defaults put axis and target
     * selection on the keypad and stepping on the arrow keys.
     */
    public static void register() {
        axisXKey = new KeyMapping("key.punchy.tuning.axis_x", GLFW.GLFW_KEY_KP_4, CATEGORY);
        axisYKey = new KeyMapping("key.punchy.tuning.axis_y", GLFW.GLFW_KEY_KP_5, CATEGORY);
        axisZKey = new KeyMapping("key.punchy.tuning.axis_z", GLFW.GLFW_KEY_KP_6, CATEGORY);
        toggleModeKey = new KeyMapping("key.punchy.tuning.toggle_mode", GLFW.GLFW_KEY_DELETE, CATEGORY);
        targetArmRightKey = new KeyMapping("key.punchy.tuning.target_arm_right", GLFW.GLFW_KEY_KP_7, CATEGORY);
        targetArmLeftKey = new KeyMapping("key.punchy.tuning.target_arm_left", GLFW.GLFW_KEY_KP_8, CATEGORY);
        targetItemRightKey = new KeyMapping("key.punchy.tuning.target_item_right", GLFW.GLFW_KEY_KP_9, CATEGORY);
        targetItemLeftKey = new KeyMapping("key.punchy.tuning.target_item_left", GLFW.GLFW_KEY_KP_0, CATEGORY);
        increaseKey = new KeyMapping("key.punchy.tuning.increase", GLFW.GLFW_KEY_UP, CATEGORY);
        decreaseKey = new KeyMapping("key.punchy.tuning.decrease", GLFW.GLFW_KEY_DOWN, CATEGORY);
        resetKey = new KeyMapping("key.punchy.tuning.reset", GLFW.GLFW_KEY_R, CATEGORY);
        printKey = new KeyMapping("key.punchy.tuning.print", GLFW.GLFW_KEY_KP_ENTER, CATEGORY);
        saveKey = new KeyMapping("key.punchy.tuning.save_session", GLFW.GLFW_KEY_F6, CATEGORY);
        togglePivotKey = new KeyMapping("key.punchy.tuning.toggle_pivot", GLFW.GLFW_KEY_F7, CATEGORY);

        Services.CLIENT.registerKeyMapping(axisXKey);
        Services.CLIENT.registerKeyMapping(axisYKey);
        Services.CLIENT.registerKeyMapping(axisZKey);
        Services.CLIENT.registerKeyMapping(toggleModeKey);
        Services.CLIENT.registerKeyMapping(targetArmRightKey);
        Services.CLIENT.registerKeyMapping(targetArmLeftKey);
        Services.CLIENT.registerKeyMapping(targetItemRightKey);
        Services.CLIENT.registerKeyMapping(targetItemLeftKey);
        Services.CLIENT.registerKeyMapping(increaseKey);
        Services.CLIENT.registerKeyMapping(decreaseKey);
        Services.CLIENT.registerKeyMapping(resetKey);
        Services.CLIENT.registerKeyMapping(printKey);
        Services.CLIENT.registerKeyMapping(saveKey);
        Services.CLIENT.registerKeyMapping(togglePivotKey);

        Services.CLIENT.registerClientTickEnd(PunchyKeybinds::handleTick);
    }

    /**
     * Runs at the end of each client tick. Discrete keys are drained with while loops over
     * m_90859_, so each reported press is handled once even if several arrive in one tick. The
     * step keys are instead sampled with m_90857_ once per tick, so holding one keeps applying one
     * step every tick. Selections are handled before stepping and printing after it, so a target
     * picked and a value printed in the same tick both see this tick's state.
     */
    private static void handleTick(Minecraft client) {
        // Without a client or its f_91074_ player there is no one to show messages to, so the tick
        // is skipped.
        if (client == null || client.f_91074_ == null) {
            return;
        }
        // The whole tool is off unless PunchyDebug.DEBUG_POSITION_ENABLED is set; while it is off,
        // no mapping is read here.
        if (!PunchyDebug.DEBUG_POSITION_ENABLED) {
            return;
        }
        // Nothing is read while client.f_91080_ is non-null.
        if (client.f_91080_ != null) {
            return;
        }

        LocalPlayer player = client.f_91074_;

        // Choosing an axis only records it for later steps; in SCALE mode the choice has no
        // effect.
        while (axisXKey.m_90859_()) {
            axis = Axis.X;
            toast(player, Component.m_237110_("punchy.tuning.toast.axis", axisLabel(axis)));
        }
        while (axisYKey.m_90859_()) {
            axis = Axis.Y;
            toast(player, Component.m_237110_("punchy.tuning.toast.axis", axisLabel(axis)));
        }
        while (axisZKey.m_90859_()) {
            axis = Axis.Z;
            toast(player, Component.m_237110_("punchy.tuning.toast.axis", axisLabel(axis)));
        }
        // Each press advances the cycle TRANSLATE, ROTATE, SCALE, PIVOT and back to TRANSLATE; two
        // presses in one tick starting from TRANSLATE land on SCALE.
        while (toggleModeKey.m_90859_()) {
            mode = switch (mode) {
                case TRANSLATE -> Mode.ROTATE;
                case ROTATE -> Mode.SCALE;
                case SCALE -> Mode.PIVOT;
                case PIVOT -> Mode.TRANSLATE;
            };
            toast(player, Component.m_237110_("punchy.tuning.toast.mode", modeLabel(mode)));
        }
        // From here on, every getter and adder touches this target's PunchyDebug fields.
        while (targetArmRightKey.m_90859_()) {
            target = Target.ARM_RIGHT;
            toast(player, Component.m_237110_("punchy.tuning.toast.target", targetLabel(target)));
        }
        while (targetArmLeftKey.m_90859_()) {
            target = Target.ARM_LEFT;
            toast(player, Component.m_237110_("punchy.tuning.toast.target", targetLabel(target)));
        }
        while (targetItemRightKey.m_90859_()) {
            target = Target.ITEM_RIGHT;
            toast(player, Component.m_237110_("punchy.tuning.toast.target", targetLabel(target)));
        }
        while (targetItemLeftKey.m_90859_()) {
            target = Target.ITEM_LEFT;
            toast(player, Component.m_237110_("punchy.tuning.toast.target", targetLabel(target)));
        }
        // Resets only the currently selected target, then shows its status so the toast confirms
        // the defaults.
        while (resetKey.m_90859_()) {
            resetTarget();
            toast(player, formatOffset());
        }

        // Holding both keys cancels out: inc and dec are both false and no step is applied.
        boolean inc = increaseKey.m_90857_() && !decreaseKey.m_90857_();
        boolean dec = decreaseKey.m_90857_() && !increaseKey.m_90857_();
        if (inc || dec) {
            // The step is computed unsigned and negated for decrease, so translate with no
            // modifier gives 0.05 or -0.05.
            float delta = computeStep(client, mode);
            if (dec) {
                delta = -delta;
            }
            applyDelta(delta, mode);
            toast(player, formatOffset());
        }
        // Sends the same status as the toasts, but with false instead of true as the second
        // argument of m_5661_.
        while (printKey.m_90859_()) {
            player.m_5661_(formatOffset(), false);
        }
        // Saves first, then reports the path from PunchyTuningIO.getSessionPath.
        while (saveKey.m_90859_()) {
            PunchyTuningIO.saveSession();
            player.m_5661_(Component.m_237110_("punchy.tuning.toast.saved_session", PunchyTuningIO.getSessionPath()), false);
        }
        // Flips PunchyDebug.SHOW_GRIP_PIVOT and toasts the new state using the on and off keys.
        while (togglePivotKey.m_90859_()) {
            PunchyDebug.SHOW_GRIP_PIVOT = !PunchyDebug.SHOW_GRIP_PIVOT;
            toast(player, Component.m_237110_("punchy.tuning.toast.grip_pivot", PunchyDebug.SHOW_GRIP_PIVOT
                    ? Component.m_237115_("punchy.toggle.on")
                    : Component.m_237115_("punchy.toggle.off")));
        }
    }

    /**
     * Picks the unsigned step size for the mode: 1.0 for ROTATE and 0.05 for TRANSLATE, SCALE and
     * PIVOT, then applies the modifiers below only when client.f_91066_ is non-null. The modifiers
     * multiply, so holding both gives 0.05 * 5 * 0.2, back to about 0.05. f_92091_ alone gives
     * 0.25 and f_92090_ alone gives 0.01.
     */
    private static float computeStep(Minecraft client, Mode mode) {
        float base = mode == Mode.ROTATE ? 1.0F : 0.05F;
        if (mode == Mode.SCALE || mode == Mode.PIVOT) {
            base = 0.05F;
        }
        // Holding sprint makes the step coarser, holding sneak makes it finer.
        if (client.f_91066_ != null) {
            if (client.f_91066_.f_92091_.m_90857_()) {
                base = base * 5.0F;
            }
            if (client.f_91066_.f_92090_.m_90857_()) {
                base = base * 0.2F;
            }
        }
        return base;
    }

    /**
     * Routes a signed step into one PunchyDebug field. SCALE ignores the axis because it changes
     * all three scale components together, and PIVOT uses the axis to choose a pivot component.
     * TRANSLATE and ROTATE use the axis to choose between the position and rotation adders.
     */
    private static void applyDelta(float delta, Mode mode) {
        if (mode == Mode.SCALE) {
            addScale(delta);
            return;
        }
        if (mode == Mode.PIVOT) {
            addPivot(delta);
            return;
        }
        // Only TRANSLATE and ROTATE reach this switch, so each else branch means TRANSLATE.
        switch (axis) {
            case X -> {
                if (mode == Mode.ROTATE) {
                    addRotX(delta);
                } else {
                    addPosX(delta);
                }
            }
            case Y -> {
                if (mode == Mode.ROTATE) {
                    addRotY(delta);
                } else {
                    addPosY(delta);
                }
            }
            case Z -> {
                if (mode == Mode.ROTATE) {
                    addRotZ(delta);
                } else {
                    addPosZ(delta);
                }
            }
        }
    }

    /**
     * Builds one status component for the current target from the getters. Positions, scale and
     * pivots get three decimals and rotations one, so a position of 0.05 becomes 0.050 and a
     * rotation of 12.34 becomes 12.3.
     */
    private static Component formatOffset() {
        float posX = getPosX();
        float posY = getPosY();
        float posZ = getPosZ();
        float rotX = getRotX();
        float rotY = getRotY();
        float rotZ = getRotZ();
        float scale = getScale();
        float pivotX = getPivotX();
        float pivotY = getPivotY();
        float pivotZ = getPivotZ();
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale, so the
        // numbers read the same everywhere.
        String posXStr = String.format(Locale.ROOT, "%.3f", posX);
        String posYStr = String.format(Locale.ROOT, "%.3f", posY);
        String posZStr = String.format(Locale.ROOT, "%.3f", posZ);
        String rotXStr = String.format(Locale.ROOT, "%.1f", rotX);
        String rotYStr = String.format(Locale.ROOT, "%.1f", rotY);
        String rotZStr = String.format(Locale.ROOT, "%.1f", rotZ);
        String scaleStr = String.format(Locale.ROOT, "%.3f", scale);
        String pivotXStr = String.format(Locale.ROOT, "%.3f", pivotX);
        String pivotYStr = String.format(Locale.ROOT, "%.3f", pivotY);
        String pivotZStr = String.format(Locale.ROOT, "%.3f", pivotZ);
        // The thirteen arguments fill the translation key's placeholders in exactly this order:
        // target, mode, axis, three positions, three rotations, scale and three pivots. Reordering
        // them changes which value appears where in the text.
        return Component.m_237110_(
                "punchy.tuning.offset_status",
                targetLabel(target),
                modeLabel(mode),
                axisLabel(axis),
                posXStr,
                posYStr,
                posZStr,
                rotXStr,
                rotYStr,
                rotZStr,
                scaleStr,
                pivotXStr,
                pivotYStr,
                pivotZStr
        );
    }

    /**
     * Puts the selected target back to a neutral pose: zero position and rotation and a scale of
     * 1.0 on every axis. Only the item cases also zero pivot fields; the arm cases touch none.
     */
    private static void resetTarget() {
        switch (target) {
            case ARM_RIGHT -> {
                PunchyDebug.ARM_R_POS_X = 0.0F;
                PunchyDebug.ARM_R_POS_Y = 0.0F;
                PunchyDebug.ARM_R_POS_Z = 0.0F;
                PunchyDebug.ARM_R_ROT_X = 0.0F;
                PunchyDebug.ARM_R_ROT_Y = 0.0F;
                PunchyDebug.ARM_R_ROT_Z = 0.0F;
                PunchyDebug.ARM_R_SCALE_X = 1.0F;
                PunchyDebug.ARM_R_SCALE_Y = 1.0F;
                PunchyDebug.ARM_R_SCALE_Z = 1.0F;
            }
            case ARM_LEFT -> {
                PunchyDebug.ARM_L_POS_X = 0.0F;
                PunchyDebug.ARM_L_POS_Y = 0.0F;
                PunchyDebug.ARM_L_POS_Z = 0.0F;
                PunchyDebug.ARM_L_ROT_X = 0.0F;
                PunchyDebug.ARM_L_ROT_Y = 0.0F;
                PunchyDebug.ARM_L_ROT_Z = 0.0F;
                PunchyDebug.ARM_L_SCALE_X = 1.0F;
                PunchyDebug.ARM_L_SCALE_Y = 1.0F;
                PunchyDebug.ARM_L_SCALE_Z = 1.0F;
            }
            case ITEM_RIGHT -> {
                PunchyDebug.ITEM_R_POS_X = 0.0F;
                PunchyDebug.ITEM_R_POS_Y = 0.0F;
                PunchyDebug.ITEM_R_POS_Z = 0.0F;
                PunchyDebug.ITEM_R_ROT_X = 0.0F;
                PunchyDebug.ITEM_R_ROT_Y = 0.0F;
                PunchyDebug.ITEM_R_ROT_Z = 0.0F;
                PunchyDebug.ITEM_R_SCALE_X = 1.0F;
                PunchyDebug.ITEM_R_SCALE_Y = 1.0F;
                PunchyDebug.ITEM_R_SCALE_Z = 1.0F;
                PunchyDebug.ITEM_R_PIVOT_X = 0.0F;
                PunchyDebug.ITEM_R_PIVOT_Y = 0.0F;
                PunchyDebug.ITEM_R_PIVOT_Z = 0.0F;
            }
            case ITEM_LEFT -> {
                PunchyDebug.ITEM_L_POS_X = 0.0F;
                PunchyDebug.ITEM_L_POS_Y = 0.0F;
                PunchyDebug.ITEM_L_POS_Z = 0.0F;
                PunchyDebug.ITEM_L_ROT_X = 0.0F;
                PunchyDebug.ITEM_L_ROT_Y = 0.0F;
                PunchyDebug.ITEM_L_ROT_Z = 0.0F;
                PunchyDebug.ITEM_L_SCALE_X = 1.0F;
                PunchyDebug.ITEM_L_SCALE_Y = 1.0F;
                PunchyDebug.ITEM_L_SCALE_Z = 1.0F;
                PunchyDebug.ITEM_L_PIVOT_X = 0.0F;
                PunchyDebug.ITEM_L_PIVOT_Y = 0.0F;
                PunchyDebug.ITEM_L_PIVOT_Z = 0.0F;
            }
        }
    }

    /**
     * Each getter returns the field of the currently selected target, so formatOffset shows the
     * values of whatever was last selected.
     */
    private static float getPosX() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_X;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_X;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_X;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_X;
        };
    }

    private static float getPosY() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_Y;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_Y;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_Y;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_Y;
        };
    }

    private static float getPosZ() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_Z;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_Z;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_Z;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_Z;
        };
    }

    private static float getRotX() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_X;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_X;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_X;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_X;
        };
    }

    private static float getRotY() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_Y;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_Y;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_Y;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_Y;
        };
    }

    private static float getRotZ() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_Z;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_Z;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_Z;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_Z;
        };
    }

    /**
     * Reports the X scale component alone; addScale and resetTarget write one value to X, Y and Z,
     * so after either of them X stands for all three.
     */
    private static float getScale() {
        return switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_SCALE_X;
            case ARM_LEFT -> PunchyDebug.ARM_L_SCALE_X;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_SCALE_X;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_SCALE_X;
        };
    }

    /**
     * Arm targets have no case here and report 0.0, which is what the status line shows for them.
     */
    private static float getPivotX() {
        return switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_X;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_X;
            default -> 0.0F;
        };
    }

    private static float getPivotY() {
        return switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_Y;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_Y;
            default -> 0.0F;
        };
    }

    private static float getPivotZ() {
        return switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_Z;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_Z;
            default -> 0.0F;
        };
    }

    /**
     * The adders change the selected target's field by delta with no clamping. Positions and
     * rotations can therefore grow without bound; a rotation of 359 plus a step of 1.0 is stored
     * as 360, not wrapped.
     */
    private static void addPosX(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_X += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_X += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_X += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_X += delta;
        }
    }

    private static void addPosY(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_Y += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_Y += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_Y += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_Y += delta;
        }
    }

    private static void addPosZ(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_POS_Z += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_POS_Z += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_POS_Z += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_POS_Z += delta;
        }
    }

    private static void addRotX(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_X += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_X += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_X += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_X += delta;
        }
    }

    private static void addRotY(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_Y += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_Y += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_Y += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_Y += delta;
        }
    }

    private static void addRotZ(float delta) {
        switch (target) {
            case ARM_RIGHT -> PunchyDebug.ARM_R_ROT_Z += delta;
            case ARM_LEFT -> PunchyDebug.ARM_L_ROT_Z += delta;
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_ROT_Z += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_ROT_Z += delta;
        }
    }

    /**
     * Scales uniformly: the new value is the X component plus delta, clamped, then written to X, Y
     * and Z. Starting from 0.03 with a step of -0.05, the sum -0.02 is clamped to 0.01.
     */
    private static void addScale(float delta) {
        switch (target) {
            case ARM_RIGHT -> {
                float next = clampScale(PunchyDebug.ARM_R_SCALE_X + delta);
                PunchyDebug.ARM_R_SCALE_X = next;
                PunchyDebug.ARM_R_SCALE_Y = next;
                PunchyDebug.ARM_R_SCALE_Z = next;
            }
            case ARM_LEFT -> {
                float next = clampScale(PunchyDebug.ARM_L_SCALE_X + delta);
                PunchyDebug.ARM_L_SCALE_X = next;
                PunchyDebug.ARM_L_SCALE_Y = next;
                PunchyDebug.ARM_L_SCALE_Z = next;
            }
            case ITEM_RIGHT -> {
                float next = clampScale(PunchyDebug.ITEM_R_SCALE_X + delta);
                PunchyDebug.ITEM_R_SCALE_X = next;
                PunchyDebug.ITEM_R_SCALE_Y = next;
                PunchyDebug.ITEM_R_SCALE_Z = next;
            }
            case ITEM_LEFT -> {
                float next = clampScale(PunchyDebug.ITEM_L_SCALE_X + delta);
                PunchyDebug.ITEM_L_SCALE_X = next;
                PunchyDebug.ITEM_L_SCALE_Y = next;
                PunchyDebug.ITEM_L_SCALE_Z = next;
            }
        }
    }

    /**
     * Picks the pivot component from the current axis; the helpers below then pick the item side.
     */
    private static void addPivot(float delta) {
        switch (axis) {
            case X -> addPivotX(delta);
            case Y -> addPivotY(delta);
            case Z -> addPivotZ(delta);
        }
    }

    /**
     * Arm targets match no case, so in PIVOT mode with an arm selected a step changes nothing, yet
     * a status toast still follows.
     */
    private static void addPivotX(float delta) {
        switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_X += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_X += delta;
        }
    }

    private static void addPivotY(float delta) {
        switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_Y += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_Y += delta;
        }
    }

    private static void addPivotZ(float delta) {
        switch (target) {
            case ITEM_RIGHT -> PunchyDebug.ITEM_R_PIVOT_Z += delta;
            case ITEM_LEFT -> PunchyDebug.ITEM_L_PIVOT_Z += delta;
        }
    }

    /**
     * Keeps scale at 0.01 or above, so repeated decreases cannot reach zero or flip its sign;
     * there is no upper bound.
     */
    private static float clampScale(float value) {
        return Math.max(0.01F, value);
    }

    /**
     * Passes true as the second argument to m_5661_, where the print and save messages pass false.
     */
    private static void toast(Player player, Component message) {
        player.m_5661_(message, true);
    }

    /**
     * The label helpers map each enum constant to its own translation key. Their results appear
     * both in the selection toasts and as arguments to the status line.
     */
    private static Component axisLabel(Axis axis) {
        return switch (axis) {
            case X -> Component.m_237115_("punchy.tuning.axis.x");
            case Y -> Component.m_237115_("punchy.tuning.axis.y");
            case Z -> Component.m_237115_("punchy.tuning.axis.z");
        };
    }

    private static Component modeLabel(Mode mode) {
        return switch (mode) {
            case TRANSLATE -> Component.m_237115_("punchy.tuning.mode.translate");
            case ROTATE -> Component.m_237115_("punchy.tuning.mode.rotate");
            case SCALE -> Component.m_237115_("punchy.tuning.mode.scale");
            case PIVOT -> Component.m_237115_("punchy.tuning.mode.pivot");
        };
    }

    private static Component targetLabel(Target target) {
        return switch (target) {
            case ARM_RIGHT -> Component.m_237115_("punchy.tuning.target.arm_right");
            case ARM_LEFT -> Component.m_237115_("punchy.tuning.target.arm_left");
            case ITEM_RIGHT -> Component.m_237115_("punchy.tuning.target.item_right");
            case ITEM_LEFT -> Component.m_237115_("punchy.tuning.target.item_left");
        };
    }

    /**
     * Chooses which component a TRANSLATE, ROTATE or PIVOT step changes.
     */
    private enum Axis {
        X,
        Y,
        Z
    }

    /**
     * The cycling order is written out explicitly in handleTick; the declaration order here is not
     * used for it.
     */
    private enum Mode {
        TRANSLATE,
        ROTATE,
        SCALE,
        PIVOT
    }

    /**
     * Only ITEM_RIGHT and ITEM_LEFT have pivot values; the arm targets report 0.0 and ignore pivot
     * steps.
     */
    private enum Target {
        ARM_RIGHT,
        ARM_LEFT,
        ITEM_RIGHT,
        ITEM_LEFT
    }

    /**
     * Selection shared by the whole tool, starting at TRANSLATE on the X axis for the right arm.
     * Every getter, adder and label reads it at call time.
     */
    private static Mode mode = Mode.TRANSLATE;
    private static Axis axis = Axis.X;
    private static Target target = Target.ARM_RIGHT;
}
