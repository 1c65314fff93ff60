package punchy.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import punchy.platform.Services;

/**
 * Soft, reflection only integration with FishCraft. While FishCraft is drawing the first person hands, Punchy steps
 * back and lets it.
 *
 * <p>FishCraft is only ever resolved through {@link Class#forName}, so a client without it pays nothing, and a build
 * of it whose API has moved turns the integration off rather than crashing.</p>
 */
public final class FishCraftCompat {
    private static final String MOD_ID = "fishcraft";

    /** Plain white texture the appearance layer is rendered with. */
    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");

    private static boolean resolved;
    private static boolean available;
    private static Class<?> rodClass;
    private static Method firstPersonArms;
    private static Method appearanceOf;
    private static Method ownSkin;
    private static Method skinTexture;
    private static Method skinSlim;
    private static Method renderAppearance;
    private static Method parryRaised;

    private FishCraftCompat() {
    }

    /** {@code true} once FishCraft is installed and its API has resolved. */
    public static boolean isLoaded() {
        if (!resolved) {
            resolved = true;
            if (Services.PLATFORM != null && Services.PLATFORM.isModLoaded(MOD_ID)) {
                try {
                    ClassLoader loader = FishCraftCompat.class.getClassLoader();
                    rodClass = Class.forName("com.fishcraft.item.FishingRodItem", false, loader);
                    firstPersonArms = Class.forName("com.fishcraft.FishCraftConfig", false, loader)
                            .getMethod("firstPersonArms");
                    appearanceOf = Class.forName("com.fishcraft.client.ClientAppearances", false, loader)
                            .getMethod("get", UUID.class);
                    Class<?> appearance = Class.forName("com.fishcraft.cosmetic.Appearance", false, loader);
                    ownSkin = appearance.getMethod("ownSkin");
                    Class<?> skins = Class.forName("com.fishcraft.client.ClientSkins", false, loader);
                    skinTexture = skins.getMethod("texture", UUID.class);
                    skinSlim = skins.getMethod("slim", UUID.class);
                    renderAppearance = Class.forName("com.fishcraft.client.render.AppearanceLayer", false, loader)
                            .getMethod("renderAppearance", PoseStack.class, VertexConsumer.class, int.class, appearance,
                                    PlayerModel.class, boolean.class);
                    available = true;
                    try {
                        parryRaised = Class.forName("com.fishcraft.client.ClientParry", false, loader)
                                .getMethod("raised", Player.class);
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        parryRaised = null;
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    LogUtils.getLogger().warn("[Punchy] FishCraft is installed but its API did not match, first-person "
                            + "integration is off: {}", e.toString());
                }
            }
        }
        return available;
    }

    /**
     * {@code true} while FishCraft is drawing the first person hands, in which case its rendering must be left to stand.
     *
     * <p>That is the case while {@code ClientParry.raised(player)} holds, or while a FishCraft rod is in the main hand
     * and its first person arms are switched on.</p>
     */
    public static boolean rigOwnsHands(Player player) {
        if (player == null || !isLoaded()) {
            return false;
        }
        if (parryRaised != null && Boolean.TRUE.equals(call(parryRaised, null, player))) {
            return true;
        }
        if (!rodClass.isInstance(player.m_21205_().m_41720_())) {
            return false;
        }
        return Boolean.TRUE.equals(call(firstPersonArms, null));
    }

    /**
     * The skin texture of the player's FishCraft appearance, {@code null} when they wear their own skin or FishCraft
     * is absent.
     */
    public static ResourceLocation skinTexture(AbstractClientPlayer player) {
        if (paintedLook(player) == null) {
            return null;
        }
        Object texture = call(skinTexture, null, player.m_20148_());
        return texture instanceof ResourceLocation location ? location : null;
    }

    /** {@code true} when the worn skin is a slim model, {@code null} when the player keeps their own skin. */
    public static Boolean slimArms(AbstractClientPlayer player) {
        if (paintedLook(player) == null) {
            return null;
        }
        Object slim = call(skinSlim, null, player.m_20148_());
        return slim instanceof Boolean value ? value : null;
    }

    /**
     * Renders the player's FishCraft appearance on the model, with {@code otherArm} hidden for the duration so only
     * the drawn arm is covered.
     */
    public static void renderArmCosmetics(PoseStack poseStack, MultiBufferSource buffer, int light,
            AbstractClientPlayer player, PlayerModel<?> model, ModelPart otherArm, boolean slim) {
        Object look = paintedLook(player);
        if (look == null || model == null || otherArm == null) {
            return;
        }
        boolean otherVisible = otherArm.f_104207_;
        otherArm.f_104207_ = false;
        try {
            call(renderAppearance, null, poseStack, buffer.m_6299_(RenderType.m_110458_(WHITE)), light, look, model,
                    slim);
        } finally {
            otherArm.f_104207_ = otherVisible;
        }
    }

    /** The {@code Appearance} the player actually sees, {@code null} when that is their own skin. */
    private static Object paintedLook(AbstractClientPlayer player) {
        if (player == null || !isLoaded()) {
            return null;
        }
        Object look = call(appearanceOf, null, player.m_20148_());
        return look != null && !Boolean.TRUE.equals(call(ownSkin, look)) ? look : null;
    }

    /** Turns the integration off the first time a reflective call fails, rather than throwing from inside the
     *  renderer. */
    private static Object call(Method method, Object target, Object... args) {
        if (!available) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            available = false;
            LogUtils.getLogger().warn("[Punchy] FishCraft integration failed and was turned off: {}", e.toString());
            return null;
        }
    }
}
