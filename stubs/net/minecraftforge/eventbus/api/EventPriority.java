// Stand-in for Forge's net.minecraftforge.eventbus.api.EventPriority: HIGHEST listeners run before NORMAL ones.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST,
    NORMAL
}
