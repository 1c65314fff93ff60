/*
 * Forge implementation of the client platform hooks. Callers add key mappings, end-of-tick
 * handlers and reload handlers to static lists, and the listeners wired by init() replay those
 * lists when Forge fires the matching events. Key mappings and reload handlers are read only
 * during their one-time registration events, so they must be added before those events fire; tick
 * handlers are read on every tick. The class also adds a built-in client resource pack wrapped in
 * RemoteOverlayPack, cancels vanilla hand rendering when PunchyArmRenderer takes over, and
 * registers the debug client commands.
 */
package punchy.platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.resource.PathPackResources;

import punchy.client.RemoteOverlayPack;
import punchy.client.command.PunchyDebugCommands;
import punchy.client.render.PunchyArmRenderer;
import punchy.platform.services.IClientPlatform;

public class ForgeClientPlatform implements IClientPlatform {

    private static final String BUILTIN_PACK_PATH = "resourcepacks/punchy";
    private static final Component BUILTIN_PACK_TITLE = Component.m_237113_("Punchy!");

    /**
     * The lists are static because the event listeners are static and must see registrations made
     * through any instance.
     */
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final List<Consumer<Minecraft>> TICK_HANDLERS = new ArrayList<>();
    private static final List<Consumer<ResourceManager>> RELOAD_HANDLERS = new ArrayList<>();

    /**
     * Expects the mod event bus: the first three listeners handle mod-bus registration events, and
     * the rest go on the game event bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(ForgeClientPlatform::onRegisterKeyMappings);
        modBus.addListener(ForgeClientPlatform::onRegisterReloadListeners);
        modBus.addListener(ForgeClientPlatform::onAddPackFinders);
        MinecraftForge.EVENT_BUS.addListener(ForgeClientPlatform::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(ForgeClientPlatform::onRegisterClientCommands);
        // HIGHEST priority lets the cancellation be in place before other listeners receive the
        // event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ForgeClientPlatform::onRenderHand);
    }

    private static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // When the player read here is null, the event is left untouched.
        if (player != null && PunchyArmRenderer.replacesVanillaHand(player, event.getHand())) {
            event.setCanceled(true);
        }
    }

    @Override
    public void registerKeyMapping(KeyMapping mapping) {
        KEY_MAPPINGS.add(mapping);
    }

    @Override
    public void registerClientTickEnd(Consumer<Minecraft> handler) {
        TICK_HANDLERS.add(handler);
    }

    @Override
    public void registerReloadListener(ResourceLocation id, Consumer<ResourceManager> handler) {
        // The id is ignored; handlers are kept only in insertion order, so registering twice
        // yields two listeners.
        RELOAD_HANDLERS.add(handler);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping mapping : KEY_MAPPINGS) {
            event.register(mapping);
        }
    }

    private static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        for (Consumer<ResourceManager> handler : RELOAD_HANDLERS) {
            // The cast turns each Consumer into a ResourceManagerReloadListener whose single
            // reload method forwards the resource manager to it.
            event.registerReloadListener((ResourceManagerReloadListener) handler::accept);
        }
    }

    private static void onAddPackFinders(AddPackFindersEvent event) {
        // This event fires for both pack types; only client resources get the built-in pack.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        IModFileInfo modFileInfo = ModList.get().getModFileById("punchy");
        if (modFileInfo == null) {
            return;
        }
        Path packRoot = modFileInfo.getFile().findResource(BUILTIN_PACK_PATH);
        // Builds the pack under the id "mod/punchy:punchy" at the bottom of the pack list, and its
        // resources are the mod-file folder wrapped in RemoteOverlayPack.
        Pack pack = Pack.m_245429_(
                "mod/punchy:punchy",
                BUILTIN_PACK_TITLE,
                true,
                name -> new RemoteOverlayPack(new PathPackResources(name, true, packRoot)),
                PackType.CLIENT_RESOURCES,
                Pack.Position.BOTTOM,
                PackSource.f_10528_);
        // Pack creation can yield null, and in that case no repository source is added.
        if (pack != null) {
            event.addRepositorySource(consumer -> consumer.accept(pack));
        }
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        PunchyDebugCommands.register(event.getDispatcher());
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both START and END phases; skipping START makes each handler run
        // once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        for (Consumer<Minecraft> handler : TICK_HANDLERS) {
            handler.accept(client);
        }
    }
}
