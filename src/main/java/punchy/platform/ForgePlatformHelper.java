/*
 * Answers the shared platform queries on Forge by returning the platform's name and asking Forge's
 * ModList whether a mod is loaded and what its display name is.
 */
package punchy.platform;

import net.minecraftforge.fml.ModList;

import punchy.platform.services.IPlatformHelper;

public class ForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "forge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public String getModDisplayName(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(null);
    }
}
