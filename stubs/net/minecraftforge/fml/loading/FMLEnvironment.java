// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: the side this process runs as
// (client unless a host sets it before the mod starts).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static volatile Dist dist = Dist.CLIENT;
}
