/*
 * Mod entry point for "punchy": it registers networking, initialises AssetShipper, then runs
 * PunchyBootstrap.init only on the client distribution.
 */
package punchy.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import punchy.client.PunchyBootstrap;
import punchy.net.PunchyNet;
import punchy.server.AssetShipper;

@Mod("punchy")
public class PunchyForge {

    public PunchyForge() {
        // Network
        PunchyNet.register();

        AssetShipper.init();

        // Client bootstrap, only on the client
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> PunchyBootstrap::init);
    }
}
