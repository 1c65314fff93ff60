package punchy;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import punchy.forge.PunchyForge;

/**
 * Plays the host's part for the tests: loads the mod as Forge would (PunchyForge, then the mod-bus
 * registration events), builds the resource packs it offers, runs its reload listeners, and ticks.
 * Started once per test run; the game state lives in the Minecraft stand-in.
 */
public final class StandInGame {
    public static final List<KeyMapping> KEYS = new ArrayList<>();
    public static final List<ResourceManagerReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    public static final List<Component> CHAT = new ArrayList<>();
    public static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    public static final List<RepositorySource> PACK_SOURCES = new ArrayList<>();
    private static boolean started;

    private StandInGame() {}

    /** Starts the mod (once) with the game directory under {@code gameDir}, then reloads resources. */
    public static Minecraft start(Path gameDir) throws URISyntaxException {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91069_ = gameDir.toFile();
        if (!started) {
            started = true;
            Path jarRoot = Path.of(StandInGame.class.getClassLoader().getResource("punchy.mixins.json").toURI()).getParent();
            ModList.get().addMod("punchy", "Punchy!", jarRoot);
            new PunchyForge();
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
            FMLJavaModLoadingContext.get().getModEventBus().post(keys);
            FMLJavaModLoadingContext.get().getModEventBus().post(reload);
            FMLJavaModLoadingContext.get().getModEventBus().post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, PACK_SOURCES::add));
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(COMMANDS));
            KEYS.addAll(keys.getKeyMappings());
            RELOAD_LISTENERS.addAll(reload.getReloadListeners());
            mc.resourcePackRepository = new PackRepository(PACK_SOURCES.toArray(new RepositorySource[0]));
            mc.resourcePackRepository.m_10506_();
        }
        reloadResources();
        return mc;
    }

    /** What F3+T does: opens the selected packs and runs every reload listener. */
    public static void reloadResources() {
        Minecraft mc = Minecraft.m_91087_();
        mc.resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, mc.resourcePackRepository.m_10525_());
        for (ResourceManagerReloadListener listener : RELOAD_LISTENERS) {
            listener.m_6213_(mc.resourceManager);
        }
    }

    /** Puts a fresh local player into a fresh level. */
    public static LocalPlayer joinWorld() {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91073_ = new ClientLevel();
        mc.f_91074_ = new LocalPlayer(mc.f_91073_);
        mc.level = mc.f_91073_;
        mc.player = mc.f_91074_;
        return mc.f_91074_;
    }

    /** One client tick (20 a second), as Forge posts it. */
    public static void tick(int count) {
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    public static CommandSourceStack commandSource() {
        return new CommandSourceStack(CHAT::add);
    }
}
