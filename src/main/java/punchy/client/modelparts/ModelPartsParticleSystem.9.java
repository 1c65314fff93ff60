package punchy.client.modelparts;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import punchy.client.state.MiningActionTracker;
import punchy.util.ResourceLocationCompat;

public final class ModelPartsParticleSystem {

    private static final Map<ResourceLocation, Integer> PARTICLE_ANIM_FRAME_COUNT_CACHE = new HashMap<>();
    private static final ResourceLocation DEFAULT_PARTICLE_TEXTURE = ResourceLocationCompat.fromNamespaceAndPath("minecraft",
            "textures/particle/flame.png");

    private static boolean isFullDayLightActive(Minecraft client, RenderParticle particle) {
        if (particle == null || !particle.fullDayLight || client == null || client.f_91073_ == null) {
            return false;
        }
        if (!client.f_91073_.m_6042_().f_223549_()) {
            return false;
        }
        long dayTime = client.f_91073_.m_46468_() % 24000L;
        return dayTime >= 0L && dayTime < 12000L;
    }

    private static float resolvePackedLightBrightness(Minecraft client, int packedLight) {
        // Packed light: block light in bits 4+, sky light in bits 20+.
        int block = Mth.m_14045_((packedLight >> 4) & 0xFFFF, 0, 15);
        int sky = Mth.m_14045_((packedLight >> 20) & 0xFFFF, 0, 15);
        float blockBrightness = block / 15.0F;
        float skyBrightness = sky / 15.0F;

        if (client != null && client.f_91073_ != null && client.f_91073_.m_6042_().f_223549_()) {
            float skyDarken = Mth.m_14036_(client.f_91073_.m_7445_() / 15.0F, 0.0F, 1.0F);
            skyBrightness *= (1.0F - skyDarken);
            skyBrightness *= resolveSkyDaylightFactor(client);
        }

        return Mth.m_14036_(Math.max(blockBrightness, skyBrightness), 0.0F, 1.0F);
    }

    private static float resolveSkyDaylightFactor(Minecraft client) {
        if (client == null || client.f_91073_ == null || !client.f_91073_.m_6042_().f_223549_()) {
            return 0.0F;
        }
        long dayTime = Math.floorMod(client.f_91073_.m_46468_(), 24000L);
        if (dayTime < 12000L) {
            return 1.0F;
        }
        if (dayTime < 13000L) {
            return Mth.m_14179_((dayTime - 12000L) / 1000.0F, 1.0F, 0.35F);
        }
        if (dayTime < 23000L) {
            return 0.35F;
        }
        return Mth.m_14179_((dayTime - 23000L) / 1000.0F, 0.35F, 1.0F);
    }

    private static float smoothBrightAtDark(float current, float target) {
        if (!Float.isFinite(current)) {
            return target;
        }
        float rate = target > current ? 0.18F : 0.05F;
        return Mth.m_14179_(rate, current, target);
    }

    private static float resolveParticleRenderAlpha(Minecraft client, RenderParticle particle, int sampledLight, float alpha) {
        if (particle == null || !particle.brightAtDark) {
            return alpha;
        }
        return resolveBrightAtDarkVisibilityAlpha(client, particle, sampledLight, alpha);
    }

    private static float resolveBrightAtDarkVisibilityAlpha(
            Minecraft client,
            RenderParticle particle,
            int packedLight,
            float maxAlpha
    ) {
        if (particle == null || !particle.brightAtDark) {
            return maxAlpha;
        }
        float brightness = resolvePackedLightBrightness(client, packedLight);
        float darkness = 1.0F - brightness;
        float clampedMaxAlpha = Mth.m_14036_(maxAlpha, 0.10F, 1.0F);
        float target = Mth.m_14179_(darkness, 0.10F, clampedMaxAlpha);
        particle.brightAtDarkVisibilityFactor = smoothBrightAtDark(particle.brightAtDarkVisibilityFactor, target);
        return particle.brightAtDarkVisibilityFactor;
    }

