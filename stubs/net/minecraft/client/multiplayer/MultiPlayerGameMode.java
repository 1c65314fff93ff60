// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: Punchy only mixes into it and checks
// that the client has one; no server traffic.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
