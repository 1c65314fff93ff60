// Stand-in for Forge's net.minecraftforge.forgespi.language.IModFileInfo: only the members Punchy calls.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
