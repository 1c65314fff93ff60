/*
 * Keeps per-thread bob values with a nesting depth. begin raises the depth, and end lowers it
 * without going below zero and clears the sample to false and zeros once the depth is zero.
 * updateBobSample works with or without an open begin, so a sample stored outside any begin lasts
 * until the next end call.
 */
package punchy.client.render;

/**
 * Vanilla view-bob sample of the current frame: GameRendererMixin (bobView) stores it,
 * ItemInHandRendererMixin reads it while the hands are drawn and drops it afterwards.
 */
public final class HandRenderBobContext {

    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private HandRenderBobContext() {
    }

    public static void begin() {
        STATE.get().depth++;
    }

    public static void end() {
        State state = STATE.get();
        state.depth = Math.max(0, state.depth - 1);
        // Only the outermost end clears, so nested begin/end pairs keep the sample for the outer
        // scope.
        if (state.depth == 0) {
            state.hasSample = false;
            state.walkDist = 0.0f;
            state.bob = 0.0f;
        }
    }

    public static void updateBobSample(float walkDist, float bob) {
        State state = STATE.get();
        state.hasSample = true;
        state.walkDist = walkDist;
        state.bob = bob;
    }

    public static boolean hasBobSample() {
        return STATE.get().hasSample;
    }

    public static float getLastWalkDist() {
        return STATE.get().walkDist;
    }

    public static float getLastBob() {
        return STATE.get().bob;
    }

    private static final class State {
        int depth = 0;
        boolean hasSample = false;
        float walkDist = 0.0f;
        float bob = 0.0f;
    }
}
