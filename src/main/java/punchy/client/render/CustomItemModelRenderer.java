/*
 * Draws a data-driven item model for one arm. tryRender resolves a model id from the stack and
 * player, picks the arm's pose and lets the animation manager move that pose's parts. It then
 * builds a transform stack from a 1/16 unit scale, an optional per-arm display transform and a
 * -0.5 shift. Bone world matrices are built recursively through the pose's parent map and cached
 * per pass: once to give the particle system a render-space matrix per bone, and once to place
 * each element's box faces. Faces are drawn as textured quads from the item atlas, with texture
 * references resolved through the model's texture map and light raised by each element's emission.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.model.ItemModelDefinition;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.util.ResourceLocationCompat;

public final class CustomItemModelRenderer {
    /**
     * Sprites are looked up in the atlas by this id, and their UVs are drawn against the atlas
     * texture path below.
     */
    private static final ResourceLocation ITEM_ATLAS_ID = ResourceLocationCompat.fromNamespaceAndPath("minecraft", "items");
    private static final ResourceLocation ITEM_ATLAS_TEXTURE = ResourceLocationCompat.fromNamespaceAndPath("minecraft", "textures/atlas/items.png");
    /**
     * One model unit is a sixteenth, so model coordinates in 0..16 span one unit after the scale
     * in tryRender.
     */
    private static final float MODEL_UNIT = 1.0F / 16.0F;
    /**
     * Cap on element emission, matching the top value 15 of a packed light channel.
     */
    private static final int MAX_MODEL_EMISSION = 15;

    private CustomItemModelRenderer() {
    }

    /**
     * Same as the full overload with the model's display transform always applied.
     */
    public static boolean tryRender(ItemStack stack, LocalPlayer player, HumanoidArm arm,
                                    PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                    float partialTick) {
        return tryRender(stack, player, arm, poseStack, buffer, packedLight, partialTick, true);
    }

    /**
     * Returns false before touching the pose stack in several cases: the stack is null or fails
     * its check, the player or arm is null, no model id or definition resolves, or the model has
     * no elements. This lets callers fall back to other rendering. True means the elements were
     * drawn and the particle calls ran.
     */
    public static boolean tryRender(ItemStack stack, LocalPlayer player, HumanoidArm arm,
                                    PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                    float partialTick, boolean useDisplayTransform) {
        if (stack == null || stack.m_41619_() || player == null || arm == null) {
            return false;
        }

        ResourceLocation modelId = ModelPartsSystem.get().resolveItemModelId(stack, player);
        if (modelId == null) {
            return false;
        }

        ItemModelDefinition model = ModelPartsSystem.get().getItemModel(modelId);
        if (model == null || model.getElements().isEmpty()) {
            return false;
        }

        ItemModelDefinition.Pose pose = model.getPose(arm);
        // Animation moves the pose's parts before any matrix is computed, so both bone passes
        // below see this frame's animated state.
        ItemAnimationManager.applyToParts(arm, pose.getParts(), partialTick);
        poseStack.m_85836_();
        // The scale comes first, so the display transform's already 1/16-scaled translation and
        // the later -0.5 shift are both applied in the scaled space.
        poseStack.m_85841_(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
        if (useDisplayTransform) {
            applyDisplayTransform(model, arm, poseStack);
        }
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
        // Cache for the particle pass only; renderElements builds its own, so each bone's world
        // matrix is computed twice per call.
        Map<String, Matrix4f> boneMatrices = new HashMap<>();
        // Passing the current pose matrix makes each entry the root matrix times the bone's world
        // matrix.
        Map<String, Matrix4f> renderBoneTransforms = collectRenderBoneTransforms(pose, boneMatrices, poseStack.m_85850_().m_252922_());
        // Order matters: the particle system gets the root matrix and per-bone matrices first.
        // Particles are then emitted from the stack's emitter definitions and from pending
        // requests. After that the elements are drawn, and finally the arm's particles are drawn
        // with the same pose stack and light.
        ModelPartsParticleSystem.setRenderRoot(arm, poseStack.m_85850_().m_252922_());
        ModelPartsParticleSystem.emitDefinitionForRenderBones(
            Minecraft.m_91087_(),
            arm,
            renderBoneTransforms,
            ToolTuning.getParticleEmitters(stack)
        );
        ModelPartsParticleSystem.emitPendingForRenderBones(Minecraft.m_91087_(), arm, renderBoneTransforms);
        renderElements(model, pose, poseStack, buffer, packedLight);
        ModelPartsParticleSystem.renderForArm(Minecraft.m_91087_(), arm, buffer, poseStack, packedLight);
        poseStack.m_85849_();
        return true;
    }

    /**
     * Maps every bone name in the pose to rootPoseMatrix times that bone's world matrix, skipping
     * bones whose world matrix comes back null. An empty map is returned when pose or root matrix
     * is null.
     */
    private static Map<String, Matrix4f> collectRenderBoneTransforms(ItemModelDefinition.Pose pose,
                                                                     Map<String, Matrix4f> boneMatrices,
                                                                     Matrix4f rootPoseMatrix) {
        Map<String, Matrix4f> transforms = new HashMap<>();
        if (pose == null || rootPoseMatrix == null) {
            return transforms;
        }
        for (String boneName : pose.getParts().keySet()) {
            Matrix4f world = computeWorldMatrix(boneName, pose, boneMatrices);
            if (world == null) {
                continue;
            }
            // The root matrix is copied before multiplying, so the caller's pose matrix and the
            // cached world matrices keep their values.
            Matrix4f renderMatrix = new Matrix4f(rootPoseMatrix).mul(world);
            transforms.put(boneName, renderMatrix);
        }
        return transforms;
    }

    /**
     * Draws each element's faces under its bone's world matrix. Elements whose bone yields no
     * matrix or that have no faces are skipped. Nothing is drawn if there is no client instance or
     * the atlas lookup throws a null pointer.
     */
    private static void renderElements(ItemModelDefinition model, ItemModelDefinition.Pose pose,
                                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }
        TextureAtlas atlas;
        try {
            atlas = mc.m_91304_().m_119428_(ITEM_ATLAS_ID);
        } catch (NullPointerException ex) {
            return;
        }
        // The missing-texture sprite is used as a sentinel. A face whose reference resolves to no
        // id, or whose id maps to this sprite, is treated as untextured.
        TextureAtlasSprite missing = atlas.m_118316_(MissingTextureAtlasSprite.m_118071_());
        Map<String, Matrix4f> boneMatrices = new HashMap<>();

        for (ItemModelDefinition.Element element : model.getElements()) {
            Matrix4f boneMatrix = computeWorldMatrix(element.getBoneName(), pose, boneMatrices);
            if (boneMatrix == null) {
                continue;
            }
            EnumMap<Direction, ItemModelDefinition.Face> faces = element.getFaces();
            if (faces == null || faces.isEmpty()) {
                continue;
            }
            // Each element gets its own pose entry, so the bone matrix multiplied in below does
            // not carry over to the next element.
            poseStack.m_85836_();
            poseStack.m_85850_().m_252922_().mul(boneMatrix);
            // The entry's 3x3 matrix also takes the bone matrix's upper-left 3x3 part, because
            // addVertex transforms normals with it.
            poseStack.m_85850_().m_252943_().mul(new Matrix3f(boneMatrix));

            // Emission is computed once per element and shared by all of its faces.
            int elementPackedLight = applyEmission(packedLight, element.getLightEmission());
            for (Map.Entry<Direction, ItemModelDefinition.Face> entry : faces.entrySet()) {
                ItemModelDefinition.Face face = entry.getValue();
                if (face == null) {
                    continue;
                }
                ResourceLocation spriteId = resolveTexture(model, face.getTextureRef());
                TextureAtlasSprite sprite = spriteId != null ? atlas.m_118316_(spriteId) : missing;
                // Faces whose texture is not in the atlas are skipped
                if (sprite == null || sprite == missing) {
                    continue;
                }
                VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(ITEM_ATLAS_TEXTURE));
                emitFace(poseStack.m_85850_(), consumer, entry.getKey(), element.getFrom(), element.getTo(),
                    face, sprite, elementPackedLight, model.getTextureWidth(), model.getTextureHeight());
            }
            poseStack.m_85849_();
        }
    }

    /**
     * Raises both channels to at least the capped emission and keeps any channel that is already
     * brighter. Example: emission 20 with block 4 and sky 12 caps to 15 and gives block 15, sky
     * 15. Emission 8 with block 10 and sky 3 gives block 10, sky 8. Zero or negative emission
     * returns packedLight unchanged.
     */
    private static int applyEmission(int packedLight, int emission) {
        if (emission <= 0) {
            return packedLight;
        }
        float intensity = Math.min(emission, MAX_MODEL_EMISSION);
        // Dividing by 1.0 leaves the capped value unchanged; rounding turns it back into an int.
        int value = Math.round((intensity / 1.0F));
        int block = LightTexture.m_109883_(packedLight);
        int sky = LightTexture.m_109894_(packedLight);
        int blockBoost = Math.max(block, value);
        int skyBoost = Math.max(sky, value);
        return LightTexture.m_109885_(blockBoost, skyBoost);
    }

    /**
     * Returns the bone's model-space matrix: its part's local matrix, multiplied on the left by
     * the parent's world matrix, found recursively through the parent map. Example: a chain root,
     * arm, blade gives blade's world matrix as root times arm times blade. A null name or pose, or
     * a bone with no part, gives null. A parent that yields null is ignored, and the bone then
     * uses its local matrix. Every result, including roots, is stored in cache.
     */
    private static Matrix4f computeWorldMatrix(String boneName, ItemModelDefinition.Pose pose,
                                               Map<String, Matrix4f> cache) {
        if (boneName == null || pose == null) {
            return null;
        }
        Matrix4f cached = cache.get(boneName);
        if (cached != null) {
            return cached;
        }
        Map<String, ModelPart> parts = pose.getParts();
        ModelPart part = parts.get(boneName);
        if (part == null) {
            return null;
        }
        Matrix4f local = ModelPartMath.getLocalMatrix(part);
        String parent = pose.getParentByBone().get(boneName);
        Matrix4f world;
        if (parent == null) {
            world = local;
        } else {
            Matrix4f parentMatrix = computeWorldMatrix(parent, pose, cache);
            // The parent matrix is copied before multiplying, so the cached parent entry keeps its
            // own value.
            world = parentMatrix == null ? local : new Matrix4f(parentMatrix).mul(local);
        }
        cache.put(boneName, world);
        return world;
    }

    /**
     * Applies the arm's display transform if the model has one. Translation components are
     * multiplied by 1/16. Rotation components are applied for x, then y, then z, followed by the
     * per-axis scale.
     */
    private static void applyDisplayTransform(ItemModelDefinition model, HumanoidArm arm, PoseStack poseStack) {
        ItemModelDefinition.DisplayTransform transform = model.getDisplayTransform(arm);
        if (transform == null) {
            return;
        }
        Vector3f translation = transform.getTranslation();
        Vector3f rotation = transform.getRotation();
        Vector3f scale = transform.getScale();
        float tx = translation.x * MODEL_UNIT;
        float ty = translation.y * MODEL_UNIT;
        float tz = translation.z * MODEL_UNIT;
        float rx = rotation.x;
        float ry = rotation.y;
        float rz = rotation.z;
        // Mirror the transform for the left hand
        if (arm == HumanoidArm.LEFT) {
            // Example: translation x 32 and rotation y 30 on the right become x -2 after scaling
            // and y -30 on the left. Rotation x and translation y and z keep their values.
            tx = -tx;
            ry = -ry;
            rz = -rz;
        }

        poseStack.m_252880_(tx, ty, tz);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(rx));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(ry));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(rz));
        poseStack.m_85841_(scale.x, scale.y, scale.z);
    }

    /**
     * Builds an id in the item's registry namespace with "item/" before the path, e.g. an item
     * keyed a:b gives a:item/b. Returns null when the registry lookup returns null.
     */
    private static ResourceLocation resolveTargetId(ItemStack stack) {
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (itemId == null) {
            return null;
        }
        return ResourceLocationCompat.fromNamespaceAndPath(itemId.m_135827_(), "item/" + itemId.m_135815_());
    }

    /**
     * Turns a face's texture reference into an id. "#key" references are followed through the
     * model's texture map until a plain value is reached, a key is missing or six steps have
     * passed. Example: "#side" with side to "#base" and base to "stone" ends at "stone". A result
     * still starting with "#" gives null, as does a null model or a null or blank reference.
     */
    private static ResourceLocation resolveTexture(ItemModelDefinition model, String reference) {
        if (model == null || reference == null || reference.isBlank()) {
            return null;
        }
        String current = reference;
        Map<String, String> textures = model.getTextures();
        // Follow "#key" references through the texture map, at most 6 steps
        for (int i = 0; i < 6; i++) {
            if (!current.startsWith("#")) {
                break;
            }
            String key = current.substring(1);
            String next = textures.get(key);
            if (next == null) {
                break;
            }
            current = next;
        }
        if (current.startsWith("#")) {
            return null;
        }
        // When parsing returns null, the text is used as a path under the model's own namespace.
        ResourceLocation id = ResourceLocation.m_135820_(current);
        if (id != null) {
            return id;
        }
        return ResourceLocationCompat.fromNamespaceAndPath(model.getNamespace(), current);
    }

    /**
     * Emits one quad for the given side of the box spanning from and to. The four corners are
     * taken in the order given by the face info for that direction, and each corner's UV is mapped
     * into the sprite's region.
     */
    private static void emitFace(PoseStack.Pose pose, VertexConsumer consumer, Direction direction,
                                 Vector3f from, Vector3f to, ItemModelDefinition.Face face,
                                 TextureAtlasSprite sprite, int packedLight, int textureWidth, int textureHeight) {
        float u0 = face.getU0();
        float u1 = face.getU1();
        float v0 = face.getV0();
        float v1 = face.getV1();

        // UVs beyond 16 are treated as texture pixel coordinates and rescaled to the 0..16 range
        float min = Math.max(Math.max(Math.abs(u0), Math.abs(u1)), Math.max(Math.abs(v0), Math.abs(v1)));
        // Example: UVs 0, 0, 32, 32 on a 64 by 64 texture exceed 16, so both scales are 16/64 =
        // 0.25 and the UVs become 0..8. If every UV is within 16, or a texture size is zero, that
        // axis keeps scale 1.
        float uScale = min > 16.0F && textureWidth > 0 ? (16.0F / textureWidth) : 1.0F;
        float vScale = min > 16.0F && textureHeight > 0 ? (16.0F / textureHeight) : 1.0F;
        float scaledU0 = u0 * uScale;
        float scaledU1 = u1 * uScale;
        float scaledV0 = v0 * vScale;
        float scaledV1 = v1 * vScale;

        // The face's rotation goes into this object, and the per-corner UVs are read back from it
        // by vertex index below.
        BlockFaceUV uvs = new BlockFaceUV(new float[]{scaledU0, scaledV0, scaledU1, scaledV1}, face.getRotation());
        FaceInfo faceInfo = FaceInfo.m_108984_(direction);

        // The face normal comes from the direction and is shared by all four corners.
        float nx = direction.m_122429_();
        float ny = direction.m_122430_();
        float nz = direction.m_122431_();

        for (int i = 0; i < 4; i++) {
            FaceInfo.VertexInfo vertexInfo = faceInfo.m_108982_(i);
            Vector3f vertex = selectVertex(vertexInfo, from, to);
            // Dividing by 16 turns model UVs into 0..1 fractions, which the sprite then maps into
            // its own part of the atlas.
            float u = uvs.m_111392_(i) / 16.0F;
            float v = uvs.m_111396_(i) / 16.0F;
            addVertex(pose, consumer, vertex.x, vertex.y, vertex.z,
                sprite.m_118367_(u), sprite.m_118393_(v), packedLight, nx, ny, nz);
        }
    }

    /**
     * Writes one vertex transformed by the pose's 4x4 matrix. It carries 255 for all four colour
     * values, the sprite UV, the fixed overlay value, the packed light and a normal passed through
     * the pose's 3x3 matrix.
     */
    private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z,
                                  float u, float v, int packedLight, float nx, float ny, float nz) {
        consumer.m_252986_(pose.m_252922_(), x, y, z)
            .m_6122_(255, 255, 255, 255)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(packedLight)
            .m_252939_(pose.m_252943_(), nx, ny, nz)
            .m_5752_();
    }

    /**
     * Each coordinate comes from from or to, depending on the corner constant the vertex info
     * holds for that axis.
     */
    private static Vector3f selectVertex(FaceInfo.VertexInfo info, Vector3f from, Vector3f to) {
        float x = info.f_108998_ == FaceInfo.Constants.f_108996_ ? from.x : to.x;
        float y = info.f_108999_ == FaceInfo.Constants.f_108995_ ? from.y : to.y;
        float z = info.f_109000_ == FaceInfo.Constants.f_108994_ ? from.z : to.z;
        return new Vector3f(x, y, z);
    }
}
