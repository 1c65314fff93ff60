/*
 * Static, process-wide state that carries one melee attack from input to the animation tick loop.
 * A critical candidate is recorded first, then recordAttack latches the trigger, hand and critical
 * flag; AttackStateMachine peeks the hand each tick and consumes it once the attack is played or
 * dropped. Records made while a trigger is still latched merge into it, and triggerEpoch grows
 * once per newly latched trigger.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;

public final class AttackActionTracker {
    private AttackActionTracker() {
    }

    /**
     * Must run before recordAttack, which moves pendingCritical into lastCritical; with no client
     * or player the candidate is cleared so an older value cannot carry over.
     */
    public static void recordCriticalCandidate(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            pendingCritical = false;
            return;
        }
        pendingCritical = isCriticalHit(client);
    }

    public static void clearPendingCritical() {
        pendingCritical = false;
    }

    /**
     * Only the first record after a consume bumps the epoch, resets the hand to MAIN_HAND and
     * takes the pending critical; later calls before consumption change nothing.
     */
    public static void recordAttack() {
        boolean wasTriggered = triggered;
        triggered = true;
        if (!wasTriggered) {
            triggerEpoch += 1;
            lastHand = InteractionHand.MAIN_HAND;
            lastCritical = pendingCritical;
            pendingCritical = false;
        }
    }

    /**
     * A non-null hand overwrites lastHand even while already latched, so the latest hand wins,
     * while the epoch and critical flag still come from the first record.
     */
    public static void recordAttack(InteractionHand hand) {
        boolean wasTriggered = triggered;
        triggered = true;
        if (hand != null) {
            lastHand = hand;
        }
        if (!wasTriggered) {
            triggerEpoch += 1;
            lastCritical = pendingCritical;
            pendingCritical = false;
        }
    }

    public static boolean isTriggered() {
        return triggered;
    }

    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    public static InteractionHand peekHand() {
        if (!triggered) {
            return null;
        }
        return lastHand;
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    public static InteractionHand peekLastRecordedHand() {
        return lastHand;
    }

    public static InteractionHand consumeHand() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return lastHand;
    }

    /**
     * Independent of the latch: the flag is returned once, then reset to false.
     */
    public static boolean consumeCritical() {
        boolean critical = lastCritical;
        lastCritical = false;
        return critical;
    }

    /**
     * triggerEpoch is left alone, so epochs keep increasing across clears.
     */
    public static void clear() {
        triggered = false;
        lastHand = InteractionHand.MAIN_HAND;
        lastCritical = false;
        pendingCritical = false;
    }

    /**
     * True only if every check passes: m_36403_(1.0F) must be at least 0.9, f_19789_ must be
     * positive, and each boolean check and the effect check must be false.
     */
    private static boolean isCriticalHit(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        if (client.f_91074_.m_36403_(1.0F) < 0.9F) {
            return false;
        }
        if (client.f_91074_.m_20096_()) {
            return false;
        }
        if (client.f_91074_.f_19789_ <= 0.0F) {
            return false;
        }
        if (client.f_91074_.m_20069_() || client.f_91074_.m_20077_()) {
            return false;
        }
        if (client.f_91074_.m_6147_()) {
            return false;
        }
        if (client.f_91074_.m_20159_()) {
            return false;
        }
        if (client.f_91074_.m_20142_()) {
            return false;
        }
        return !client.f_91074_.m_21023_(MobEffects.f_19610_);
    }

    private static InteractionHand lastHand = InteractionHand.MAIN_HAND;
    private static boolean lastCritical = false;
    private static boolean pendingCritical = false;
    private static boolean triggered = false;
    private static long triggerEpoch = 0L;
}
