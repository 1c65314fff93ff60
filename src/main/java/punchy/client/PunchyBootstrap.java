package punchy.client;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import punchy.client.config.PunchyConfigScreen;
import punchy.client.input.PunchyKeybinds;
import punchy.compat.AdorableHamsterPetsCompat;
import punchy.platform.ForgeClientPlatform;
import punchy.platform.Services;

/**
 * Client start of the mod, run by PunchyForge on the client only.
 */
public final class PunchyBootstrap
{
    private PunchyBootstrap()
    {
    }

    public static void init()
    {
        // Forge events: key mappings, reload listeners, built-in pack, client tick, commands, hand rendering
        ForgeClientPlatform.init(FMLJavaModLoadingContext.get().getModEventBus());

        // Server-sent files are dropped on logout
        RemoteAssets.init();

        // Keybinds, config, compat, reload listener and tick handler
        PunchyClient.init();

        // Debug-position tuning keys
        PunchyKeybinds.register();

        // Config button in the mods list
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new PunchyConfigScreen(parent)));

        Services.CLIENT.registerClientTickEnd(AdorableHamsterPetsCompat::tickClient);
    }
}