    private static float resolveBrightAtDarkGlowFactor(
            Minecraft client,
            RenderParticle particle,
            int packedLight
    ) {
        if (particle == null || !particle.brightAtDark) {
            return 0.0F;
        }
        float brightness = resolvePackedLightBrightness(client, packedLight);
        float darkness = 1.0F - brightness;
        float target = Mth.m_14179_(darkness, 0.20F, 1.0F);
        particle.brightAtDarkGlowFactor = smoothBrightAtDark(particle.brightAtDarkGlowFactor, target);
        return particle.brightAtDarkGlowFactor;
    }

    private static int lerpPackedLight(int from, int to, float mix) {
        float t = Mth.m_14036_(mix, 0.0F, 1.0F);
        int fromBlock = (from >> 4) & 0xFFFF;
        int fromSky = (from >> 20) & 0xFFFF;
        int toBlock = (to >> 4) & 0xFFFF;
        int toSky = (to >> 20) & 0xFFFF;

        int outBlock = Mth.m_14045_(Math.round(Mth.m_14179_(t, fromBlock, toBlock)), 0, 0xFFFF);
        int outSky = Mth.m_14045_(Math.round(Mth.m_14179_(t, fromSky, toSky)), 0, 0xFFFF);
        return (outBlock << 4) | (outSky << 20);
    }

    private static ResourceLocation resolveAnimatedParticleTexture(
            Minecraft client,
            RenderParticle particle,
            ResourceLocation baseTexture
    ) {
        if (client == null || particle == null || baseTexture == null) {
            return baseTexture;
        }
        if (particle.lockInModel) {
            return baseTexture;
        }
        String path = baseTexture.m_135815_();
        if (path == null || !path.endsWith(".png")) {
            return baseTexture;
        }

        int dot = path.length() - 4; // before ".png"
        int underscore = path.lastIndexOf('_', dot - 1);
        if (underscore < 0 || underscore >= dot - 1) {
            return baseTexture;
        }
        // Only textures named "..._0.png" start an animated frame sequence.
        String suffix = path.substring(underscore + 1, dot);
        if (!"0".equals(suffix)) {
            return baseTexture;
        }

        int frameCount = getParticleAnimationFrameCount(client, baseTexture);
        if (frameCount <= 1) {
            return baseTexture;
        }

        float animFps = Math.max(1.0F, 12.0F);
        float ageSeconds = Math.max(0.0F, particle.ageTicks) * (animFps / 20.0F);
        int frame = (int) Math.floor(ageSeconds) % frameCount;
        if (frame <= 0) {
            return baseTexture;
        }

        String animatedPath = path.substring(0, underscore + 1) + frame + ".png";
        return ResourceLocationCompat.fromNamespaceAndPath(baseTexture.m_135827_(), animatedPath);
    }

    private static int getParticleAnimationFrameCount(Minecraft client, ResourceLocation baseTexture) {
        Integer cached = PARTICLE_ANIM_FRAME_COUNT_CACHE.get(baseTexture);
        if (cached != null) {
            return cached;
        }
        int detected = detectParticleAnimationFrameCount(client, baseTexture);
        PARTICLE_ANIM_FRAME_COUNT_CACHE.put(baseTexture, detected);
        return detected;
    }

    private static int detectParticleAnimationFrameCount(Minecraft client, ResourceLocation baseTexture) {
        try {
            if (client == null || client.m_91098_() == null || baseTexture == null) {
                return 1;
            }
            String path = baseTexture.m_135815_();
            if (path == null || !path.endsWith(".png")) {
                return 1;
            }

            int dot = path.length() - 4; // before ".png"
            int underscore = path.lastIndexOf('_', dot - 1);
            if (underscore < 0 || underscore >= dot - 1) {
                return 1;
            }
            String suffix = path.substring(underscore + 1, dot);
            if (!"0".equals(suffix)) {
                return 1;
            }

            // Count consecutive frame textures "_1.png", "_2.png", ... that exist.
            int count = 1;
            int maxFrames = 64;
            for (int frame = 1; frame < maxFrames; frame++) {
                ResourceLocation candidate = ResourceLocationCompat.fromNamespaceAndPath(
                        baseTexture.m_135827_(),
                        path.substring(0, underscore + 1) + frame + ".png"
                );
                Optional resource = client.m_91098_().m_213713_(candidate);
                if (resource.isPresent()) {
                    count++;
                } else {
                    break;
                }
            }
            return count;
        } catch (Exception ignored) {
            return 1;
        }
    }

