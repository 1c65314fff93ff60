// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus: listener registration and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    /** Delivers the event to its listeners; returns whether it ended up cancelled. */
    boolean post(Event event);
}
