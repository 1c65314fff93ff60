// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: only the events Punchy listens to.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
