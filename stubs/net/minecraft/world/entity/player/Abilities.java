// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: only the flying flag Punchy reads.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35935_;
}
