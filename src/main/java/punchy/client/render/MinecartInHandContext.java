/*
 * Holds per-thread state for rendering a minecart held in hand: a nesting depth, a vertical
 * velocity, a TNT offset and a minecart type. push raises the depth and the setters store values.
 * pop lowers the depth and clears every value only when the depth reaches zero, so nested push/pop
 * pairs keep their values until the outermost pop.
 */
package punchy.client.render;

import net.minecraft.world.entity.vehicle.AbstractMinecart;

public final class MinecartInHandContext {

    /**
     * Each thread gets its own State, created on first access, so values set on one thread are
     * never seen on another.
     */
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private MinecartInHandContext() {
    }

    public static void push() {
        STATE.get().depth++;
    }

    public static void pop() {
        State state = STATE.get();
        // Clamped at zero, so a pop without a matching push cannot drive the depth negative.
        state.depth = Math.max(0, state.depth - 1);
        // Values survive inner pops and are reset only when the last open push is closed.
        if (state.depth == 0) {
            state.vy = 0.0;
            state.tntOffset = 0.0f;
            state.type = null;
        }
    }

    public static boolean isActive() {
        return STATE.get().depth > 0;
    }

    public static void setVy(double vy) {
        STATE.get().vy = vy;
    }

    public static double getVy() {
        return STATE.get().vy;
    }

    public static void setTntOffset(float offset) {
        STATE.get().tntOffset = offset;
    }

    public static float getTntOffset() {
        return STATE.get().tntOffset;
    }

    public static void setType(AbstractMinecart.Type type) {
        STATE.get().type = type;
    }

    public static AbstractMinecart.Type getType() {
        return STATE.get().type;
    }

    private static final class State {
        int depth = 0;
        double vy = 0.0;
        float tntOffset = 0.0f;
        AbstractMinecart.Type type = null;
    }
}
