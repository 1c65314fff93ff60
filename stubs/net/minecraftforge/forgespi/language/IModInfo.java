// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo: only the members Punchy calls.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getDisplayName();
}
