// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: a filled map's data (only its existence matters to Punchy).
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
