// Stand-in for Forge's net.minecraftforge.event.TickEvent: only the members Punchy uses.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/**
 * Lacks Forge's type and side fields; only phase is kept.
 */
public abstract class TickEvent extends Event {
    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START,
        END
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
