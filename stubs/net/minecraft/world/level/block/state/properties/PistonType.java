// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.PistonType: plain or sticky piston head.
package net.minecraft.world.level.block.state.properties;

public enum PistonType {
    DEFAULT,
    STICKY;

    @Override
    public String toString() {
        return this == DEFAULT ? "normal" : "sticky";
    }
}
