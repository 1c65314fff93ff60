package punchy.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;

import org.joml.Matrix4f;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.HumanoidArmorLayerAccessor;
import punchy.mixin.client.accessor.LivingEntityRendererAccessor;

public class PunchyArmRenderer {

    private static EntityRenderer<? super AbstractClientPlayer> armorLayerRenderer;
    private static HumanoidArmorLayer<?, ?, ?> armorLayer;
    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();
    private static final EnumMap<HumanoidArm, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(HumanoidArm.class);
    private static final float BURN_FADE_IN_TICKS = 30.0f;
    private static final float BURN_FADE_OUT_TICKS = 60.0f;

    private static void renderVoxel(PoseStack.Pose pose, VertexConsumer consumer,
            float x0, float x1, float y0, float y1, float z0, float z1,
            float u0, float v0, float u1, float v1, int packedLight) {
        addVertex(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0.0f, 1.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0.0f, 1.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 1.0f, 0.0f);
        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 1.0f, 0.0f);

        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0.0f, -1.0f, 0.0f);
        addVertex(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0.0f, -1.0f, 0.0f);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, -1.0f, 0.0f);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, -1.0f, 0.0f);

        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, 0.0f, -1.0f);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, 0.0f, -1.0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0.0f, 0.0f, -1.0f);
        addVertex(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0.0f, 0.0f, -1.0f);

        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0.0f, 0.0f, 1.0f);
        addVertex(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0.0f, 0.0f, 1.0f);

        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1.0f, 0.0f, 0.0f);

        addVertex(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1.0f, 0.0f, 0.0f);
        addVertex(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1.0f, 0.0f, 0.0f);
    }

    private static void renderVoxel(PoseStack.Pose pose, VertexConsumer consumer,
            float x0, float x1, float y0, float y1, float z0, float z1,
            float u0, float v0, float u1, float v1, int packedLight, float alpha) {
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0.0f, 1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0.0f, 1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 1.0f, 0.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0.0f, -1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0.0f, -1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, -1.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, -1.0f, 0.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0.0f, 0.0f, -1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0.0f, 0.0f, -1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0.0f, 0.0f, -1.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0.0f, 0.0f, -1.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0.0f, 0.0f, 1.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0.0f, 0.0f, 1.0f, alpha);

        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1.0f, 0.0f, 0.0f, alpha);

        addVertexAlpha(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1.0f, 0.0f, 0.0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1.0f, 0.0f, 0.0f, alpha);
    }

    private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer,
            float x, float y, float z, float u, float v, int packedLight,
            float nx, float ny, float nz) {
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    private static void addVertexAlpha(PoseStack.Pose pose, VertexConsumer consumer,
            float x, float y, float z, float u, float v, int packedLight,
            float nx, float ny, float nz, float alpha) {
        int alphaByte = Mth.m_14045_((int) (alpha * 255.0f), 0, 255);
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, alphaByte)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), nx, ny, nz)
                .m_5752_();
    }

    private record FreezeVoxelMask(java.util.List<Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {
        }
    }

    // Per-arm fade level; a negative lastTime marks a state that has not been sampled yet.
    private static final class BurnFadeState {
        private float value = 0.0f;
        private float lastTime = -1.0f;
    }

    private static FreezeVoxelMask getFreezeMask(ResourceLocation texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "freeze", 40, 28, 32, 60, 16, 4);
    }

    private static FreezeVoxelMask getSweatMask(ResourceLocation texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "sweat", 40, 28, 40, 28, 16, 16);
    }

    private static FreezeVoxelMask getOverlayMask(ResourceLocation texture, boolean isLeft,
                                                 String prefix, int rightU0, int rightV0, int leftU0, int leftV0,
                                                 int width, int height) {
        String key = prefix + ":" + texture + ":" + (isLeft ? "L" : "R");
        FreezeVoxelMask cached = FREEZE_MASK_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        ResourceManager manager = minecraft.m_91098_();
        java.util.Optional<Resource> res = manager.m_213713_(texture);
        if (res.isEmpty()) {
            return null;
        }

        try (InputStream stream = res.get().m_215507_();
             NativeImage image = NativeImage.m_85058_(stream)) {
            int w = image.m_84982_();
            int h = image.m_85084_();
            java.util.ArrayList<FreezeVoxelMask.Pixel> pixels = new java.util.ArrayList<>();
            int u0 = isLeft ? leftU0 : rightU0;
            int v0 = isLeft ? leftV0 : rightV0;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.m_84985_(u0 + x, v0 + y);
                    int alpha = (argb >> 24) & 0xFF;
                    if (alpha <= 0) {
                        continue;
                    }

                    float uA = (float) (u0 + x) / w;
                    float vA = (float) (v0 + y) / h;
                    float uB = (float) (u0 + x + 1) / w;
                    float vB = (float) (v0 + y + 1) / h;
                    pixels.add(new FreezeVoxelMask.Pixel(x, y, uA, vA, uB, vB));
                }
            }

            FreezeVoxelMask mask = new FreezeVoxelMask(pixels);
            FREEZE_MASK_CACHE.put(key, mask);
            return mask;
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean isHotItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        if (stack.m_150930_(Items.f_42448_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42258_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42542_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42585_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42593_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42613_)) {
            return true;
        }
        if (stack.m_150930_(Items.f_42781_)) {
            return true;
        }
        return stack.m_150930_(Items.f_42782_);
    }

    private static float updateBurnFade(AbstractClientPlayer player, HumanoidArm arm, ItemStack stack, float partialTicks) {
        if (player == null || arm == null || player.m_9236_() == null) {
            return 0.0f;
        }

        boolean target = isHotItem(stack);
        String equipType = HandEquipStateMachine.getActiveType();
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        boolean equipMatchesArm = equipArm != null && equipArm == arm;
        BurnFadeState state = BURN_FADE_STATE.computeIfAbsent(arm, key -> new BurnFadeState());

        float time = player.m_9236_().m_46467_() + partialTicks;
        if (state.lastTime < 0.0f) {
            state.lastTime = time;
            state.value = 0.0f;
            return 0.0f;
        }

        if (equipMatchesArm && target && "hand_in".equals(equipType)) {
            state.value = 0.0f;
            state.lastTime = time;
            return 0.0f;
        }

        if (equipMatchesArm && !target && "hand_out".equals(equipType)) {
            state.lastTime = time;
            return state.value;
        }

        float dt = time - state.lastTime;
        state.lastTime = time;

        float desired = target ? 1.0f : 0.0f;
        float fadeTicks = target ? BURN_FADE_IN_TICKS : BURN_FADE_OUT_TICKS;
        float step = fadeTicks <= 0.0f ? 1.0f : Mth.m_14036_(dt / fadeTicks, 0.0f, 1.0f);
        state.value = Mth.m_14036_(state.value + (desired - state.value) * step, 0.0f, 1.0f);
        return state.value;
    }

    private static void applyFreezeShake(PoseStack poseStack, AbstractClientPlayer player, float partialTicks) {
        if (!PunchyConfig.enableFreezeShake()) {
            return;
        }
        float progress = getFreezeProgress(player, partialTicks);
        if (progress <= 0.0f) {
            return;
        }

        float time = player.f_19797_ + partialTicks;
        float translateAmp = 0.000765f * progress;
        float rotAmp = 0.1275f * progress;

        float offsetX = Mth.m_14031_(time * 3.2f) * translateAmp;
        float offsetY = Mth.m_14031_(time * 4.6f + 1.7f) * translateAmp * 0.6f;
        float offsetZ = Mth.m_14031_(time * 2.4f + 2.1f) * translateAmp;
        poseStack.m_252880_(offsetX, offsetY, offsetZ);

        poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14031_(time * 5.1f) * rotAmp));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(time * 4.3f + 0.5f) * rotAmp));
    }

    private static void renderArmArmor(PlayerModel playerModel,
                                       AbstractClientPlayer player,
                                       HumanoidArm arm,
                                       PoseStack poseStack,
                                       MultiBufferSource buffer,
                                       int combinedLight,
                                       boolean slim,
                                       float partialTicks) {
        if (!PunchyConfig.renderArmorArmsFP() ||
                playerModel == null || player == null || arm == null ||
                !ensureArmorLayer(player)) {
            return;
        }

        ItemStack chestStack = player.m_6844_(EquipmentSlot.CHEST);
        if (!(chestStack.m_41720_() instanceof ArmorItem armorItem) ||
                armorItem.m_40402_() != EquipmentSlot.CHEST) {
            return;
        }

        HumanoidModel<?> armorModel = ((HumanoidArmorLayerAccessor) armorLayer).punchy$getOuterModel();
        if (armorModel == null) {
            return;
        }

        ModelPart playerArm = arm == HumanoidArm.LEFT ? playerModel.f_102812_ : playerModel.f_102811_;
        ModelPart armorArm = arm == HumanoidArm.LEFT ? armorModel.f_102812_ : armorModel.f_102811_;
        if (playerArm == null || armorArm == null) {
            return;
        }

        boolean[] visibility = partVisibility(armorModel);
        PartPose savedPose = armorArm.m_171308_();
        Matrix4f savedExplicit = armorArm instanceof TransformablePart transformable
                ? transformable.punchy$getExplicitTransform()
                : null;

        armorModel.m_8009_(false);
        try {
            copyMatrixToSleeve(playerArm, armorArm);
            armorArm.f_104207_ = true;
            boolean leftArm = arm == HumanoidArm.LEFT;
            poseStack.m_85836_();
            if (slim) {
                poseStack.m_252880_((leftArm ? 1.0f : -1.0f) * 0.5f / 16.0f, 0.0f, 0.0f);
            }
            applyArmMeshOffsets(poseStack, leftArm);
            applyFreezeShake(poseStack, player, partialTicks);

            ResourceLocation baseTexture = armorTexture(armorItem, null);
            if (armorItem instanceof DyeableLeatherItem dyeable) {
                int color = dyeable.m_41121_(chestStack);
                renderArmorPart(
                        armorArm,
                        poseStack,
                        buffer,
                        combinedLight,
                        baseTexture,
                        (float) ((color >> 16) & 255) / 255.0f,
                        (float) ((color >> 8) & 255) / 255.0f,
                        (float) (color & 255) / 255.0f
                );
                renderArmorPart(
                        armorArm,
                        poseStack,
                        buffer,
                        combinedLight,
                        armorTexture(armorItem, "overlay"),
                        1.0f,
                        1.0f,
                        1.0f
                );
            } else {
                renderArmorPart(armorArm, poseStack, buffer, combinedLight, baseTexture, 1.0f, 1.0f, 1.0f);
            }

            ArmorTrim.m_266285_(player.m_9236_().m_9598_(), chestStack)
                    .ifPresent(trim -> {
                        TextureAtlasSprite sprite = ((HumanoidArmorLayerAccessor) armorLayer)
                                .punchy$getArmorTrimAtlas()
                                .m_118316_(trim.m_267606_(armorItem.m_40401_()));
                        armorArm.m_104301_(poseStack, sprite.m_118381_(buffer.m_6299_(Sheets.m_266442_())), combinedLight, OverlayTexture.f_118083_);
                    });

            if (chestStack.m_41790_()) {
                armorArm.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110484_()), combinedLight, OverlayTexture.f_118083_);
            }
            poseStack.m_85849_();
        } finally {
            armorArm.m_171322_(savedPose);
            if (armorArm instanceof TransformablePart transformable) {
                transformable.punchy$setExplicitTransform(savedExplicit);
            }
            restorePartVisibility(armorModel, visibility);
        }
    }

    private static boolean[] partVisibility(HumanoidModel<?> model) {
        return new boolean[]{
                model.f_102808_.f_104207_,
                model.f_102809_.f_104207_,
                model.f_102810_.f_104207_,
                model.f_102811_.f_104207_,
                model.f_102812_.f_104207_,
                model.f_102813_.f_104207_,
                model.f_102814_.f_104207_
        };
    }

    private static void restorePartVisibility(HumanoidModel<?> model, boolean[] visibility) {
        model.f_102808_.f_104207_ = visibility[0];
        model.f_102809_.f_104207_ = visibility[1];
        model.f_102810_.f_104207_ = visibility[2];
        model.f_102811_.f_104207_ = visibility[3];
        model.f_102812_.f_104207_ = visibility[4];
        model.f_102813_.f_104207_ = visibility[5];
        model.f_102814_.f_104207_ = visibility[6];
    }

    private static void renderArmorPart(ModelPart part,
                                        PoseStack poseStack,
                                        MultiBufferSource buffer,
                                        int combinedLight,
                                        ResourceLocation texture,
                                        float red,
                                        float green,
                                        float blue) {
        part.m_104306_(
                poseStack,
                buffer.m_6299_(RenderType.m_110431_(texture)),
                combinedLight,
                OverlayTexture.f_118083_,
                red,
                green,
                blue,
                1.0f
        );
    }

    private static ResourceLocation armorTexture(ArmorItem armorItem, String suffix) {
        String name = armorItem.m_40401_().m_6082_();
        String namespace = "minecraft";
        int separator = name.indexOf(':');
        if (separator >= 0) {
            namespace = name.substring(0, separator);
            name = name.substring(separator + 1);
        }
        return new ResourceLocation(namespace, "textures/models/armor/" + name + "_layer_1" + (suffix == null ? "" : "_" + suffix) + ".png");
    }

    private static boolean ensureArmorLayer(AbstractClientPlayer player) {
        EntityRenderer<? super AbstractClientPlayer> renderer =
                net.minecraft.client.Minecraft.m_91087_()
                        .m_91290_()
                        .m_114382_(player);
        if (renderer == armorLayerRenderer && armorLayer != null) {
            return true;
        }

        armorLayerRenderer = renderer;
        armorLayer = null;
        if (!(renderer instanceof LivingEntityRendererAccessor accessor)) {
            return false;
        }

        for (Object layer : accessor.punchy$getLayers()) {
            if (layer instanceof HumanoidArmorLayer<?, ?, ?>) {
                armorLayer = (HumanoidArmorLayer<?, ?, ?>) layer;
                return true;
            }
        }
        return false;
    }
}
