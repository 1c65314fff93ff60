// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientReloadListenersEvent: collects reload listeners.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /** Host side: the listeners registered so far, in order. */
    public List<ResourceManagerReloadListener> getReloadListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
