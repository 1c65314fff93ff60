// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: only whether the dimension has sky light.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_) {
}
