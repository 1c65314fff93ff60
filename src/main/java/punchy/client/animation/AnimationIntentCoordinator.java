/*
 * Collects the animation operations requested during a tick and runs only the one with the highest
 * priority. Callers clear the slot with beginTick, submit candidates with request, and run the
 * winner with flush. All state is static, so every caller shares one pending slot.
 */
package punchy.client.animation;

/**
 * Per-tick coordinator for animation ownership intents.
 * Multiple systems may request ownership in a tick; one winner is applied.
 */
public final class AnimationIntentCoordinator {

    /**
     * A higher priority number wins in request, so SAFETY_STOP (100) overrides every other source.
     */
    public enum Source {
        EQUIP(20),
        MINING(60),
        ATTACK(70),
        SUSTAINED_USE(80),
        TWO_HANDED_USE(90),
        SAFETY_STOP(100);

        private final int priority;

        Source(int priority) {
            this.priority = priority;
        }
    }

    private static Source pendingSource;
    private static Runnable pendingOperation;

    private AnimationIntentCoordinator() {
    }

    public static void beginTick() {
        pendingSource = null;
        pendingOperation = null;
    }

    public static void request(Source source, Runnable operation) {
        if (source == null || operation == null) {
            return;
        }
        // Ties use >=, so among equal priorities the latest request wins; for example, of two
        // ATTACK (70) requests the second is kept.
        if (pendingSource == null || source.priority >= pendingSource.priority) {
            pendingSource = source;
            pendingOperation = operation;
        }
    }

    public static void discardPendingForEquipTransition() {
        pendingSource = null;
        pendingOperation = null;
    }

    /**
     * The slot is cleared before the operation runs, so a request made from inside the operation
     * lands in a fresh slot and survives this flush.
     */
    public static void flush() {
        Runnable operation = pendingOperation;
        pendingSource = null;
        pendingOperation = null;
        if (operation != null) {
            operation.run();
        }
    }
}
