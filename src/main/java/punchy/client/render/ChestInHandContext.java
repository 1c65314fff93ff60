/*
 * Tracks a per-thread nesting counter: push adds one and pop removes one, clamped at zero so an
 * unmatched pop leaves it at zero.
 */
package punchy.client.render;

public final class ChestInHandContext {

    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private ChestInHandContext() {
    }

    public static void push() {
        STATE.get().depth++;
    }

    public static void pop() {
        State state = STATE.get();
        state.depth = Math.max(0, state.depth - 1);
    }

    private static final class State {
        int depth = 0;
    }
}