    private static int resolveParticleWorldLight(
            Minecraft client,
            RenderParticle particle,
            HumanoidArm arm,
            Vec3 cameraPos,
            Vector3f renderPos,
            int fallbackPackedLight
    ) {
        if (client == null || client.f_91073_ == null || particle == null) {
            return fallbackPackedLight;
        }
        try {
            Vec3 worldPos;
            if (particle.localSpace) {
                if (client.f_91074_ == null) {
                    return fallbackPackedLight;
                }
                worldPos = resolveParticleLightSampleWorld(client, client.f_91074_, arm, null, true);
                if (worldPos == null && cameraPos != null) {
                    worldPos = cameraPos;
                }
            } else {
                worldPos = particle.position;
            }
            if (worldPos == null || !isFinite(worldPos)) {
                return fallbackPackedLight;
            }
            BlockPos pos = BlockPos.m_274561_(worldPos.f_82479_, worldPos.f_82480_, worldPos.f_82481_);
            return LevelRenderer.m_109541_(client.f_91073_, pos);
        } catch (Throwable ignored) {
            return fallbackPackedLight;
        }
    }

    private static Vec3 resolveParticleLightSampleWorld(
            Minecraft client,
            LocalPlayer player,
            HumanoidArm arm,
            MiningActionTracker.Target target,
            boolean preferHand
    ) {
        if (target != null) {
            if (target.hitLocation() != null && isFinite(target.hitLocation())) {
                return target.hitLocation();
            }
            if (target.pos() != null) {
                return Vec3.m_82512_(target.pos());
            }
        }

        if (player != null) {
            Vec3 handFallback = resolveHandFallback(client, player, arm);
            if (handFallback != null && isFinite(handFallback)) {
                return handFallback;
            }
            Vec3 eye = player.m_20299_(1.0F);
            if (eye != null && isFinite(eye)) {
                return eye;
            }
        }

        if (!preferHand && client != null && client.f_91077_ != null && client.f_91077_.m_82450_() != null) {
            if (isFinite(client.f_91077_.m_82450_())) {
                return client.f_91077_.m_82450_();
            }
        }

        return null;
    }

