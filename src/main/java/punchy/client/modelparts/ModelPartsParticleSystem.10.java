package punchy.client.modelparts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.util.ResourceLocationCompat;

public final class ModelPartsParticleSystem {
    private static final Vector3f GHOST_ANCHOR_RENDER_OFFSET = new Vector3f(0.0f, 0.0f, 0.0f);
    private static final Map<String, ResourceLocation> PARTICLE_TEXTURE_CACHE = new HashMap<>();
    private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOT = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> EXACT_INHAND_GHOST_ROOT = new EnumMap<>(HumanoidArm.class);

    private static ResourceLocation resolveTextureFromParticleDefinition(String typeId) {
        if (typeId == null) {
            return null;
        }
        if (typeId.isBlank()) {
            return null;
        }
        String key = typeId.trim().toLowerCase(Locale.ROOT);
        if (PARTICLE_TEXTURE_CACHE.containsKey(key)) {
            return PARTICLE_TEXTURE_CACHE.get(key);
        }
        ResourceLocation type = ResourceLocation.m_135820_(key);
        if (type == null) {
            PARTICLE_TEXTURE_CACHE.put(key, null);
            return null;
        }
        ResourceLocation particleDef = ResourceLocationCompat.fromNamespaceAndPath(type.m_135827_(), "particles/" + type.m_135815_() + ".json");
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91098_() == null) {
            PARTICLE_TEXTURE_CACHE.put(key, null);
            return null;
        }
        Optional<Resource> res = mc.m_91098_().m_213713_(particleDef);
        if (res.isEmpty()) {
            PARTICLE_TEXTURE_CACHE.put(key, null);
            return null;
        }
        try (BufferedReader reader = res.get().m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray textures = root.getAsJsonArray("textures");
            if (textures == null || textures.isEmpty()) {
                PARTICLE_TEXTURE_CACHE.put(key, null);
                return null;
            }
            JsonElement first = textures.get(0);
            if (first == null || !first.isJsonPrimitive()) {
                PARTICLE_TEXTURE_CACHE.put(key, null);
                return null;
            }
            ResourceLocation texRef = ResourceLocation.m_135820_(first.getAsString());
            if (texRef == null) {
                PARTICLE_TEXTURE_CACHE.put(key, null);
                return null;
            }
            String path = texRef.m_135815_();
            if (path.startsWith("particle/")) {
                path = path.substring("particle/".length());
            }
            ResourceLocation texture = ResourceLocationCompat.fromNamespaceAndPath(texRef.m_135827_(), "textures/particle/" + path + ".png");
            if (textureExists(texture)) {
                PARTICLE_TEXTURE_CACHE.put(key, texture);
                return texture;
            }
        } catch (Exception ignored) {
        }
        PARTICLE_TEXTURE_CACHE.put(key, null);
        return null;
    }

    private static ResourceLocation resolveTextureFromType(String typeId) {
        ResourceLocation type = ResourceLocation.m_135820_(typeId.trim());
        if (type == null) {
            return null;
        }
        String ns = type.m_135827_();
        String path = type.m_135815_();
        ArrayList<String> bases = new ArrayList<>();
        bases.add(path);
        if (path.endsWith("_particle")) {
            bases.add(path.substring(0, path.length() - "_particle".length()));
        }
        if (path.startsWith("particle/")) {
            bases.add(path.substring("particle/".length()));
        }
        for (String base : bases) {
            if (base == null || base.isBlank()) {
                continue;
            }
            ResourceLocation direct = ResourceLocationCompat.fromNamespaceAndPath(ns, "textures/particle/" + base + ".png");
            if (textureExists(direct)) {
                return direct;
            }
            ResourceLocation frame0 = ResourceLocationCompat.fromNamespaceAndPath(ns, "textures/particle/" + base + "_0.png");
            if (textureExists(frame0)) {
                return frame0;
            }
        }
        return null;
    }

    private static boolean textureExists(ResourceLocation texture) {
        if (texture == null) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91098_() == null) {
            return false;
        }
        return mc.m_91098_().m_213713_(texture).isPresent();
    }

    private static Vector3f resolveCustomParticleTint(ParticleScriptSpec spec) {
        if (spec != null && spec.tint != null) {
            return new Vector3f(
                    Mth.m_14036_(spec.tint.x, 0.0f, 1.0f),
                    Mth.m_14036_(spec.tint.y, 0.0f, 1.0f),
                    Mth.m_14036_(spec.tint.z, 0.0f, 1.0f)
            );
        }
        String typeId = spec == null ? null : spec.typeId;
        if (typeId == null || typeId.isBlank()) {
            return new Vector3f(1.0f, 1.0f, 1.0f);
        }
        String id = typeId.trim().toLowerCase(Locale.ROOT);
        if (id.contains("falling_lava")
                || id.contains("landing_lava")
                || id.contains("dripping_lava")
                || id.contains("dripstone_lava")) {
            // Lava drip particles get an orange tint.
            return new Vector3f(1.0f, 0.2857143f, 0.083333336f);
        }
        return new Vector3f(1.0f, 1.0f, 1.0f);
    }

    private static int scaleToByte(float value) {
        float clamped = Mth.m_14036_(value, 0.0f, 1.0f);
        return Math.max(0, Math.min(255, Math.round(clamped * 255.0f)));
    }

    private static double randomSpread(Minecraft client, double amount) {
        if (amount <= 0.0) {
            return 0.0;
        }
        return (client.f_91073_.f_46441_.m_188500_() * 2.0 - 1.0) * amount;
    }

    private static Vec3 resolveBoneBase(LocalPlayer player, HumanoidArm arm, Map<String, ModelPart> parts, String requestedBone) {
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 upWorld = new Vec3(0.0, 1.0, 0.0);
        Vec3 forward = player.m_20252_(1.0f).m_82541_();
        Vec3 right = upWorld.m_82537_(forward);
        if (right.m_82556_() < 1.0E-6) {
            right = new Vec3(arm == HumanoidArm.RIGHT ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = forward.m_82537_(right).m_82541_();
        Vec3 handBase = eye.m_82549_(forward.m_82490_(0.45))
                .m_82549_(up.m_82490_(-0.25))
                .m_82549_(right.m_82490_(arm == HumanoidArm.RIGHT ? 0.22 : -0.22));

        String bone = resolveBoneName(parts, requestedBone, arm);
        if (bone == null) {
            return handBase;
        }
        Matrix4f world = computeBoneWorld(parts, bone);
        if (world == null) {
            return handBase;
        }

        Vector3f translationPixels = world.getTranslation(new Vector3f());
        Vec3 local = new Vec3(
                translationPixels.x / 16.0,
                translationPixels.y / 16.0,
                translationPixels.z / 16.0
        );

        return handBase
                .m_82549_(right.m_82490_(local.f_82479_))
                .m_82549_(up.m_82490_(local.f_82480_))
                .m_82549_(forward.m_82490_(local.f_82481_));
    }

    private static Vec3 applyBasis(LocalPlayer player, HumanoidArm arm, Vector3f local) {
        Vec3 upWorld = new Vec3(0.0, 1.0, 0.0);
        Vec3 forward = player.m_20252_(1.0f).m_82541_();
        Vec3 right = upWorld.m_82537_(forward);
        if (right.m_82556_() < 1.0E-6) {
            right = new Vec3(arm == HumanoidArm.RIGHT ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = forward.m_82537_(right).m_82541_();
        return right.m_82490_(local.x)
                .m_82549_(up.m_82490_(local.y))
                .m_82549_(forward.m_82490_(local.z));
    }

    private static Vec3 resolveRenderBoneBase(
            Minecraft client,
            LocalPlayer player,
            Vec3 fallback,
            Matrix4f boneTransform,
            Matrix4f localBoneTransform,
            HumanoidArm arm,
            String projectionMode
    ) {
        if (fallback == null) {
            return Vec3.f_82478_;
        }
        if (boneTransform == null) {
            return fallback;
        }
        Vector3f renderPos = boneTransform.getTranslation(new Vector3f());
        Vec3 exact = cameraSpaceToWorld(client, renderPos, arm, fallback);
        if (exact != null && isFinite(exact)) {
            return exact;
        }
        if ("raw".equals(projectionMode)) {
            if (localBoneTransform == null) {
                return fallback;
            }
            Vector3f localPos = localBoneTransform.getTranslation(new Vector3f()).mul(1.0f / 16.0f);
            Vec3 localOffset = applyCameraBasis(client, localPos);
            if (localOffset == null) {
                localOffset = applyBasis(player, arm, localPos);
            }
            return fallback.m_82549_(localOffset);
        }
        return fallback;
    }

    private static Vec3 applyRenderBasis(
            Minecraft client,
            Matrix4f boneTransform,
            Matrix4f localBoneTransform,
            Vector3f local,
            LocalPlayer player,
            HumanoidArm arm,
            String space,
            boolean worldDefault,
            Vec3 fallback,
            String projectionMode,
            boolean ignoreBoneRotation
    ) {
        String resolved = normalizeSpace(space, worldDefault);
        if ("world".equals(resolved)) {
            return new Vec3(local.x, local.y, local.z);
        }

        if ("raw".equals(projectionMode)) {
            if ("camera".equals(resolved)) {
                Vec3 viaCamera = applyCameraBasis(client, local);
                if (viaCamera != null) {
                    return viaCamera;
                }
                return applyBasis(player, arm, local);
            }
            Vector3f oriented = new Vector3f(local);
            Matrix4f basis = ignoreBoneRotation ? null : (localBoneTransform != null ? localBoneTransform : boneTransform);
            if (basis != null) {
                transformVectorByMatrixBasis(basis, oriented);
            }
            Vec3 viaCamera = applyCameraBasis(client, oriented);
            if (viaCamera != null) {
                return viaCamera;
            }
            return applyBasis(player, arm, oriented);
        }

        if ("camera".equals(resolved)) {
            Vec3 transformed = cameraSpaceDirectionToWorld(client, local, arm, fallback);
            if (transformed != null) {
                return transformed;
            }
            return applyBasis(player, arm, local);
        }
        Vector3f orientedLocal = new Vector3f(local);
        Matrix4f basis = ignoreBoneRotation ? null : (localBoneTransform != null ? localBoneTransform : boneTransform);
        if (basis != null) {
            transformVectorByMatrixBasis(basis, orientedLocal);
        }

        Vec3 transformed = cameraSpaceDirectionToWorld(client, orientedLocal, arm, fallback);
        if (transformed != null) {
            return transformed;
        }
        return applyBasis(player, arm, orientedLocal);
    }

    private static Vector3f applyRenderBasisLocal(
            Matrix4f boneTransform,
            Vector3f local,
            String space,
            boolean worldDefault,
            boolean ignoreBoneRotation
    ) {
        String resolved = normalizeSpace(space, worldDefault);
        Vector3f out = new Vector3f(local);
        if (!ignoreBoneRotation && "bone".equals(resolved) && boneTransform != null) {
            transformVectorByMatrixBasis(boneTransform, out);
        }
        return out;
    }

    private static void transformVectorByMatrixBasis(Matrix4f matrix, Vector3f vector) {
        if (matrix == null || vector == null) {
            return;
        }
        // Extract the basis axes and re-orthonormalize them.
        Vector3f bxRaw = new Vector3f(matrix.m00(), matrix.m10(), matrix.m20());
        Vector3f byRaw = new Vector3f(matrix.m01(), matrix.m11(), matrix.m21());
        Vector3f bzRaw = new Vector3f(matrix.m02(), matrix.m12(), matrix.m22());

        Vector3f bx = normalizeOrFallback(bxRaw, new Vector3f(1.0f, 0.0f, 0.0f));
        Vector3f by = new Vector3f(byRaw);
        by.sub(new Vector3f(bx).mul(by.dot(bx)));
        by = normalizeOrFallback(by, pickPerpendicular(bx));
        Vector3f bz = new Vector3f(bx).cross(by);
        bz = normalizeOrFallback(bz, normalizeOrFallback(bzRaw, new Vector3f(0.0f, 0.0f, 1.0f)));
        // Preserve mirrored local bones (left/right sign flips) instead of forcing right-handed basis.
        float handedness = bxRaw.cross(new Vector3f(byRaw)).dot(bzRaw);
        if (Float.isFinite(handedness) && handedness < 0.0f) {
            bz.negate();
        }

        float x = vector.x;
        float y = vector.y;
        float z = vector.z;
        vector.set(
                bx.x * x + by.x * y + bz.x * z,
                bx.y * x + by.y * y + bz.y * z,
                bx.z * x + by.z * y + bz.z * z
        );
    }

    private static Vector3f normalizeOrFallback(Vector3f value, Vector3f fallback) {
        Vector3f out = value == null ? new Vector3f() : new Vector3f(value);
        if (out.lengthSquared() <= 1.0E-12f || !Float.isFinite(out.x) || !Float.isFinite(out.y) || !Float.isFinite(out.z)) {
            if (fallback == null || !(fallback.lengthSquared() > 1.0E-12f)) {
                return new Vector3f(1.0f, 0.0f, 0.0f);
            }
            return new Vector3f(fallback).normalize();
        }
        out.normalize();
        return out;
    }

    private static Vector3f pickPerpendicular(Vector3f axis) {
        if (axis == null) {
            return new Vector3f(0.0f, 1.0f, 0.0f);
        }
        Vector3f base = Math.abs(axis.y) < 0.9f
                ? new Vector3f(0.0f, 1.0f, 0.0f)
                : new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f perp = new Vector3f(base).sub(new Vector3f(axis).mul(base.dot(axis)));
        if (perp.lengthSquared() <= 1.0E-12f) {
            return new Vector3f(0.0f, 0.0f, 1.0f);
        }
        return perp.normalize();
    }

    private static Matrix4f toLocalBoneTransform(Matrix4f boneTransform, Matrix4f invRoot) {
        if (boneTransform == null) {
            return null;
        }
        if (invRoot == null) {
            return new Matrix4f(boneTransform);
        }
        return new Matrix4f(invRoot).mul(boneTransform);
    }

    private static String normalizeSpace(String value, boolean worldDefault) {
        if (value == null || value.isBlank()) {
            return worldDefault ? "world" : "bone";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("face".equals(normalized) || "blockface".equals(normalized) || "block_face".equals(normalized)) {
            return "block_face";
        }
        if ("block".equals(normalized)) {
            return "block";
        }
        if ("world".equals(normalized) || "camera".equals(normalized) || "bone".equals(normalized)) {
            return normalized;
        }
        return worldDefault ? "world" : "bone";
    }

    private static Vec3 resolveHandFallback(Minecraft client, LocalPlayer player, HumanoidArm arm) {
        Vec3 cameraBased = resolveCameraHandFallback(client, arm);
        if (cameraBased != null) {
            return cameraBased;
        }
        return resolvePlayerHandFallback(player, arm);
    }

    private static Vec3 resolvePlayerHandFallback(LocalPlayer player, HumanoidArm arm) {
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 upWorld = new Vec3(0.0, 1.0, 0.0);
        Vec3 forward = player.m_20252_(1.0f).m_82541_();
        Vec3 right = upWorld.m_82537_(forward);
        if (right.m_82556_() < 1.0E-6) {
            right = new Vec3(arm == HumanoidArm.RIGHT ? 1.0 : -1.0, 0.0, 0.0);
        } else {
            right = right.m_82541_();
        }
        Vec3 up = forward.m_82537_(right).m_82541_();
        return eye
                .m_82549_(forward.m_82490_(0.45))
                .m_82549_(up.m_82490_(-0.25))
                .m_82549_(right.m_82490_(arm == HumanoidArm.RIGHT ? 0.22 : -0.22));
    }

    private static Vec3 resolveCameraHandFallback(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91063_ == null || arm == null) {
            return null;
        }
        Camera camera = client.f_91063_.m_109153_();
        if (camera == null || camera.m_90583_() == null || camera.m_253121_() == null) {
            return null;
        }
        Vec3 cameraPos = camera.m_90583_();
        Quaternionf rot = camera.m_253121_();
        Vector3f rightV = new Vector3f(1.0f, 0.0f, 0.0f).rotate(rot);
        Vector3f upV = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rot);
        Vector3f fwdV = new Vector3f(0.0f, 0.0f, 1.0f).rotate(rot);
        Vec3 right = new Vec3(rightV.x, rightV.y, rightV.z);
        Vec3 up = new Vec3(upV.x, upV.y, upV.z);
        Vec3 forward = new Vec3(fwdV.x, fwdV.y, fwdV.z);
        return cameraPos
                .m_82549_(forward.m_82490_(0.45))
                .m_82549_(up.m_82490_(-0.25))
                .m_82549_(right.m_82490_(arm == HumanoidArm.RIGHT ? 0.22 : -0.22));
    }

    private static Vec3 applyCameraBasis(Minecraft client, Vector3f local) {
        if (client == null || client.f_91063_ == null || local == null) {
            return null;
        }
        Camera camera = client.f_91063_.m_109153_();
        if (camera == null || camera.m_253121_() == null) {
            return null;
        }
        Quaternionf rot = camera.m_253121_();
        Vector3f rightV = new Vector3f(1.0f, 0.0f, 0.0f).rotate(rot);
        Vector3f upV = new Vector3f(0.0f, 1.0f, 0.0f).rotate(rot);
        Vector3f fwdV = new Vector3f(0.0f, 0.0f, 1.0f).rotate(rot);
        Vec3 right = new Vec3(rightV.x, rightV.y, rightV.z);
        Vec3 up = new Vec3(upV.x, upV.y, upV.z);
        Vec3 forward = new Vec3(fwdV.x, fwdV.y, fwdV.z);
        return right.m_82490_(local.x)
                .m_82549_(up.m_82490_(local.y))
                .m_82549_(forward.m_82490_(local.z));
    }

    private static Vec3 cameraSpaceToWorld(Minecraft client, Vector3f cameraSpacePos, HumanoidArm arm, Vec3 fallback) {
        if (client == null || client.f_91063_ == null || cameraSpacePos == null) {
            return null;
        }
        Camera camera = client.f_91063_.m_109153_();
        if (camera == null) {
            return null;
        }

        Vec3 cameraPos = camera.m_90583_();
        Quaternionf rotation = camera.m_253121_();
        if (cameraPos == null || rotation == null) {
            return null;
        }

        Vector3f worldOffset = transformByCalibration(cameraSpacePos, camera, arm, fallback);
        return cameraPos.m_82520_(worldOffset.x, worldOffset.y, worldOffset.z);
    }

    private static Vec3 resolveRenderRootBase(Minecraft client, HumanoidArm arm, Vec3 fallback) {
        if (arm == null) {
            return fallback == null ? Vec3.f_82478_ : fallback;
        }
        Matrix4f root = EXACT_INHAND_GHOST_ROOT.get(arm);
        if (root == null) {
            root = RENDER_ROOT.get(arm);
        }
        if (root == null) {
            return fallback == null ? Vec3.f_82478_ : fallback;
        }
        Camera camera = client == null || client.f_91063_ == null ? null : client.f_91063_.m_109153_();
        Vec3 cameraPos = camera == null ? null : camera.m_90583_();
        Vector3f rootPos = root.getTranslation(new Vector3f());
        Quaternionf cameraRot = camera == null ? null : camera.m_253121_();
        boolean shaderPackInUse = isShaderPackInUse();
        Vec3 resolved = releasePointFromRenderSpace(cameraPos, rootPos, cameraRot, shaderPackInUse);
        if (resolved == null || !isFinite(resolved)) {
            resolved = cameraSpaceToWorld(client, rootPos, arm, fallback);
        }
        if (resolved != null && isFinite(resolved)) {
            return resolved;
        }
        return fallback == null ? Vec3.f_82478_ : fallback;
    }

    private static Vector3f ghostAnchorRenderOffsetForArm(HumanoidArm arm) {
        if (GHOST_ANCHOR_RENDER_OFFSET == null) {
            return new Vector3f();
        }
        Vector3f out = new Vector3f(GHOST_ANCHOR_RENDER_OFFSET);
        if (arm == HumanoidArm.LEFT) {
            // The offset is given for the right arm; mirror the camera-X axis for the left.
            out.x = -out.x;
        }
        return out;
    }
}
