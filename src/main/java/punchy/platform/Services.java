package punchy.platform;

import punchy.platform.services.IClientPlatform;
import punchy.platform.services.IPlatformHelper;

/**
 * Platform services for the shared code: the Forge client hooks and the mod-list queries.
 */
public final class Services {

    public static final IClientPlatform CLIENT = new ForgeClientPlatform();
    public static final IPlatformHelper PLATFORM = new ForgePlatformHelper();

    private Services() {
    }
}
