/*
 * Holds at most one pending key trigger (hand, key code and an optional binding id) in static
 * fields shared by the whole client. record overwrites whatever is pending, consumeTrigger hands
 * it out once, and clear resets everything.
 */
package punchy.client.state;

import net.minecraft.world.InteractionHand;

public final class TriggerableActionTracker {
    private static boolean triggered;
    private static InteractionHand triggerHand;
    /**
     * -1 marks that no key is stored.
     */
    private static int triggerKeyCode = -1;
    private static String triggerBindingId;

    private TriggerableActionTracker() {
    }

    public static void record(InteractionHand hand, int keyCode) {
        record(hand, keyCode, null);
    }

    public static void record(InteractionHand hand, int keyCode, String bindingId) {
        triggered = true;
        triggerHand = hand;
        triggerKeyCode = keyCode;
        triggerBindingId = bindingId;
    }

    /**
     * Returns null when nothing is pending. Only the flag is reset, so the old values stay in the
     * fields until the next record or clear.
     */
    public static Trigger consumeTrigger() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return new Trigger(triggerHand, triggerKeyCode, triggerBindingId);
    }

    public static void clear() {
        triggered = false;
        triggerHand = null;
        triggerKeyCode = -1;
        triggerBindingId = null;
    }

    public record Trigger(InteractionHand hand, int keyCode, String bindingId) {
    }
}
