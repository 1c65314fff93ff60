// Stand-in for Minecraft's net.minecraft.client.Minecraft: only the members Punchy calls; no game loop.
// Everything is a plain public field a host or test sets; the getters return those fields. Constructing one makes it
// the instance (as Minecraft's constructor does); m_91087_() creates one on first use.
// MinecartInHandRenderer uses the Mojang names getInstance/player/level/getFrameTime/get*RenderDispatcher: the methods
// share state with their SRG twins, but the fields player/level are separate from f_91074_/f_91073_.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public LocalPlayer player;
    public ClientLevel level;
    public Options f_91066_ = new Options();
    public Screen f_91080_;
    public File f_91069_ = new File(".");
    public GameRenderer f_91063_ = new GameRenderer(new Camera());
    public Font f_91062_ = new Font();
    public ParticleEngine f_91061_;
    public Gui f_91065_ = new Gui();
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;

    public Window window = new Window(0L, 854, 480);
    public ResourceManager resourceManager;
    public PackRepository resourcePackRepository;
    public TextureManager textureManager;
    public SoundManager soundManager = new SoundManager();
    public ModelManager modelManager;
    public EntityModelSet entityModels;
    public ItemRenderer itemRenderer;
    public EntityRenderDispatcher entityRenderDispatcher;
    public BlockRenderDispatcher blockRenderer;
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    public Entity cameraEntity;
    public float frameTime;
    public boolean paused;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    // Fabulous graphics (shader transparency) needs a renderer; the stand-in has none.
    public static boolean m_91085_() {
        return false;
    }

    // No game loop to queue on: the task runs at once, as on the client thread.
    public void execute(Runnable task) {
        task.run();
    }

    public void m_91152_(Screen screen) {
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    public Window m_91268_() {
        return window;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public PackRepository m_91099_() {
        return resourcePackRepository;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return m_91290_();
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return m_167982_();
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public float m_91296_() {
        return frameTime;
    }

    public float getFrameTime() {
        return m_91296_();
    }

    public boolean m_91104_() {
        return paused;
    }
}
