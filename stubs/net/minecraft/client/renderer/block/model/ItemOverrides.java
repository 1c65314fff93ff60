// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemOverrides: Punchy only passes it along.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
}
