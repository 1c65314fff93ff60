// Stand-in for Minecraft's net.minecraft.network.Connection: the link to the far side, reduced to which
// custom channels the far side has. The default far side is this same process (it has every channel).
package net.minecraft.network;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Connection {
    private final Set<ResourceLocation> remoteChannels;

    /** A connection whose far side is this same process. */
    public Connection() {
        this.remoteChannels = null;
    }

    /** A connection whose far side announced exactly these channels. */
    public Connection(Set<ResourceLocation> remoteChannels) {
        this.remoteChannels = Set.copyOf(remoteChannels);
    }

    public boolean hasRemoteChannel(ResourceLocation channel) {
        return remoteChannels == null || remoteChannels.contains(channel);
    }
}
