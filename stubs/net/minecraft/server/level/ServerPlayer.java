// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members Punchy uses.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(Level level) {
        super(level);
    }
}