    private static void addBillboardQuad(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            Vector3f center,
            float size,
            float alpha,
            int packedLight,
            float red,
            float green,
            float blue
    ) {
        if (pose == null || consumer == null || center == null) {
            return;
        }
        int r = scaleToByte(red);
        int g = scaleToByte(green);
        int b = scaleToByte(blue);
        int a = scaleToByte(alpha);
        if (a <= 0) {
            return;
        }

        float x0 = center.x - size;
        float x1 = center.x + size;
        float y0 = center.y - size;
        float y1 = center.y + size;
        float z = center.z;

        consumer.m_252986_(pose.m_252922_(), x0, y0, z)
                .m_6122_(r, g, b, a)
                .m_7421_(0.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), x1, y0, z)
                .m_6122_(r, g, b, a)
                .m_7421_(1.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), x1, y1, z)
                .m_6122_(r, g, b, a)
                .m_7421_(1.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), x0, y1, z)
                .m_6122_(r, g, b, a)
                .m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    private static void addBillboardAtlasQuad(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            TextureAtlasSprite sprite,
            float size,
            float alpha,
            int packedLight,
            float red,
            float green,
            float blue
    ) {
        if (pose == null || consumer == null || sprite == null || size <= 0.0F || alpha <= 0.0F) {
            return;
        }

        float half = size * 0.5F;
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        float r = Mth.m_14036_(red, 0.0F, 1.0F);
        float g = Mth.m_14036_(green, 0.0F, 1.0F);
        float b = Mth.m_14036_(blue, 0.0F, 1.0F);
        float a = Mth.m_14036_(alpha, 0.0F, 1.0F);

        consumer.m_252986_(pose.m_252922_(), -half, -half, 0.0F)
                .m_85950_(r, g, b, a)
                .m_7421_(u0, v1)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), half, -half, 0.0F)
                .m_85950_(r, g, b, a)
                .m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), half, half, 0.0F)
                .m_85950_(r, g, b, a)
                .m_7421_(u1, v0)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), -half, half, 0.0F)
                .m_85950_(r, g, b, a)
                .m_7421_(u0, v0)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    private static void renderDedicatedLockGlow(
            MultiBufferSource buffer,
            PoseStack.Pose pose,
            ResourceLocation texture,
            TextureAtlasSprite atlasSprite,
            float size,
            float alpha,
            float red,
            float green,
            float blue,
            boolean clamp
    ) {
        if (buffer == null || pose == null || size <= 0.0F || alpha <= 0.0F) {
            return;
        }
        float[] scales = {1.0F, 1.10F, 1.24F, 1.42F};
        float[] alphas = {1.0F, 0.42F, 0.20F, 0.10F};
        float[] colorScales = {1.0F, 0.98F, 0.88F, 0.76F};
        if (atlasSprite != null) {
            VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(TextureAtlas.f_118260_));
            for (int i = scales.length - 1; i >= 0; i--) {
                PoseStack layerStack = new PoseStack();
                layerStack.m_85850_().m_252922_().set(pose.m_252922_());
                layerStack.m_85850_().m_252943_().set(pose.m_252943_());
                layerStack.m_85841_(scales[i], scales[i], scales[i]);
                float layerAlpha = Math.min(1.0F, alpha * alphas[i]);
                float layerColor = colorScales[i];
                addBillboardAtlasQuad(
                        layerStack.m_85850_(),
                        consumer,
                        atlasSprite,
                        size,
                        layerAlpha,
                15728880,
                        Mth.m_14036_(red * layerColor, 0.0F, 1.0F),
                        Mth.m_14036_(green * layerColor, 0.0F, 1.0F),
                        Mth.m_14036_(blue * layerColor, 0.0F, 1.0F)
                );
            }
            return;
        }
        RenderType type = baseParticleRenderType(texture, clamp);
        VertexConsumer consumer = buffer.m_6299_(type);
        for (int i = scales.length - 1; i >= 0; i--) {
            PoseStack layerStack = new PoseStack();
            layerStack.m_85850_().m_252922_().set(pose.m_252922_());
            layerStack.m_85850_().m_252943_().set(pose.m_252943_());
            layerStack.m_85841_(scales[i], scales[i], scales[i]);
            float layerAlpha = Math.min(1.0F, alpha * alphas[i]);
            float layerColor = colorScales[i];
            addBillboardQuad(
                    layerStack.m_85850_(),
                    consumer,
                    new Vector3f(0.0F, 0.0F, 0.0F),
                    size,
                    layerAlpha,
                    15728880,
                    Mth.m_14036_(red * layerColor, 0.0F, 1.0F),
                    Mth.m_14036_(green * layerColor, 0.0F, 1.0F),
                    Mth.m_14036_(blue * layerColor, 0.0F, 1.0F)
            );
        }
    }

    private static void addEmissiveBlurHalo(
            PoseStack.Pose sourcePose,
            MultiBufferSource buffer,
            ResourceLocation texture,
            boolean shaderPackInUse,
            boolean clamp,
            float size,
            float baseScale,
            float baseAlpha,
            float red,
            float green,
            float blue
    ) {
        if (sourcePose == null || buffer == null || baseAlpha <= 0.0F) {
            return;
        }
        RenderType blurRenderType = emissiveOverlayRenderType(texture, shaderPackInUse, true, clamp);
        VertexConsumer blurConsumer = buffer.m_6299_(blurRenderType);
        float[] alphaWeights = {0.52F, 0.31F, 0.17F};
        float[] scaleOffsets = {0.0F, 0.08F, 0.18F};
        for (int i = 0; i < alphaWeights.length; i++) {
            float layerAlpha = Math.min(1.0F, baseAlpha * alphaWeights[i]);
            if (layerAlpha <= 0.0F) {
                continue;
            }
            PoseStack blurStack = new PoseStack();
            blurStack.m_85850_().m_252922_().set(sourcePose.m_252922_());
            blurStack.m_85850_().m_252943_().set(sourcePose.m_252943_());
            float layerScale = baseScale + scaleOffsets[i];
            blurStack.m_85841_(layerScale, layerScale, layerScale);
            float layerColorScale = 1.0F - i * 0.08F;
            addBillboardQuad(
                    blurStack.m_85850_(),
                    blurConsumer,
                    new Vector3f(0.0F, 0.0F, 0.0F),
                    size,
                    layerAlpha,
                    15728880,
                    Mth.m_14036_(red * layerColorScale, 0.0F, 1.0F),
                    Mth.m_14036_(green * layerColorScale, 0.0F, 1.0F),
                    Mth.m_14036_(blue * layerColorScale, 0.0F, 1.0F)
            );
        }
    }

    private static ResourceLocation resolveCustomParticleTexture(ParticleScriptSpec spec) {
        if (spec != null && spec.textureId != null && !spec.textureId.isBlank()) {
            ResourceLocation parsed = ResourceLocation.m_135820_(spec.textureId.trim());
            if (parsed != null) {
                ResourceLocation resolved = resolveExplicitParticleTexture(parsed);
                if (resolved != null) {
                    return resolved;
                }
                String fallbackPath = parsed.m_135815_().endsWith(".png") ? parsed.m_135815_() : parsed.m_135815_() + ".png";
                return ResourceLocationCompat.fromNamespaceAndPath(parsed.m_135827_(), fallbackPath);
            }
        }

        if (spec == null || spec.typeId == null || spec.typeId.isBlank()) {
            return DEFAULT_PARTICLE_TEXTURE;
        }

        ResourceLocation fromDefinition = resolveTextureFromParticleDefinition(spec.typeId);
        if (fromDefinition != null) {
            return fromDefinition;
        }

        ResourceLocation fromType = resolveTextureFromType(spec.typeId);
        if (fromType != null) {
            return fromType;
        }

        String lowered = spec.typeId.toLowerCase(Locale.ROOT);
        if (lowered.contains("soul")) {
            return ResourceLocationCompat.fromNamespaceAndPath("minecraft", "textures/particle/soul_0.png");
        }
        if (lowered.contains("smoke")) {
            return ResourceLocationCompat.fromNamespaceAndPath("minecraft", "textures/particle/generic_0.png");
        }
        if (lowered.contains("campfire") || lowered.contains("ash")) {
            return ResourceLocationCompat.fromNamespaceAndPath("minecraft", "textures/particle/ash.png");
        }

        return DEFAULT_PARTICLE_TEXTURE;
    }

    private static ResourceLocation resolveExplicitParticleTexture(ResourceLocation parsed) {
        if (parsed == null) {
            return null;
        }

        String path = parsed.m_135815_();
        if (path == null || path.isBlank()) {
            return null;
        }

        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        String direct = path.endsWith(".png") ? path : path + ".png";
        candidates.add(direct);

        if (!path.startsWith("textures/")) {
            String texturesPath = "textures/" + path;
            candidates.add(texturesPath.endsWith(".png") ? texturesPath : texturesPath + ".png");

            String particlePath = "textures/particle/" + path;
            candidates.add(particlePath.endsWith(".png") ? particlePath : particlePath + ".png");
        }

        if (path.startsWith("particle/")) {
            String fromParticle = "textures/" + path;
            candidates.add(fromParticle.endsWith(".png") ? fromParticle : fromParticle + ".png");
        }

        for (String candidate : candidates) {
            ResourceLocation id = ResourceLocationCompat.fromNamespaceAndPath(parsed.m_135827_(), candidate);
            if (!textureExists(id)) {
                continue;
            }
            return id;
        }

        return null;
    }

}
