// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: Punchy only handles biomes through holders (id and tags).
package net.minecraft.world.level.biome;

public class Biome {
}
