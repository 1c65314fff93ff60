// Stand-in for Forge's net.minecraftforge.forgespi.locating.IModFile: only the members Punchy calls.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a file inside the mod file (it need not exist). */
    Path findResource(String... pathName);
}
