package punchy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.resource.PathPackResources;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.model.SimpleBedrockGeoThirdPerson;
import punchy.client.render.HandRenderBobContext;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.state.AttackActionTracker;
import punchy.forge.PunchyForge;

/**
 * Plays the host's part for the tests and for a run from the command line (main): loads the mod as Forge would
 * (PunchyForge, then the mod-bus registration events), builds the resource packs it offers, runs its reload
 * listeners, and ticks. Started once per run; the game state lives in the Minecraft stand-in.
 */
public final class StandInGame {
    public static final List<KeyMapping> KEYS = new ArrayList<>();
    public static final List<ResourceManagerReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    public static final List<Component> CHAT = new ArrayList<>();
    public static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    public static final List<RepositorySource> PACK_SOURCES = new ArrayList<>();
    private static final Map<String, Path> USER_PACKS = new LinkedHashMap<>();
    private static boolean started;

    private StandInGame() {}

    /**
     * Runs the mod for one player with the game directory {@code args[0]}: each line of standard input is done as
     * the game would do it (tick N, hold ITEM [offhand], attack, frame, press KEY, click TEXT, type TEXT, /COMMAND),
     * then what the mod did is printed: the first-person clip, the open screen and any new chat lines.
     */
    public static void main(String[] args) throws Exception {
        Minecraft mc = start(Files.createDirectories(Path.of(args[0])));
        LocalPlayer player = joinWorld();
        int chatSeen = 0;
        int messagesSeen = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.strip().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                switch (words[0]) {
                    case "tick" -> tick(Integer.parseInt(rest));
                    case "hold" -> player.setItemInHand(rest.endsWith(" offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND,
                            new ItemStack(BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(rest.split(" ")[0])).orElseThrow()));
                    case "attack" -> {
                        // MinecraftMixin.startAttack: its HEAD hook, then its RETURN hook for an attack that went through at no block.
                        AttackActionTracker.recordCriticalCandidate(mc);
                        AttackActionTracker.recordAttack();
                    }
                    case "frame" -> frame(player);
                    case "press" -> {
                        KeyMapping.m_90835_(KEYS.stream().filter(k -> k.m_90860_().equals(rest)).findFirst().orElseThrow().getKey());
                        tick(1);
                    }
                    case "click" -> click(rest);
                    case "type" -> type(rest);
                    default -> {
                        if (!line.startsWith("/")) {
                            System.out.println("unknown line: " + line);
                            continue;
                        }
                        COMMANDS.execute(line.substring(1), commandSource());
                    }
                }
            } catch (Exception | AssertionError e) {
                System.out.println("failed: " + e);
            }
            PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
            System.out.println(pose.isPlaying() ? "  clip: " + pose.getCurrentClip().getName() + " at " + pose.getCurrentTime() + " s" : "  clip: none");
            if (mc.f_91080_ != null) {
                System.out.println("  screen: " + mc.f_91080_.getClass().getSimpleName() + " " + mc.f_91080_.m_6702_().stream()
                        .filter(c -> c instanceof AbstractWidget w && w.f_93624_).map(c -> ((AbstractWidget) c).m_6035_().getString()).toList());
            }
            for (; chatSeen < CHAT.size(); chatSeen++) {
                System.out.println("  chat: " + CHAT.get(chatSeen).getString());
            }
            for (; messagesSeen < player.clientMessages.size(); messagesSeen++) {
                System.out.println("  chat: " + player.clientMessages.get(messagesSeen).getString());
            }
        }
    }

    /** One first-person frame: Forge's RenderHandEvent for each hand, then ItemInHandRendererMixin's renderHandsWithItems hooks. */
    private static void frame(LocalPlayer player) {
        setUpHandRendering();
        for (InteractionHand hand : InteractionHand.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand));
        }
        MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
        HandRenderBobContext.begin();
        PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(), buffer, 0xF000F0);
        HandRenderBobContext.end();
        buffer.drawnVertices().forEach((type, vertices) -> System.out.println("  drawn: " + vertices + " vertices of " + type));
    }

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
            List<RepositorySource> sources = new ArrayList<>(PACK_SOURCES);
            sources.add(StandInGame::offerUserPacks);
            mc.resourcePackRepository = new PackRepository(sources.toArray(new RepositorySource[0]));
            mc.resourcePackRepository.m_10506_();
            mc.modelManager = new ModelManager(Map.of(TextureAtlas.f_118259_, new TextureAtlas(TextureAtlas.f_118259_, Map.of())));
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

    /**
     * What the Resource Packs screen does with a folder pack (it needs a pack.mcmeta): offers it under {@code id}
     * (e.g. "file/my_pack"), selects it on top and reloads; {@code folder == null} takes it out and reloads.
     */
    public static void setUserPack(String id, Path folder) {
        PackRepository repository = Minecraft.m_91087_().resourcePackRepository;
        List<String> selected = new ArrayList<>(repository.m_10523_());
        selected.remove(id);
        if (folder == null) {
            USER_PACKS.remove(id);
        } else {
            USER_PACKS.put(id, folder);
            selected.add(id);
        }
        repository.m_10506_();
        repository.m_10509_(selected);
        reloadResources();
    }

    private static void offerUserPacks(Consumer<Pack> out) {
        USER_PACKS.forEach((id, folder) -> out.accept(Pack.m_245429_(id, Component.m_237113_(id), false,
                name -> new PathPackResources(name, false, folder), PackType.CLIENT_RESOURCES, Pack.Position.TOP,
                PackSource.f_10528_)));
    }

    /** Puts a fresh local player into a fresh level. */
    public static LocalPlayer joinWorld() {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91073_ = new ClientLevel();
        mc.f_91074_ = new LocalPlayer(mc.f_91073_);
        mc.f_91072_ = new MultiPlayerGameMode();
        mc.level = mc.f_91073_;
        mc.player = mc.f_91074_;
        return mc.f_91074_;
    }

    /** One client tick (20 a second): the level's game time and the player's tick count move on, then Forge posts it. */
    public static void tick(int count) {
        Minecraft mc = Minecraft.m_91087_();
        for (int i = 0; i < count; i++) {
            if (mc.f_91073_ != null) {
                mc.f_91073_.setGameTime(mc.f_91073_.m_46467_() + 1);
            }
            if (mc.f_91074_ != null) {
                mc.f_91074_.f_19797_++;
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /**
     * What first-person hand rendering needs from the game: the first-person view, an item renderer and an entity
     * render dispatcher (if none is set yet), the player models (wide and slim) and, as ModelPartMixin makes every
     * ModelPart in the game, TransformableParts for them and for the loaded rigs (SimpleBedrockGeo, SimpleBedrockGeoThirdPerson:
     * call again after anything reloads resources, reloadResources or the mod's own settle pass a few ticks after
     * a reload, since both load the rigs anew).
     */
    public static void setUpHandRendering() {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.cameraType = CameraType.FIRST_PERSON;
        if (mc.itemRenderer == null) {
            mc.itemRenderer = new ItemRenderer(Map.of());
        }
        if (mc.entityRenderDispatcher == null) {
            // The player renderer and its armour layer, readable as the accessor mixins make them (the player mesh
            // stands for the armour models).
            HumanoidModel<AbstractClientPlayer> armour = new HumanoidModel<>(playerModelRoot(false));
            mc.entityRenderDispatcher = new EntityRenderDispatcher(mc.f_91066_, Map.of(AbstractClientPlayer.class,
                    new MixedInPlayerRenderer(new PlayerModel<>(playerModelRoot(false), false), List.of(new MixedInArmorLayer<>(
                            armour, armour, new TextureAtlas(new ResourceLocation("textures/atlas/armor_trims.png"), Map.of()))))));
            mc.entityRenderDispatcher.f_114358_ = mc.f_91063_.m_109153_();
        }
        mc.entityModels = new EntityModelSet(Map.of()) {
            @Override
            public ModelPart m_171103_(ModelLayerLocation layer) {
                return playerModelRoot(layer == ModelLayers.f_171166_);
            }
        };
        SimpleBedrockGeo.loadedParts.replaceAll(StandInGame::mixedIn);
        SimpleBedrockGeoThirdPerson.loadedParts.replaceAll(StandInGame::mixedIn);
    }

    private static ModelPart mixedIn(String name, ModelPart part) {
        return part instanceof MixedInModelPart ? part : new MixedInModelPart(List.of(), Map.of(), part.m_171308_());
    }

    /** One first-person clip, {@code {"animation_length": …, "bones": …}}, read by the mod's loader from a pack under {@code dir}. */
    public static AnimationClip clip(Path dir, String name, String clipJson) throws IOException {
        Path file = dir.resolve("assets/minecraft/punchy/animations/test.animation.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"animations\": {\"" + name + "\": " + clipJson + "}}");
        return PunchyAnimationLoader.load(new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new PathPackResources("test", false, dir))),
                new ResourceLocation("minecraft", "punchy/animations/test.animation.json"), name);
    }

    // The vanilla player mesh: part name, texture u v, box x y z w h d, pivot x y.
    private static ModelPart playerModelRoot(boolean slim) {
        int arm = slim ? 3 : 4;
        String[] parts = {"head 0 0 -4 -8 -4 8 8 8 0 0", "hat 32 0 -4 -8 -4 8 8 8 0 0", "body 16 16 -4 0 -2 8 12 4 0 0",
                "jacket 16 32 -4 0 -2 8 12 4 0 0", "right_arm 40 16 " + (1 - arm) + " -2 -2 " + arm + " 12 4 -5 2",
                "right_sleeve 40 32 " + (1 - arm) + " -2 -2 " + arm + " 12 4 -5 2", "left_arm 32 48 -1 -2 -2 " + arm + " 12 4 5 2",
                "left_sleeve 48 48 -1 -2 -2 " + arm + " 12 4 5 2", "right_leg 0 16 -2 0 -2 4 12 4 -1.9 12",
                "right_pants 0 32 -2 0 -2 4 12 4 -1.9 12", "left_leg 16 48 -2 0 -2 4 12 4 1.9 12",
                "left_pants 0 48 -2 0 -2 4 12 4 1.9 12"};
        Map<String, ModelPart> children = new HashMap<>();
        for (String part : parts) {
            String[] f = part.split(" ");
            float[] v = new float[10];
            for (int i = 0; i < 10; i++) {
                v[i] = Float.parseFloat(f[i + 1]);
            }
            ModelPart.Cube cube = new ModelPart.Cube((int) v[0], (int) v[1], v[2], v[3], v[4], v[5], v[6], v[7], 64, 64);
            children.put(f[0], new MixedInModelPart(List.of(cube), Map.of(), PartPose.m_171423_(v[8], v[9], 0, 0, 0, 0)));
        }
        return new MixedInModelPart(List.of(), children, PartPose.m_171423_(0, 0, 0, 0, 0, 0));
    }

    /** Clicks (press and release) the first visible, active widget of the shown screen whose text starts with label. */
    public static void click(String label) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        for (GuiEventListener child : List.copyOf(screen.m_6702_())) {
            if (child instanceof AbstractWidget w && w.f_93624_ && w.f_93623_ && w.m_6035_().getString().startsWith(label)) {
                double x = w.m_252754_() + w.m_5711_() / 2.0;
                double y = w.m_252907_() + w.m_93694_() / 2.0;
                screen.m_6375_(x, y, 0);
                screen.m_6348_(x, y, 0);
                return;
            }
        }
        throw new AssertionError("no widget '" + label + "' on " + screen);
    }

    /** Types text into the focused widget of the shown screen. */
    public static void type(String text) {
        for (char c : text.toCharArray()) {
            Minecraft.m_91087_().f_91080_.m_5534_(c, 0);
        }
    }

    public static CommandSourceStack commandSource() {
        return new CommandSourceStack(CHAT::add);
    }
}
