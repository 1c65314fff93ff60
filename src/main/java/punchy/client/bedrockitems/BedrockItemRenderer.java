/*
 * Draws a Bedrock-style cube model for an item held in one hand, in the caller's first-person
 * pose. render builds the model-space pose on the pose stack: a 1/16 scale, a centring offset, an
 * optional display transform and a left-arm X mirror. It copies every one of those steps into a
 * separate Matrix4f so that a physics matrix can be rewritten in model space. renderCubes gives
 * each bone a world matrix, layers axolotl, pufferfish and custom per-bone physics on top, and
 * hands the results to the particle system. It then queues cube quads in a base pass followed by
 * an emissive pass. Static state is limited to the last definition id per arm and a cache of
 * emissive render types.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonElement;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.render.PendulumPhysics;
import punchy.client.render.ResourcePackItemTransformResolver;
import punchy.client.render.SlimeInHandPhysics;
import punchy.client.render.ToolTuning;
import punchy.client.render.UseAnimationSuppressor;
import punchy.compat.IrisShaderPackCompat;
import punchy.config.PunchyTuningConfig;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
final class BedrockItemRenderer {
    /**
     * Holds, per arm, the definition id drawn last. When a different definition appears on the
     * same arm, render resets that arm's particle system before storing the new id. The map starts
     * empty, so the first render on an arm never resets anything.
     */
    private static final EnumMap<HumanoidArm, ResourceLocation> LAST_RENDER_DEF_ID = new EnumMap(HumanoidArm.class);
    /**
     * One model pixel in block units (1/16). Translations given in pixels are multiplied by this
     * value.
     */
    private static final float MODEL_UNIT = 0.0625F;
    /**
     * Growth factor of the enlarged second emissive copy drawn when blur is on. Extra glow adds up
     * to 0.08 more.
     */
    private static final float EMISSIVE_BLUR_SCALE = 1.08F;
    /**
     * Base alpha of the blur copy before glowBoost; the result is capped at 1.
     */
    private static final float EMISSIVE_BLUR_ALPHA = 0.4F;
    /**
     * Base brightness factor of the blur copy. Extra glow raises it by up to 0.4, and the bone's
     * colour scale multiplies it.
     */
    private static final float EMISSIVE_BLUR_COLOR = 0.6F;
    /**
     * Multiplies pufferfish pitch, roll and every fin angle.
     */
    private static final float PUFFER_INCLINATION_SCALE = 1.19F;
    /**
     * Extra multiplier on pufferfish body pitch only. Together with PUFFER_INCLINATION_SCALE,
     * pitch is scaled by 1.19 × 1.3 = 1.547.
     */
    private static final float PUFFER_PITCH_BOOST = 1.3F;
    /**
     * Lists bones that still get their own axolotl transform when they sit outside both the head
     * chain and the body chain.
     */
    private static final Set<String> AXOL_PHYSICS_BONES;
    private static final Set<String> PUFFER_PHYSICS_BONES;
    /**
     * Caches emissive RenderTypes for use when no shader pack is active, keyed by texture plus the
     * blur and clamp flags. It is filled lazily and never cleared.
     */
    private static final Map<EmissiveKey, RenderType> EMISSIVE_OVERLAY_TYPES;

    private BedrockItemRenderer() {
    }

    /**
     * Renders def's geometry for stack in the given arm and reports whether anything was queued.
     * It returns false before touching the pose stack when any of def, stack, player or arm is
     * null, the stack is empty, the geometry or its root is missing, or the definition has no
     * texture. On the true path, every pose change is made between the paired m_85836_ and
     * m_85849_ calls. applyDisplay chooses whether a display transform is added on top of the base
     * model transform.
     */
    static boolean render(BedrockItemDefinition def, ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int packedLight, float partialTicks, boolean applyDisplay) {
        ResourceLocation lastDefId;
        if (def != null && stack != null && !stack.m_41619_() && player != null && arm != null) {
            // The geometry can change per stack, for example by axolotl variant, through the
            // definition's geo-type dynamic specs.
            ResourceLocation dynamicGeoId = resolveDynamicGeoId(stack, def);
            BedrockItemGeoModel geo = def.getGeoModel(dynamicGeoId);
            if (geo == null || geo.getRoot() == null) {
                return false;
            } else {
                ResourceLocation texture = def.getTextureId();
                if (texture == null) {
                    return false;
                } else {
                    ResourceLocation renderTexture = texture;
                    ResourceLocation currentDefId = def.getId();
                    lastDefId = (ResourceLocation)LAST_RENDER_DEF_ID.get(arm);
                    if (arm != null) {
                        // Resets only when two known ids differ; a null on either side just
                        // records the current id.
                        if (lastDefId != null && currentDefId != null && !lastDefId.equals(currentDefId)) {
                            ModelPartsParticleSystem.resetArm(arm);
                        }

                        LAST_RENDER_DEF_ID.put(arm, currentDefId);
                    }

                    // Clears the pose before the animation manager writes this frame's bone
                    // rotations, so values from an earlier render do not pile up in the parts.
                    geo.resetPose();
                    BedrockItemAnimationManager.applyToParts(arm, geo.getParts(), partialTicks);
                    poseStack.m_85836_();
                    // Receives the same scale, offsets, display transform and mirror as the pose
                    // stack, but not whatever the caller had already applied. renderCubes uses it
                    // to move the physics-removal matrix into model space.
                    Matrix4f internalTransform = new Matrix4f();
                    // Shrinks pixel units to block units, so a 16-pixel cube becomes one unit
                    // wide.
                    poseStack.m_85841_(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
                    internalTransform.scale(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
                    // This +0.5 offset and the -0.5 offset after the mirror set where the display
                    // rotation, display scale and left-arm mirror pivot. They sit half a unit from
                    // the model origin on X and Z. Removing either offset moves the model
                    // sideways.
                    poseStack.m_252880_(0.5F, 0.0F, 0.5F);
                    internalTransform.translate(0.5F, 0.0F, 0.5F);
                    // Both calls read the same DisplayTransform, one onto the pose stack and one
                    // onto internalTransform. They must stay in step, or the physics removal is
                    // expressed in the wrong space.
                    if (applyDisplay) {
                        applyDisplayTransform(def, stack, player, arm, poseStack);
                        applyDisplayTransformMatrix(def, stack, player, arm, internalTransform);
                    }

                    InteractionHand interactionHand = resolveInteractionHand(player, arm);
                    BedrockItemAnimationManager.isAnimMirrorActive(arm);
                    // Draws the left hand as a mirror of the right by negating X in the position
                    // matrix, internalTransform and the normal matrix alike. Mirroring reverses
                    // triangle winding, which emitFace undoes through flipNormalsX.
                    if (arm == HumanoidArm.LEFT) {
                        poseStack.m_85841_(-1.0F, 1.0F, 1.0F);
                        internalTransform.scale(-1.0F, 1.0F, 1.0F);
                        poseStack.m_85850_().m_252943_().scale(-1.0F, 1.0F, 1.0F);
                    }

                    poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
                    internalTransform.translate(-0.5F, -0.5F, -0.5F);
                    Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = geo.getCubesByBone();
                    // Tells emitFace that the pose is mirrored on X, so it can restore winding
                    // order and normals.
                    boolean flipNormalsX = arm == HumanoidArm.LEFT;
                    // With per-bone cube data, the custom path handles textures, physics, emission
                    // and particles. Otherwise the whole ModelPart tree is drawn with the base
                    // texture and packedLight only.
                    if (cubesByBone != null && !cubesByBone.isEmpty()) {
                        // Texture animation clock in ticks: player.f_19797_ plus the partial tick,
                        // e.g. 1200 + 0.25 = 1200.25.
                        float animTime = (float)player.f_19797_ + partialTicks;
                        renderCubes(stack, geo, poseStack, buffer, packedLight, renderTexture, def.getBoneEmission(), def.getBoneTextures(), def.getBoneTextureAnim(), def.isBoneEmissionBlur(), def.isBoneEmissionClamp(), def.getBoneEmissionStrength(), def.getTextureAnimFrames(), def.getTextureAnimFrameTime(), def.getTextureAnimFrameHeight(), def.getTexturePixelWidth(), def.getTexturePixelHeight(), animTime, partialTicks, def, arm, interactionHand, internalTransform, flipNormalsX);
                    } else {
                        ModelPart root = geo.getRoot();
                        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(renderTexture));
                        root.m_104301_(poseStack, consumer, packedLight, OverlayTexture.f_118083_);
                    }

                    poseStack.m_85849_();
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Applies the definition's per-arm display transform as a translation in pixels scaled by
     * MODEL_UNIT, then rotations about X, Y and Z in degrees, then a scale. When the definition
     * has none, it falls back to the stack's resource-pack or model transform. For the left arm, X
     * translation and the Y and Z rotations are negated, mirroring the right-hand values. For
     * example, transX 4 becomes 0.25 on the right and -0.25 on the left.
     */
    private static void applyDisplayTransform(BedrockItemDefinition def, ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack) {
        BedrockItemDefinition.DisplayTransform transform = def.getDisplayTransform(arm);
        if (transform == null) {
            applyVanillaDisplayTransform(stack, player, arm, poseStack);
        } else {
            float tx = transform.transX * MODEL_UNIT;
            float ty = transform.transY * MODEL_UNIT;
            float tz = transform.transZ * MODEL_UNIT;
            float rx = transform.rotX;
            float ry = transform.rotY;
            float rz = transform.rotZ;
            if (arm == HumanoidArm.LEFT) {
                tx = -tx;
                ry = -ry;
                rz = -rz;
            }

            poseStack.m_252880_(tx, ty, tz);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rx));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(ry));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(rz));
            poseStack.m_85841_(transform.scaleX, transform.scaleY, transform.scaleZ);
        }
    }

    /**
     * Applies the same values as applyDisplayTransform in the same translate, rotate, scale order,
     * but to a Matrix4f, with the degrees converted to radians for rotateXYZ. A null matrix is
     * ignored. When no stock transform exists, or one of its vectors is null, the matrix is left
     * unchanged, exactly as the pose-stack path leaves the stack.
     */
    private static void applyDisplayTransformMatrix(BedrockItemDefinition def, ItemStack stack, LocalPlayer player, HumanoidArm arm, Matrix4f matrix) {
        if (matrix != null) {
            BedrockItemDefinition.DisplayTransform transform = def.getDisplayTransform(arm);
            if (transform == null) {
                ItemDisplayContext context = arm == HumanoidArm.LEFT ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
                // Uses the same lookup as the pose-stack path, so both get an identical transform
                // for this stack and hand.
                ItemTransform vanilla = resolveDisplayTransform(stack, context, player);
                if (vanilla == null) {
                    return;
                }

                Vector3f rotation = vanilla.f_111755_;
                Vector3f translation = vanilla.f_111756_;
                Vector3f scale = vanilla.f_111757_;
                if (rotation == null || translation == null || scale == null) {
                    return;
                }

                matrix.translate(translation.x() * MODEL_UNIT, translation.y() * MODEL_UNIT, translation.z() * MODEL_UNIT);
                matrix.rotateXYZ((float)Math.toRadians(rotation.x()), (float)Math.toRadians(rotation.y()), (float)Math.toRadians(rotation.z()));
                matrix.scale(scale.x(), scale.y(), scale.z());
            } else {
                float tx = transform.transX * MODEL_UNIT;
                float ty = transform.transY * MODEL_UNIT;
                float tz = transform.transZ * MODEL_UNIT;
                float rx = transform.rotX;
                float ry = transform.rotY;
                float rz = transform.rotZ;
                if (arm == HumanoidArm.LEFT) {
                    tx = -tx;
                    ry = -ry;
                    rz = -rz;
                }

                matrix.translate(tx, ty, tz);
                matrix.rotateXYZ((float)Math.toRadians((double)rx), (float)Math.toRadians((double)ry), (float)Math.toRadians((double)rz));
                matrix.scale(transform.scaleX, transform.scaleY, transform.scaleZ);
            }
        }
    }

    /**
     * Fallback when the definition has no transform for this arm: it takes the first-person
     * context matching the arm. It applies translation (pixels to units), then X, Y and Z
     * rotation, then scale. Nothing is applied for an empty stack, a missing player or arm, a null
     * transform, or a transform with a null vector.
     */
    private static void applyVanillaDisplayTransform(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack) {
        if (stack != null && !stack.m_41619_() && player != null && arm != null) {
            ItemDisplayContext context = arm == HumanoidArm.LEFT ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
            ItemTransform vanilla = resolveDisplayTransform(stack, context, player);
            if (vanilla == null) {
                return;
            }

            Vector3f rotation = vanilla.f_111755_;
            Vector3f translation = vanilla.f_111756_;
            Vector3f scale = vanilla.f_111757_;
            if (rotation != null && translation != null && scale != null) {
                poseStack.m_252880_(translation.x() * MODEL_UNIT, translation.y() * MODEL_UNIT, translation.z() * MODEL_UNIT);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(rotation.x()));
                poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation.y()));
                poseStack.m_252781_(Axis.f_252403_.m_252977_(rotation.z()));
                poseStack.m_85841_(scale.x(), scale.y(), scale.z());
            }
        }
    }

    /**
     * Resource-pack transforms take priority. The stack's baked model is consulted only when
     * ResourcePackItemTransformResolver returns null. Returns null for an empty stack or a missing
     * context.
     */
    private static ItemTransform resolveDisplayTransform(ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        if (stack != null && !stack.m_41619_() && context != null) {
            ItemTransform resourcePack = ResourcePackItemTransformResolver.resolve(stack, context);
            return resourcePack != null ? resourcePack : resolveVanillaTransform(stack, context, entity);
        } else {
            return null;
        }
    }

    /**
     * Fetches the baked model for the stack through the client and returns its transform for
     * context. It returns null when the client, model or transform set is missing, or when the
     * lookup throws. UseAnimationSuppressor is forced on during the lookup and restored to its
     * previous state in finally. That restore runs for the early returns inside try and for
     * swallowed exceptions alike.
     */
    private static ItemTransform resolveVanillaTransform(ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        if (stack != null && !stack.m_41619_() && context != null && entity != null) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) {
                return null;
            } else {
                boolean prevForced = UseAnimationSuppressor.isForced();
                UseAnimationSuppressor.force(true);

                ItemTransform result;
                try {
                    BakedModel model = mc.m_91291_().m_174264_(stack, entity.m_9236_(), entity, 0);
                    if (model != null) {
                        ItemTransforms transforms = model.m_7442_();
                        ItemTransform transform;
                        if (transforms != null) {
                            transform = transforms.m_269404_(context);
                            return transform;
                        }

                        transform = null;
                        return transform;
                    }

                    return null;
                } catch (Throwable ignored) {
                    result = null;
                } finally {
                    UseAnimationSuppressor.force(prevForced);
                }

                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * Maps a physical arm to a hand. When m_5737_ reports RIGHT, the right arm is MAIN_HAND and
     * the left is OFF_HAND; for any other value the mapping is reversed. A missing player or arm
     * yields MAIN_HAND. In this file the hand is read only by the slime deformation sample.
     */
    private static InteractionHand resolveInteractionHand(LocalPlayer player, HumanoidArm arm) {
        if (player != null && arm != null) {
            boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
            return arm == HumanoidArm.RIGHT ? (mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND) : (mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        } else {
            return InteractionHand.MAIN_HAND;
        }
    }

    /**
     * Works in three phases whose order matters. First, each bone gets a physics-adjusted world
     * matrix in adjustedWorldByBone and a full render-space matrix for particles. Second, each
     * bone with cubes and a texture is drawn. Third, emissive bones are drawn again, optionally
     * with a blur copy, after all base geometry. Particles are emitted after phase one and
     * rendered last. A bone without a ModelPart gets no matrix and is skipped by both draw passes.
     */
    private static void renderCubes(ItemStack stack, BedrockItemGeoModel geo, PoseStack poseStack, MultiBufferSource buffer, int packedLight, ResourceLocation texture, Map<String, Integer> boneEmission, Map<String, ResourceLocation> boneTextures, Map<String, BedrockItemDefinition.TextureAnimSpec> boneTextureAnim, boolean emissiveBlur, boolean emissiveClamp, int emissiveStrength, int textureAnimFrames, int textureAnimFrameTime, int textureAnimFrameHeight, int texturePixelWidth, int texturePixelHeight, float animTime, float partialTicks, BedrockItemDefinition def, HumanoidArm arm, InteractionHand interactionHand, Matrix4f internalTransform, boolean flipNormalsX) {
        Map<String, ModelPart> parts = geo.getParts();
        Map<String, String> parentByBone = geo.getParentByBone();
        Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = geo.getCubesByBone();
        // The pufferfish check wins: a rig that matches both shapes never receives axolotl
        // feedback.
        boolean pufferModel = isPufferModel(parts);
        boolean axolModel = !pufferModel && isAxolModel(parts, cubesByBone);
        Map<String, Matrix4f> matrixCache = new HashMap();
        // These anchors pivot feedback around the head, body or fish bone. matrixCache is shared
        // with the per-bone pass, so each world matrix is composed at most once per call.
        Matrix4f headWorld = axolModel ? computeWorldMatrix("head", parts, parentByBone, matrixCache) : null;
        Matrix4f bodyWorld = axolModel ? computeWorldMatrix("body", parts, parentByBone, matrixCache) : null;
        Matrix4f fishWorld = pufferModel ? computeWorldMatrix("fish", parts, parentByBone, matrixCache) : null;
        int texW = geo.getTextureWidth();
        int texH = geo.getTextureHeight();
        // A missing emission map means no bone glows.
        Map<String, Integer> emissionByBone = boneEmission == null ? Map.of() : boneEmission;
        // Strength is a percentage limited to 0..1 through Mth.m_14036_. At 100 or more emission
        // is full, at 50 both base intensity and extra glow are halved, and at 0 or less no
        // emissive pass runs.
        float strengthScale = Mth.m_14036_((float)emissiveStrength / 100.0F, 0.0F, 1.0F);
        // Static bone textures overlaid with the textures this stack's dynamic specs choose, such
        // as an axolotl variant texture.
        Map<String, ResourceLocation> texturesByBone = mergeDynamicBoneTextures(stack, def, boneTextures);
        // Per-call cache of bone to resolved texture, filled by resolveBoneTexture and shared by
        // the base and emissive passes.
        Map<String, ResourceLocation> resolvedTextureByBone = new HashMap();
        Map<String, BedrockItemDefinition.TextureAnimSpec> animByBone = boneTextureAnim == null ? Map.of() : boneTextureAnim;
        boolean shaderPackInUse = isShaderPackInUse();
        // A listed bone is camera-culled only when neither it nor any ancestor carries a physics
        // spec.
        Set<String> cameraTransparentBones = def != null ? def.getCameraTransparentBones() : Set.of();
        // Combines the definition's specs with the ones ToolTuning supplies for this stack. A bone
        // named in both gets previous.merge(specific).
        Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics = mergeBonePhysics(def != null ? def.getBonePhysics() : null, ToolTuning.getSpecificBonePhysics(stack));
        Set<String> noPhysicsBones = null;
        PunchyTuningConfig.CustomAnimationEntry activeEntry;
        // The active animation entry's disable_physics_bones list replaces the definition's set
        // entirely. It does so even when every entry is blank and the resulting set is empty.
        // Names are trimmed.
        if (arm != null && (activeEntry = BedrockItemAnimationManager.getActiveEntry(arm)) != null && activeEntry.disable_physics_bones != null) {
            noPhysicsBones = new HashSet();

            for (String bone : activeEntry.disable_physics_bones) {
                if (bone != null && !bone.isBlank()) {
                    noPhysicsBones.add(bone.trim());
                }
            }
        }

        if (noPhysicsBones == null) {
            noPhysicsBones = def != null ? def.getDisablePhysicsBones() : Set.of();
        }

        // Built only when some bone opts out of physics. It prefers the arm's current physics
        // delta and otherwise inverts the last matrix the pendulum applied. When neither exists,
        // no bone is compensated.
        Matrix4f pendulumRemoval = null;
        if (noPhysicsBones != null && !noPhysicsBones.isEmpty() && arm != null) {
            Matrix4f physicsDelta = BedrockItemSystem.getCurrentPhysicsDelta(arm);
            if (physicsDelta != null) {
                pendulumRemoval = new Matrix4f(physicsDelta);
            } else {
                Matrix4f last = PendulumPhysics.get().getLastAppliedMatrix(arm);
                if (last != null) {
                    Matrix4f inverted = new Matrix4f(last);
                    pendulumRemoval = inverted.invert();
                }
            }
        }

        // Re-express the physics removal in the model's internal space.
        Matrix4f internal = internalTransform != null ? new Matrix4f(internalTransform) : new Matrix4f();
        // Assumes internalTransform is invertible, which holds while no display scale is zero.
        Matrix4f internalInv = (new Matrix4f(internal)).invert();
        Matrix4f physicsNormalRemoval = null;
        if (pendulumRemoval != null) {
            // The product pose · internal⁻¹ · removal · internal equals inserting the removal just
            // outside the model steps recorded in internal.
            physicsNormalRemoval = (new Matrix4f(internalInv)).mul(pendulumRemoval).mul(internal);
        }

        // The upper 3x3 of the same product, multiplied into the normal matrix wherever the 4x4
        // goes into the position matrix.
        Matrix3f removalNormal = physicsNormalRemoval == null ? null : new Matrix3f(physicsNormalRemoval);
        BedrockAxolPhysicsStateMachine.FeedbackPose axolPose = null;
        BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose = null;
        // Axolotl feedback needs the definition to opt in. An identity pose is dropped, so bones
        // keep their plain world matrices.
        if (def != null && def.isPhysicsFeedbackEnabled() && axolModel) {
            axolPose = BedrockItemSystem.get().getAxolPhysicsPose(arm, partialTicks);
            if (axolPose != null && axolPose.isIdentity()) {
                axolPose = null;
            }
        }

        // Fetched for pufferfish-shaped rigs and also for any model with a creature-physics spec,
        // because computeCustomBonePhysicsDelta uses the pose for those bones.
        if (def != null && (pufferModel || hasCreatureBonePhysics(bonePhysics))) {
            pufferPose = BedrockItemSystem.get().getPufferPhysicsPose(arm, partialTicks);
            if (pufferPose != null && pufferPose.isIdentity()) {
                pufferPose = null;
            }
        }

        // The entries are copied once so that the base and emissive passes both walk the bones in
        // the same order.
        List<Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>>> entries = new ArrayList(cubesByBone.entrySet());
        Map<String, Matrix4f> adjustedWorldByBone = new HashMap();
        Map<String, Boolean> suppressPhysicsByBone = new HashMap();
        Map<String, Matrix4f> renderBoneTransforms = new HashMap();
        // Snapshot of the pose matrix taken before any per-bone multiplication: the caller's pose
        // times the model steps from render. It serves as the pendulum reference and as the prefix
        // of every particle matrix.
        Matrix4f renderRoot = new Matrix4f(poseStack.m_85850_().m_252922_());
        // Includes bones that have only parts or only cubes, parts first, with duplicates removed
        // in first-seen order.
        Set<String> particleBoneNames = new LinkedHashSet(parts.keySet());
        particleBoneNames.addAll(cubesByBone.keySet());
        Iterator iterator = particleBoneNames.iterator();

        // Phase one: once the names run out, particles are emitted and control drops into the draw
        // loops; until then each name gets its adjusted matrix.
        while(true) {
            String boneName;
            Matrix4f world;
            do {
                if (!iterator.hasNext()) {
                    // Appends ToolTuning's particle emitters after the definition's own effects.
                    List<String> compatParticleEffects = ToolTuning.getParticleEmitters(stack);
                    ModelPartsParticleSystem.setRenderRoot(arm, poseStack.m_85850_().m_252922_());
                    List<String> definitionParticleEffects = mergeParticleEffects(def == null ? List.of() : def.getDefinitionParticleEffects(), compatParticleEffects);
                    // Runs only after every bone's render-space matrix is in renderBoneTransforms.
                    ModelPartsParticleSystem.emitDefinitionForRenderBones(Minecraft.m_91087_(), arm, renderBoneTransforms, definitionParticleEffects);
                    ModelPartsParticleSystem.emitPendingForRenderBones(Minecraft.m_91087_(), arm, renderBoneTransforms);
                    iterator = entries.iterator();

                    // Phase two, the base pass: each bone with cubes and a texture is drawn at
                    // packedLight with full colour and alpha.
                    while(true) {
                        Map.Entry entry;
                        List cubes;
                        ResourceLocation boneTexture;
                        do {
                            if (!iterator.hasNext()) {
                                iterator = entries.iterator();

                                // Phase three, the emissive pass, reached only after all base
                                // geometry has been queued.
                                while(true) {
                                    int emission;
                                    do {
                                        if (!iterator.hasNext()) {
                                            ModelPartsParticleSystem.renderForArm(Minecraft.m_91087_(), arm, buffer, poseStack, packedLight);
                                            return;
                                        }

                                        // Skips a bone when it has no cubes, an emission of 0 or
                                        // less, or no texture.
                                        entry = (Map.Entry)iterator.next();
                                        boneName = (String)entry.getKey();
                                        cubes = (List)entry.getValue();
                                    } while(boneName == null || cubes == null || cubes.isEmpty() || (emission = getBoneEmission(emissionByBone, boneName)) <= 0 || (boneTexture = resolveBoneTexture(boneName, texturesByBone, parentByBone, resolvedTextureByBone, texture)) == null);

                                    // With a shader pack active, the type comes from the texture
                                    // alone and is not cached. Otherwise the cached type for this
                                    // texture and flag pair is used.
                                    RenderType emissiveRenderType = emissiveOverlay(boneTexture, emissiveBlur, emissiveClamp, shaderPackInUse);
                                    TextureAnim anim = resolveAnimForBone((BedrockItemDefinition.TextureAnimSpec)animByBone.get(boneName), textureAnimFrames, textureAnimFrameTime, textureAnimFrameHeight, def, boneTexture, texW, texH, animTime);
                                    Matrix4f adjustedWorld = (Matrix4f)adjustedWorldByBone.get(boneName);
                                    if (adjustedWorld != null) {
                                        boolean suppressBonePhysics = Boolean.TRUE.equals(suppressPhysicsByBone.get(boneName));
                                        // Example: emission 58 at strength 100 gives base
                                        // intensity 1 and extra glow 43/85 ≈ 0.506. Emission 8
                                        // gives 8/15 ≈ 0.533 and no extra glow.
                                        float baseIntensity = emissionToBaseIntensity(emission) * strengthScale;
                                        float extraGlow = emissionToExtraGlow(emission) * strengthScale;
                                        if (baseIntensity > 0.0F || extraGlow > 0.0F) {
                                            // Base intensity is capped at 1, so any brightness
                                            // beyond that shows only in the blur copy.
                                            float colorScale = Math.min(1.0F, baseIntensity);
                                            // Uses the same matrix order as the base pass: the
                                            // optional physics removal, then the bone world
                                            // matrix, on both the position and normal matrices.
                                            // This keeps the glow on top of the base quads.
                                            poseStack.m_85836_();
                                            if (physicsNormalRemoval != null && suppressBonePhysics) {
                                                poseStack.m_85850_().m_252922_().mul(physicsNormalRemoval);
                                                poseStack.m_85850_().m_252943_().mul(removalNormal);
                                            }

                                            poseStack.m_85850_().m_252922_().mul(adjustedWorld);
                                            Matrix3f boneNormal3 = new Matrix3f(adjustedWorld);
                                            poseStack.m_85850_().m_252943_().mul(boneNormal3);
                                            boolean cameraTransparent = findBonePhysicsSpec(boneName, bonePhysics, parentByBone) == null && isCameraTransparentBone(boneName, parentByBone, cameraTransparentBones);
                                            VertexConsumer emissiveConsumer = buffer.m_6299_(emissiveRenderType);
                                            PoseStack.Pose emissivePose = poseStack.m_85850_();
                                            Iterator emissiveIterator = cubes.iterator();

                                            while(emissiveIterator.hasNext()) {
                                                BedrockItemGeoModel.BedrockCube cube = (BedrockItemGeoModel.BedrockCube)emissiveIterator.next();
                                                // Emissive quads use the fixed light value 15728880
                                                // in place of packedLight, colour scaled by
                                                // intensity, and full alpha.
                                                renderCubeFaces(emissivePose, emissiveConsumer, cube, 15728880, texW, texH, colorScale, 1.0F, anim, flipNormalsX, cameraTransparent);
                                            }

                                            poseStack.m_85849_();
                                            // Example blur values: with extra glow 0.506,
                                            // glowBoost = 1.759, blurScale ≈ 1.12, blurColor =
                                            // min(1, colour × 0.802) and blurAlpha ≈ 0.704. With
                                            // no extra glow they are 1.08, colour × 0.6 and 0.4.
                                            if (emissiveBlur) {
                                                float glowBoost = 1.0F + extraGlow * 1.5F;
                                                float blurScale = EMISSIVE_BLUR_SCALE + extraGlow * 0.08F;
                                                float blurColor = Math.min(1.0F, colorScale * (EMISSIVE_BLUR_COLOR + extraGlow * 0.4F));
                                                float blurAlpha = Math.min(1.0F, EMISSIVE_BLUR_ALPHA * glowBoost);
                                                poseStack.m_85836_();
                                                if (physicsNormalRemoval != null && suppressBonePhysics) {
                                                    poseStack.m_85850_().m_252922_().mul(physicsNormalRemoval);
                                                    poseStack.m_85850_().m_252943_().mul(removalNormal);
                                                }

                                                poseStack.m_85850_().m_252922_().mul(adjustedWorld);
                                                Matrix3f boneNormalBlur3 = new Matrix3f(adjustedWorld);
                                                poseStack.m_85850_().m_252943_().mul(boneNormalBlur3);
                                                // The scale comes after the bone matrix, so the copy
                                                // grows about the bone's local origin, not the model
                                                // origin.
                                                poseStack.m_85841_(blurScale, blurScale, blurScale);
                                                VertexConsumer blurConsumer = buffer.m_6299_(emissiveRenderType);
                                                PoseStack.Pose blurPose = poseStack.m_85850_();
                                                Iterator blurIterator = cubes.iterator();

                                                while(blurIterator.hasNext()) {
                                                    BedrockItemGeoModel.BedrockCube cube = (BedrockItemGeoModel.BedrockCube)blurIterator.next();
                                                    renderCubeFaces(blurPose, blurConsumer, cube, 15728880, texW, texH, blurColor, blurAlpha, anim, flipNormalsX, cameraTransparent);
                                                }

                                                poseStack.m_85849_();
                                            }
                                        }
                                    }
                                }
                            }

                            entry = (Map.Entry)iterator.next();
                            boneName = (String)entry.getKey();
                            cubes = (List)entry.getValue();
                        } while(boneName == null || cubes == null || cubes.isEmpty() || (boneTexture = resolveBoneTexture(boneName, texturesByBone, parentByBone, resolvedTextureByBone, texture)) == null);

                        // Uses the same RenderType factory as the ModelPart fallback in render,
                        // applied to the bone's resolved texture.
                        RenderType baseRenderType = RenderType.m_110473_(boneTexture);
                        // A bone-level animation spec overrides the definition defaults. The
                        // texture's pixel size is looked up for the texture this bone actually
                        // uses.
                        TextureAnim anim = resolveAnimForBone((BedrockItemDefinition.TextureAnimSpec)animByBone.get(boneName), textureAnimFrames, textureAnimFrameTime, textureAnimFrameHeight, def, boneTexture, texW, texH, animTime);
                        Matrix4f adjustedWorld = (Matrix4f)adjustedWorldByBone.get(boneName);
                        if (adjustedWorld != null) {
                            boolean suppressBonePhysics = Boolean.TRUE.equals(suppressPhysicsByBone.get(boneName));
                            poseStack.m_85836_();
                            // Suppressed bones get the physics removal ahead of their world
                            // matrix, in the position and normal matrices alike.
                            if (physicsNormalRemoval != null && suppressBonePhysics) {
                                poseStack.m_85850_().m_252922_().mul(physicsNormalRemoval);
                                poseStack.m_85850_().m_252943_().mul(removalNormal);
                            }

                            poseStack.m_85850_().m_252922_().mul(adjustedWorld);
                            Matrix3f boneNormal2 = new Matrix3f(adjustedWorld);
                            poseStack.m_85850_().m_252943_().mul(boneNormal2);
                            // Bones covered by a physics spec are never camera-culled, even when
                            // listed as camera-transparent.
                            boolean cameraTransparent = findBonePhysicsSpec(boneName, bonePhysics, parentByBone) == null && isCameraTransparentBone(boneName, parentByBone, cameraTransparentBones);
                            VertexConsumer baseConsumer = buffer.m_6299_(baseRenderType);
                            PoseStack.Pose basePose = poseStack.m_85850_();
                            Iterator baseIterator = cubes.iterator();

                            while(baseIterator.hasNext()) {
                                BedrockItemGeoModel.BedrockCube cube = (BedrockItemGeoModel.BedrockCube)baseIterator.next();
                                renderCubeFaces(basePose, baseConsumer, cube, packedLight, texW, texH, 1.0F, 1.0F, anim, flipNormalsX, cameraTransparent);
                            }

                            poseStack.m_85849_();
                        }
                    }
                }

                boneName = (String)iterator.next();
            } while(boneName == null);

            // Returns null when the name has no ModelPart. Such a bone gets no entry and is
            // skipped by both draw passes.
            world = computeWorldMatrix(boneName, parts, parentByBone, matrixCache);
            if (world == null) {
                continue;
            }

            // Suppression covers the named bone and every descendant within the 64-step walk.
            boolean suppressBone = noPhysicsBones != null && isPendulumSuppressed(boneName, parentByBone, noPhysicsBones);
            Matrix4f adjustedWorld = world;
            // Physics layers are applied in a fixed order: axolotl feedback, then pufferfish
            // feedback, then custom per-bone physics. Each layer starts from the previous result.
            if (axolPose != null) {
                adjustedWorld = applyAxolPhysicsIfNeeded(adjustedWorld, boneName, axolPose, parentByBone, headWorld, bodyWorld);
            }

            if (pufferPose != null) {
                adjustedWorld = applyPufferPhysicsIfNeeded(adjustedWorld, boneName, pufferPose, parentByBone, fishWorld);
            }

            adjustedWorld = applyCustomBonePhysicsIfNeeded(adjustedWorld, boneName, bonePhysics, renderRoot, parts, parentByBone, matrixCache, pufferPose, arm, interactionHand, partialTicks);
            adjustedWorldByBone.put(boneName, adjustedWorld);
            suppressPhysicsByBone.put(boneName, suppressBone);
            // Builds renderRoot · removal (when suppressed) · adjustedWorld, the same product the
            // draw passes form on the pose stack, for the particle system.
            Matrix4f finalMatrix = new Matrix4f(renderRoot);
            if (physicsNormalRemoval != null && suppressBone) {
                finalMatrix.mul(physicsNormalRemoval);
            }

            finalMatrix.mul(adjustedWorld);
            renderBoneTransforms.put(boneName, finalMatrix);
        }
    }

    /**
     * Applies axolotl feedback to one bone. The fish bone is untouched. Head-chain bones get H · F
     * · H⁻¹ · world, which moves them in the head's own frame, and a bone under both head and body
     * counts as head. Body-chain bones are handled the same way around the body, and leg1, leg2,
     * leg4 and leg5 also get their own transform in their local frame. Other AXOL_PHYSICS_BONES
     * bones get only their own transform post-multiplied, and every other bone is returned
     * unchanged.
     */
    private static Matrix4f applyAxolPhysicsIfNeeded(Matrix4f world, String boneName, BedrockAxolPhysicsStateMachine.FeedbackPose axolPose, Map<String, String> parentByBone, Matrix4f headWorld, Matrix4f bodyWorld) {
        if (world != null && axolPose != null && boneName != null) {
            if ("fish".equals(boneName)) {
                return world;
            } else {
                boolean inHeadRig = headWorld != null && ("head".equals(boneName) || isBoneOrDescendantOf(boneName, "head", parentByBone));
                Matrix4f inverse;
                Matrix4f feedback;
                if (inHeadRig) {
                    feedback = buildAxolPhysicsTransform("head", axolPose);
                    inverse = (new Matrix4f(headWorld)).invert();
                    Matrix4f adjust = (new Matrix4f(headWorld)).mul(feedback).mul(inverse);
                    return adjust.mul(world);
                } else {
                    boolean inBodyRig = bodyWorld != null && ("body".equals(boneName) || isBoneOrDescendantOf(boneName, "body", parentByBone));
                    if (inBodyRig) {
                        feedback = buildAxolPhysicsTransform("body", axolPose);
                        inverse = (new Matrix4f(bodyWorld)).invert();
                        Matrix4f adjust = (new Matrix4f(bodyWorld)).mul(feedback).mul(inverse);
                        Matrix4f adjusted = adjust.mul(world);
                        if ("leg1".equals(boneName) || "leg2".equals(boneName) || "leg4".equals(boneName) || "leg5".equals(boneName)) {
                            Matrix4f legTransform = buildAxolPhysicsTransform(boneName, axolPose);
                            adjusted.mul(legTransform);
                        }

                        return adjusted;
                    } else if (!AXOL_PHYSICS_BONES.contains(boneName)) {
                        return world;
                    } else {
                        Matrix4f limbTransform = buildAxolPhysicsTransform(boneName, axolPose);
                        return (new Matrix4f(world)).mul(limbTransform);
                    }
                }
            }
        } else {
            return world;
        }
    }

    /**
     * Builds translate · rotateXYZ(pitch, yaw, roll) · scale for one axolotl bone, with
     * multipliers damping the shared pose. The head gets 1.6575× roll and 0.975× pitch, a reversed
     * walk roll, 31.2° of roll per unit of X translation, and an X shift from walk pitch. The body
     * group responds at roughly half strength, and its negative pitch is cut further. The legs add
     * an arm-raise lift. The tail is weak. Any other bone uses factor 1 with half walk roll.
     */
    private static Matrix4f buildAxolPhysicsTransform(String boneName, BedrockAxolPhysicsStateMachine.FeedbackPose axolPose) {
        float tyMul = 1.0F;
        float tzMul = 1.0F;
        float pitchMul = 1.0F;
        float rollMul = 1.0F;
        float scaleMul = 1.0F;
        float extraPitch = 0.0F;
        float extraYaw = 0.0F;
        float extraRoll = 0.0F;
        float extraTranslateX = 0.0F;
        float extraTranslateZ = 0.0F;
        float impactWave = axolPose.impactWave();
        float armGate = axolPose.armRaiseGate();
        axolPose.landingPunch();
        float walkPitch = axolPose.walkPitchDeg();
        float walkRollMul = 0.5F;
        if ("head".equals(boneName)) {
            tyMul = 1.0F;
            tzMul = 1.0F;
            pitchMul = 0.975F;
            rollMul = 1.6575F;
            scaleMul = 0.45F;
            walkRollMul = -0.5F;
            extraTranslateX = -walkPitch * 0.035F;
            extraRoll += axolPose.translateXUnits() * 31.2F;
        } else if (!"body".equals(boneName) && !"legs_front".equals(boneName) && !"legs_rear".equals(boneName)) {
            if (!"leg1".equals(boneName) && !"leg2".equals(boneName) && !"leg4".equals(boneName) && !"leg5".equals(boneName)) {
                if ("tail".equals(boneName)) {
                    tyMul = 0.35F;
                    tzMul = 0.3F;
                    pitchMul = 0.45F;
                    rollMul = 0.55F;
                    scaleMul = 0.25F;
                }
            } else {
                tyMul = 0.25F;
                tzMul = 0.2F;
                pitchMul = 0.25F;
                rollMul = 0.3F;
                scaleMul = 0.2F;
                // side is +1 for leg1 and leg4 and -1 for leg2 and leg5. With armGate 0.5 a leg
                // gets 12° of pitch, ±9° of yaw and a 0.04 forward shift.
                float side = !"leg2".equals(boneName) && !"leg5".equals(boneName) ? 1.0F : -1.0F;
                extraPitch = 24.0F * armGate;
                extraYaw = 18.0F * armGate * side;
                extraRoll = 12.0F * impactWave * armGate * side;
                extraTranslateZ = 0.08F * armGate;
            }
        } else {
            tyMul = 0.65F;
            tzMul = 0.6F;
            pitchMul = 0.4F;
            rollMul = 0.55F;
            scaleMul = 0.35F;
            walkRollMul = 0.3F;
            extraRoll += axolPose.translateXUnits() * 12.0F;
        }

        float tx = axolPose.translateXUnits();
        // highFallLiftUnits is added unscaled to every bone's Y translation.
        float ty = axolPose.translateYUnits() * tyMul + axolPose.highFallLiftUnits();
        float tz = axolPose.translateZUnits() * tzMul;
        float pitchBase = axolPose.pitchDeg();
        // Example: body pitchDeg -10 becomes -3.2 here and -1.28 after the 0.4 multiplier.
        // Positive pitch is not cut.
        if (("body".equals(boneName) || "legs_front".equals(boneName) || "legs_rear".equals(boneName)) && pitchBase < 0.0F) {
            pitchBase *= 0.32F;
        }

        float pitch = pitchBase * pitchMul + extraPitch;
        float yaw = extraYaw;
        float roll = axolPose.rollDeg() * rollMul + walkPitch * walkRollMul + extraRoll;
        // Only the deviation from 1 is damped. A head with scaleX 1.2 gets 1 + 0.2 × 0.45 = 1.09.
        float sx = 1.0F + (axolPose.scaleX() - 1.0F) * scaleMul;
        float sy = 1.0F + (axolPose.scaleY() - 1.0F) * scaleMul;
        float sz = 1.0F + (axolPose.scaleZ() - 1.0F) * scaleMul;
        return (new Matrix4f()).translate(extraTranslateX + tx, ty, tz + extraTranslateZ).rotateXYZ((float)Math.toRadians((double)pitch), (float)Math.toRadians((double)yaw), (float)Math.toRadians((double)roll)).scale(sx, sy, sz);
    }

    /**
     * Applies pufferfish feedback only to fish and its descendants. The base transform is
     * conjugated by the fish matrix so that it acts in the fish's frame, and this step is skipped
     * when no fish matrix exists. Fin bones then get their fin transform in their own frame. A
     * descendant of a fin gets the transform of the first fin name it descends from, checked in
     * the order right_fin, fin_right, left_fin, fin_left.
     */
    private static Matrix4f applyPufferPhysicsIfNeeded(Matrix4f world, String boneName, BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose, Map<String, String> parentByBone, Matrix4f fishWorld) {
        if (world != null && boneName != null && pufferPose != null) {
            boolean underFish = isBoneOrDescendantOf(boneName, "fish", parentByBone);
            if (!underFish) {
                return world;
            } else {
                Matrix4f adjusted = new Matrix4f(world);
                if (fishWorld != null) {
                    Matrix4f base = buildPufferBaseTransform(pufferPose);
                    Matrix4f invFish = (new Matrix4f(fishWorld)).invert();
                    Matrix4f adjust = (new Matrix4f(fishWorld)).mul(base).mul(invFish);
                    adjusted = adjust.mul(adjusted);
                }

                if (isPufferFinBone(boneName)) {
                    Matrix4f finBase = buildPufferFinTransform(boneName, pufferPose);
                    adjusted.mul(finBase);
                    return adjusted;
                } else {
                    String finAnchor = null;
                    if (isBoneOrDescendantOf(boneName, "right_fin", parentByBone)) {
                        finAnchor = "right_fin";
                    } else if (isBoneOrDescendantOf(boneName, "fin_right", parentByBone)) {
                        finAnchor = "fin_right";
                    } else if (isBoneOrDescendantOf(boneName, "left_fin", parentByBone)) {
                        finAnchor = "left_fin";
                    } else if (isBoneOrDescendantOf(boneName, "fin_left", parentByBone)) {
                        finAnchor = "fin_left";
                    }

                    if (finAnchor != null) {
                        Matrix4f finBase = buildPufferFinTransform(finAnchor, pufferPose);
                        adjusted.mul(finBase);
                    }

                    return adjusted;
                }
            }
        } else {
            return world;
        }
    }

    /**
     * Walks the bone's ancestry root-first. For each bone with a non-empty spec, it derives a
     * world-space delta and premultiplies it onto the result. accumulatedDelta carries the
     * ancestors' deltas, so a child is solved against its parent's already moved frame. For
     * example, with specs on arm and hook in root → arm → hook, the hook ends as Dhook · Darm ·
     * world, where Dhook was solved from Darm · hookWorld.
     */
    private static Matrix4f applyCustomBonePhysicsIfNeeded(Matrix4f world, String boneName, Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics, Matrix4f renderRoot, Map<String, ModelPart> parts, Map<String, String> parentByBone, Map<String, Matrix4f> matrixCache, BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose, HumanoidArm arm, InteractionHand hand, float partialTicks) {
        if (world != null && boneName != null && bonePhysics != null && !bonePhysics.isEmpty()) {
            List<String> lineage = collectBoneLineage(boneName, parentByBone);
            if (lineage.isEmpty()) {
                return world;
            } else {
                Matrix4f adjusted = new Matrix4f(world);
                Matrix4f accumulatedDelta = new Matrix4f();
                Iterator lineageIterator = lineage.iterator();

                while(lineageIterator.hasNext()) {
                    String currentBone = (String)lineageIterator.next();
                    BedrockItemDefinition.BonePhysicsSpec spec = (BedrockItemDefinition.BonePhysicsSpec)bonePhysics.get(currentBone);
                    if (spec != null && !spec.isEmpty()) {
                        Matrix4f baseWorld = computeWorldMatrix(currentBone, parts, parentByBone, matrixCache);
                        if (baseWorld != null) {
                            Matrix4f inheritedWorld = (new Matrix4f(accumulatedDelta)).mul(baseWorld);
                            Matrix4f delta = computeCustomBonePhysicsDelta(inheritedWorld, baseWorld, renderRoot, spec, pufferPose, arm, hand, partialTicks, currentBone);
                            if (delta != null) {
                                adjusted = (new Matrix4f(delta)).mul(adjusted);
                                accumulatedDelta = (new Matrix4f(delta)).mul(accumulatedDelta);
                            }
                        }
                    }
                }

                return adjusted;
            }
        } else {
            return world;
        }
    }

    /**
     * Returns the world-space delta that turns applicationWorld into its physics-moved version.
     * Creature, slime and pendulum transforms are post-multiplied onto applicationWorld in that
     * order, and the product is multiplied by applicationWorld⁻¹. The pendulum is solved from
     * solverWorld, the unmoved matrix, while the delta is applied relative to applicationWorld,
     * which includes ancestor deltas. Returns null for a missing matrix or an empty spec.
     */
    private static Matrix4f computeCustomBonePhysicsDelta(Matrix4f applicationWorld, Matrix4f solverWorld, Matrix4f renderRoot, BedrockItemDefinition.BonePhysicsSpec spec, BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose, HumanoidArm arm, InteractionHand hand, float partialTicks, String bonePhysicsChannel) {
        if (applicationWorld != null && solverWorld != null && spec != null && !spec.isEmpty()) {
            Matrix4f adjusted = new Matrix4f(applicationWorld);
            if (spec.enableCreaturePhysics() && pufferPose != null) {
                Matrix4f baseTransform = buildPufferBaseTransform(pufferPose, spec);
                adjusted.mul(baseTransform);
            }

            if (spec.enableSlimePhysics()) {
                float deform = SlimeInHandPhysics.get().sampleSlimeBlockDeform(hand, partialTicks);
                // Ignores deformations below 1e-4. Positive values are scaled by slimeFallScale
                // and negative ones by slimeImpactScale, then turned into an equal X/Z scale and a
                // Y scale.
                if (Math.abs(deform) > 1.0E-4F) {
                    if (deform > 0.0F) {
                        deform *= spec.slimeFallScale();
                    } else if (deform < 0.0F) {
                        deform *= spec.slimeImpactScale();
                    }

                    float horizontal = SlimeInHandPhysics.horizontalScaleForDeform(deform);
                    float vertical = SlimeInHandPhysics.verticalScaleForDeform(deform);
                    adjusted.scale(horizontal, vertical, horizontal);
                }
            }

            if (spec.pendulumMode() != null && spec.pendulumMode() != ToolTuning.PhysicsMode.NONE && arm != null) {
                Matrix4f pendulumSolverBasis = new Matrix4f(solverWorld);
                // The pendulum works in render space: renderRoot · solverWorld, or the bare solver
                // matrix when there is no root.
                Matrix4f localReference = renderRoot == null ? pendulumSolverBasis : (new Matrix4f(renderRoot)).mul(pendulumSolverBasis);
                // The pitch already inherited from ancestors is passed to the solver and also
                // subtracted from the spec's angular limits.
                float inheritedPitchDeg = extractInheritedPitchDeg(applicationWorld, solverWorld);
                ToolTuning.PhysicsSettings effectiveSettings = applyRemainingPendulumLimit(spec.pendulumSettings(), inheritedPitchDeg);
                Matrix4f pendulum = PendulumPhysics.get().computeAppliedMatrix(localReference, spec.pendulumMode(), new Vector3f(), effectiveSettings, arm, partialTicks, bonePhysicsChannel, inheritedPitchDeg);
                if (pendulum != null) {
                    adjusted.mul(pendulum);
                }
            }

            return adjusted.mul((new Matrix4f(applicationWorld)).invert());
        } else {
            return null;
        }
    }

    /**
     * Measures how far ancestor physics has tilted a bone. The rotation part of applicationWorld ·
     * solverWorld⁻¹ is applied to +Z, and the elevation of the result is returned in degrees. For
     * example, 30° about X turns +Z into (0, -0.5, 0.866), and atan2(0.5, 0.866) gives 30°.
     * Identical matrices, or a near-zero quaternion, give 0.
     */
    private static float extractInheritedPitchDeg(Matrix4f applicationWorld, Matrix4f solverWorld) {
        if (applicationWorld != null && solverWorld != null) {
            Matrix4f inheritedDelta = (new Matrix4f(applicationWorld)).mul((new Matrix4f(solverWorld)).invert());
            Quaternionf rotation = inheritedDelta.getUnnormalizedRotation(new Quaternionf());
            if (rotation.lengthSquared() < 1.0E-8F) {
                return 0.0F;
            } else {
                rotation.normalize();
                Vector3f forward = rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F));
                float horizontalLen = (float)Math.sqrt((double)(forward.x * forward.x + forward.z * forward.z));
                return (float)Math.toDegrees(Math.atan2((double)(-forward.y), (double)horizontalLen));
            }
        } else {
            return 0.0F;
        }
    }

    /**
     * Shrinks each configured limit by the absolute inherited pitch, never below 0. For example,
     * limit 45 becomes 15 at an inherited -30 and 0 at 50. The changes go into the object returned
     * by settings.copy(), so the passed object's limit fields are untouched. Settings without any
     * limit come back as they are, and null stays null.
     */
    private static ToolTuning.PhysicsSettings applyRemainingPendulumLimit(ToolTuning.PhysicsSettings settings, float inheritedPitchDeg) {
        if (settings == null) {
            return null;
        } else {
            boolean hasAnyLimit = settings.limitDeg != null || settings.limitDegUp != null || settings.limitDegDown != null;
            if (!hasAnyLimit) {
                return settings;
            } else {
                ToolTuning.PhysicsSettings adjusted = settings.copy();
                float consumed = Math.abs(inheritedPitchDeg);
                if (adjusted.limitDeg != null) {
                    adjusted.limitDeg = Math.max(0.0F, adjusted.limitDeg - consumed);
                }

                if (adjusted.limitDegUp != null) {
                    adjusted.limitDegUp = Math.max(0.0F, adjusted.limitDegUp - consumed);
                }

                if (adjusted.limitDegDown != null) {
                    adjusted.limitDegDown = Math.max(0.0F, adjusted.limitDegDown - consumed);
                }

                return adjusted;
            }
        }
    }

    /**
     * Returns the chain from the topmost ancestor down to boneName, e.g. [root, body, fin] for
     * fin. Collection starts at the bone and stops after 64 names, so on a deeper or looping
     * parent map the farthest ancestors are left out.
     */
    private static List<String> collectBoneLineage(String boneName, Map<String, String> parentByBone) {
        if (boneName == null) {
            return List.of();
        } else {
            ArrayList reversed;
            String current = boneName;
            for(reversed = new ArrayList(); current != null && reversed.size() < 64; current = parentByBone != null ? (String)parentByBone.get(current) : null) {
                reversed.add(current);
            }

            Collections.reverse(reversed);
            return reversed;
        }
    }

    /**
     * Returns the nearest spec found on the bone or one of its first 63 ancestors, or null.
     */
    private static BedrockItemDefinition.BonePhysicsSpec findBonePhysicsSpec(String boneName, Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics, Map<String, String> parentByBone) {
        if (boneName != null && bonePhysics != null && !bonePhysics.isEmpty()) {
            int guard;
            String current = boneName;
            for(guard = 0; current != null && guard < 64; ++guard) {
                BedrockItemDefinition.BonePhysicsSpec spec = (BedrockItemDefinition.BonePhysicsSpec)bonePhysics.get(current);
                if (spec != null) {
                    return spec;
                }

                current = parentByBone != null ? (String)parentByBone.get(current) : null;
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * The ToolTuning JSON is always parsed. When both sides are empty the result is an immutable
     * empty map. Otherwise a new map holds the definition specs, with specific specs overriding or
     * merged into them per bone; blank names and null specs are skipped.
     */
    private static Map<String, BedrockItemDefinition.BonePhysicsSpec> mergeBonePhysics(Map<String, BedrockItemDefinition.BonePhysicsSpec> definitionPhysics, JsonElement specificPhysicsJson) {
        Map<String, BedrockItemDefinition.BonePhysicsSpec> parsedSpecific = BedrockItemDefinition.parseBonePhysics(specificPhysicsJson);
        if ((definitionPhysics == null || definitionPhysics.isEmpty()) && parsedSpecific.isEmpty()) {
            return Map.of();
        } else {
            HashMap<String, BedrockItemDefinition.BonePhysicsSpec> merged = new HashMap();
            if (definitionPhysics != null && !definitionPhysics.isEmpty()) {
                merged.putAll(definitionPhysics);
            }

            Iterator specificIterator = parsedSpecific.entrySet().iterator();

            while(specificIterator.hasNext()) {
                Map.Entry<String, BedrockItemDefinition.BonePhysicsSpec> entry = (Map.Entry)specificIterator.next();
                String bone = (String)entry.getKey();
                BedrockItemDefinition.BonePhysicsSpec spec = (BedrockItemDefinition.BonePhysicsSpec)entry.getValue();
                if (bone != null && !bone.isBlank() && spec != null) {
                    BedrockItemDefinition.BonePhysicsSpec previous = (BedrockItemDefinition.BonePhysicsSpec)merged.get(bone);
                    merged.put(bone, previous == null ? spec : previous.merge(spec));
                }
            }

            return merged;
        }
    }

    /**
     * True as soon as any non-null spec enables creature physics.
     */
    private static boolean hasCreatureBonePhysics(Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics) {
        if (bonePhysics != null && !bonePhysics.isEmpty()) {
            Iterator specIterator = bonePhysics.values().iterator();

            BedrockItemDefinition.BonePhysicsSpec spec;
            do {
                if (!specIterator.hasNext()) {
                    return false;
                }

                spec = (BedrockItemDefinition.BonePhysicsSpec)specIterator.next();
            } while(spec == null || !spec.enableCreaturePhysics());

            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds pufferfish base feedback as translate · rotate(pitch, 0, roll) · scale. Pitch is
     * scaled by 1.547 and then, when a spec is given, by its impact scale if positive or its fall
     * scale if negative. That sign also picks which translation scale applies to Y and Z; X
     * translation and scale are never adjusted. Example: pitchDeg 10 becomes 15.47° before the
     * spec factor, and rollDeg 10 becomes 11.9°.
     */
    private static Matrix4f buildPufferBaseTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose, BedrockItemDefinition.BonePhysicsSpec spec) {
        float pitch = pufferPose.pitchDeg() * PUFFER_INCLINATION_SCALE * PUFFER_PITCH_BOOST;
        float translationScale = 1.0F;
        if (spec != null) {
            if (pitch > 0.0F) {
                pitch *= spec.impactInclinationScale();
                translationScale = spec.impactTranslationScale();
            } else if (pitch < 0.0F) {
                pitch *= spec.fallInclinationScale();
                translationScale = spec.fallTranslationScale();
            }
        }

        float tx = pufferPose.translateXUnits();
        float ty = pufferPose.translateYUnits() * translationScale;
        float tz = pufferPose.translateZUnits() * translationScale;
        float roll = pufferPose.rollDeg() * PUFFER_INCLINATION_SCALE;
        float sx = pufferPose.scaleX();
        float sy = pufferPose.scaleY();
        float sz = pufferPose.scaleZ();
        return (new Matrix4f()).translate(tx, ty, tz).rotateXYZ((float)Math.toRadians((double)pitch), 0.0F, (float)Math.toRadians((double)roll)).scale(sx, sy, sz);
    }

    /**
     * Rig-wide default spec: creature physics on, slime physics off, pendulum NONE, no pendulum
     * settings, and 100 in each of its six numeric fields.
     */
    private static Matrix4f buildPufferBaseTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
        return buildPufferBaseTransform(pufferPose, new BedrockItemDefinition.BonePhysicsSpec(true, false, ToolTuning.PhysicsMode.NONE, (ToolTuning.PhysicsSettings)null, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F));
    }

    /**
     * Fin flap for a fin bone or an anchor name. side is +1 for right_fin and fin_right and -1
     * otherwise. With finLift 0.5 it lifts by 0.025, shifts 0.04 along Z, pitches 24.99°, yaws
     * 13.09° × side and rolls -10.71° × side.
     */
    private static Matrix4f buildPufferFinTransform(String boneName, BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
        float side = !"right_fin".equals(boneName) && !"fin_right".equals(boneName) ? -1.0F : 1.0F;
        float fin = pufferPose.finLift();
        float pitch = 42.0F * fin * PUFFER_INCLINATION_SCALE;
        float yaw = 22.0F * fin * side * PUFFER_INCLINATION_SCALE;
        float roll = -18.0F * fin * side * PUFFER_INCLINATION_SCALE;
        return (new Matrix4f()).translate(0.0F, 0.05F * fin, 0.08F * fin).rotateXYZ((float)Math.toRadians((double)pitch), (float)Math.toRadians((double)yaw), (float)Math.toRadians((double)roll));
    }

    private static boolean isPufferFinBone(String boneName) {
        return "right_fin".equals(boneName) || "fin_right".equals(boneName) || "left_fin".equals(boneName) || "fin_left".equals(boneName);
    }

    /**
     * A pufferfish rig needs a fish bone plus one right fin and one left fin under either naming.
     * Only ModelPart names are checked.
     */
    private static boolean isPufferModel(Map<String, ModelPart> parts) {
        return parts != null && !parts.isEmpty() ? parts.containsKey("fish") && (parts.containsKey("right_fin") || parts.containsKey("fin_right")) && (parts.containsKey("left_fin") || parts.containsKey("fin_left")) : false;
    }

    /**
     * Checks ModelPart names first, then cube bone names. head, body or body_root, and legs_front
     * or leg1 must all appear in the same map.
     */
    private static boolean isAxolModel(Map<String, ModelPart> parts, Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone) {
        boolean hasHeadPart = parts != null && parts.containsKey("head");
        boolean hasBodyPart = parts != null && (parts.containsKey("body") || parts.containsKey("body_root"));
        boolean hasLegPart = parts != null && (parts.containsKey("legs_front") || parts.containsKey("leg1"));
        if (hasHeadPart && hasBodyPart && hasLegPart) {
            return true;
        } else if (cubesByBone != null && !cubesByBone.isEmpty()) {
            return cubesByBone.containsKey("head") && (cubesByBone.containsKey("body") || cubesByBone.containsKey("body_root")) && (cubesByBone.containsKey("legs_front") || cubesByBone.containsKey("leg1"));
        } else {
            return false;
        }
    }

    /**
     * True when boneName equals ancestor, or when ancestor appears within the first 128 parent
     * links.
     */
    private static boolean isBoneOrDescendantOf(String boneName, String ancestor, Map<String, String> parentByBone) {
        if (boneName != null && ancestor != null) {
            if (ancestor.equals(boneName)) {
                return true;
            } else {
                String current = boneName;

                for(int guard = 0; current != null && guard < 128; ++guard) {
                    current = parentByBone != null ? (String)parentByBone.get(current) : null;
                    if (ancestor.equals(current)) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns a memoised world matrix, built as the parent's world matrix times the local matrix,
     * recursively up the chain. When the parent has no ModelPart, the local matrix alone serves as
     * the world. The returned matrices are the cached instances, and the callers in this file only
     * read or copy them.
     */
    private static Matrix4f computeWorldMatrix(String boneName, Map<String, ModelPart> parts, Map<String, String> parentByBone, Map<String, Matrix4f> cache) {
        Matrix4f cached = (Matrix4f)cache.get(boneName);
        if (cached != null) {
            return cached;
        } else {
            ModelPart part = (ModelPart)parts.get(boneName);
            if (part == null) {
                return null;
            } else {
                Matrix4f local = ModelPartMath.getLocalMatrix(part);
                String parent = (String)parentByBone.get(boneName);
                Matrix4f world;
                if (parent != null) {
                    Matrix4f parentMatrix = computeWorldMatrix(parent, parts, parentByBone, cache);
                    world = parentMatrix != null ? (new Matrix4f(parentMatrix)).mul(local) : local;
                } else {
                    world = local;
                }

                cache.put(boneName, world);
                return world;
            }
        }
    }

    /**
     * True when the bone or one of its first 63 ancestors is in the suppressed set.
     */
    private static boolean isPendulumSuppressed(String boneName, Map<String, String> parentByBone, Set<String> suppressed) {
        if (boneName != null && suppressed != null && !suppressed.isEmpty()) {
            int guard;
            String current = boneName;
            for(guard = 0; current != null && guard < 64; ++guard) {
                if (suppressed.contains(current)) {
                    return true;
                }

                current = parentByBone != null ? (String)parentByBone.get(current) : null;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Same walk as isPendulumSuppressed, checked against the camera-transparent set.
     */
    private static boolean isCameraTransparentBone(String boneName, Map<String, String> parentByBone, Set<String> cameraTransparentBones) {
        if (boneName != null && cameraTransparentBones != null && !cameraTransparentBones.isEmpty()) {
            int guard;
            String current = boneName;
            for(guard = 0; current != null && guard < 64; ++guard) {
                if (cameraTransparentBones.contains(current)) {
                    return true;
                }

                current = parentByBone != null ? (String)parentByBone.get(current) : null;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * A bone with no entry, or a missing map, has emission 0.
     */
    private static int getBoneEmission(Map<String, Integer> emissionByBone, String boneName) {
        if (emissionByBone != null && !emissionByBone.isEmpty() && boneName != null) {
            Integer value = (Integer)emissionByBone.get(boneName);
            return value == null ? 0 : value;
        } else {
            return 0;
        }
    }

    /**
     * Maps emission 1 to 15 linearly onto 0 to 1, e.g. 12 → 0.8. Fifteen and above give full
     * intensity.
     */
    private static float emissionToBaseIntensity(int emission) {
        if (emission <= 0) {
            return 0.0F;
        } else {
            return emission <= 15 ? (float)emission / 15.0F : 1.0F;
        }
    }

    /**
     * Emission above 15 becomes extra glow, reaching 1 at 100: for example 40 → 25/85 ≈ 0.294.
     */
    private static float emissionToExtraGlow(int emission) {
        if (emission <= 15) {
            return 0.0F;
        } else {
            float t = (float)(emission - 15) / 85.0F;
            return Math.min(1.0F, t);
        }
    }

    /**
     * Turns a 0..1 factor into a colour byte with rounding: 0.5 → 128 and 0.8 → 204. Values out of
     * range are pinned to 0 or 255.
     */
    private static int scaleToColor(float scale) {
        if (scale <= 0.0F) {
            return 0;
        } else if (scale >= 1.0F) {
            return 255;
        } else {
            int value = Math.round(255.0F * scale);
            return Math.max(0, Math.min(255, value));
        }
    }

    /**
     * With a shader pack active, m_234338_ is used and nothing is cached. Otherwise one m_110488_
     * type per key is created on first use and reused afterwards.
     */
    private static RenderType emissiveOverlay(ResourceLocation texture, boolean blur, boolean clamp, boolean shaderPackInUse) {
        if (shaderPackInUse) {
            return RenderType.m_234338_(texture);
        } else {
            EmissiveKey key = new EmissiveKey(texture, blur, clamp);
            RenderType cached = (RenderType)EMISSIVE_OVERLAY_TYPES.get(key);
            if (cached != null) {
                return cached;
            } else {
                RenderType created = RenderType.m_110488_(texture);
                EMISSIVE_OVERLAY_TYPES.put(key, created);
                return created;
            }
        }
    }

    private static boolean isShaderPackInUse() {
        return IrisShaderPackCompat.isShaderPackInUse();
    }

    /**
     * Selects a frame of a vertical texture strip, or returns null when animation does not apply.
     * frames must exceed 1, the frame time and every size must be positive, and the texture's
     * pixel height must equal frame height × frames. Frame height defaults to the geometry's
     * texture height. Example: 4 frames of 2 ticks over a 32-high geometry need a 128-pixel-high
     * texture, and at animTime 13 the frame is 6 % 4 = 2 with invFrames 0.25.
     */
    private static TextureAnim resolveTextureAnim(int frames, int frameTime, int frameHeightOverride, int texturePixelWidth, int texturePixelHeight, int texW, int texH, float animTime) {
        if (frames > 1 && frameTime > 0 && texturePixelWidth > 0 && texturePixelHeight > 0 && texW > 0 && texH > 0) {
            int frameHeight = frameHeightOverride > 0 ? frameHeightOverride : texH;
            int expectedHeight = frameHeight * frames;
            if (texturePixelHeight != expectedHeight) {
                return null;
            } else {
                int frameIndex = (int)(animTime / (float)frameTime) % frames;
                float invFrames = 1.0F / (float)frames;
                return new TextureAnim(frameIndex, invFrames);
            }
        } else {
            return null;
        }
    }

    /**
     * A bone spec replaces all three defaults together, including zero values, which turn
     * animation off. The pixel size comes from the definition for the texture in use, and a
     * missing size disables animation.
     */
    private static TextureAnim resolveAnimForBone(BedrockItemDefinition.TextureAnimSpec spec, int defaultFrames, int defaultFrameTime, int defaultFrameHeight, BedrockItemDefinition def, ResourceLocation textureId, int texW, int texH, float animTime) {
        int frames = defaultFrames;
        int frameTime = defaultFrameTime;
        int frameHeight = defaultFrameHeight;
        if (spec != null) {
            frames = spec.frames;
            frameTime = spec.frameTime;
            frameHeight = spec.frameHeight;
        }

        int[] size = def != null ? def.getTexturePixelSize(textureId) : null;
        int pixelW = size != null ? size[0] : 0;
        int pixelH = size != null ? size[1] : 0;
        return resolveTextureAnim(frames, frameTime, frameHeight, pixelW, pixelH, texW, texH, animTime);
    }

    /**
     * Resolves in this order: an override on the bone itself, which is always re-checked and
     * re-cached; then the per-call cache; then the nearest ancestor override within 64 links; then
     * fallback. Each result is cached under the requested name, so later calls skip the walk.
     */
    private static ResourceLocation resolveBoneTexture(String boneName, Map<String, ResourceLocation> texturesByBone, Map<String, String> parentByBone, Map<String, ResourceLocation> resolvedTextureByBone, ResourceLocation fallback) {
        if (boneName == null) {
            return fallback;
        } else {
            ResourceLocation direct = findTextureOverride(texturesByBone, boneName);
            if (direct != null) {
                resolvedTextureByBone.put(boneName, direct);
                return direct;
            } else {
                ResourceLocation cached = (ResourceLocation)resolvedTextureByBone.get(boneName);
                if (cached != null) {
                    return cached;
                } else {
                    int guard;
                    String current = boneName;
                    for(guard = 0; current != null && guard < 64; ++guard) {
                        ResourceLocation found = findTextureOverride(texturesByBone, current);
                        if (found != null) {
                            resolvedTextureByBone.put(boneName, found);
                            return found;
                        }

                        current = parentByBone != null ? (String)parentByBone.get(current) : null;
                    }

                    if (fallback != null) {
                        resolvedTextureByBone.put(boneName, fallback);
                    }

                    return fallback;
                }
            }
        }
    }

    /**
     * Matches bone names loosely: the exact key, then the trimmed name, then a scan for a key
     * whose trimmed form equals it ignoring case. When several keys match in that scan, the first
     * in the map's iteration order wins.
     */
    private static ResourceLocation findTextureOverride(Map<String, ResourceLocation> texturesByBone, String boneName) {
        if (texturesByBone != null && !texturesByBone.isEmpty() && boneName != null) {
            ResourceLocation direct = (ResourceLocation)texturesByBone.get(boneName);
            if (direct != null) {
                return direct;
            } else {
                String trimmed = boneName.trim();
                ResourceLocation trimmedMatch;
                if (!trimmed.equals(boneName)) {
                    trimmedMatch = (ResourceLocation)texturesByBone.get(trimmed);
                    if (trimmedMatch != null) {
                        return trimmedMatch;
                    }
                }

                Iterator textureIterator = texturesByBone.entrySet().iterator();

                Map.Entry entry;
                String key;
                do {
                    if (!textureIterator.hasNext()) {
                        return null;
                    }

                    entry = (Map.Entry)textureIterator.next();
                    key = (String)entry.getKey();
                } while(key == null || !key.trim().equalsIgnoreCase(trimmed));

                return (ResourceLocation)entry.getValue();
            }
        } else {
            return null;
        }
    }

    /**
     * Emits every face of the cube except the ones computeThinFaceSkips marks. Null directions and
     * null faces are passed over.
     */
    private static void renderCubeFaces(PoseStack.Pose pose, VertexConsumer consumer, BedrockItemGeoModel.BedrockCube cube, int packedLight, int texW, int texH, float colorScale, float alphaScale, TextureAnim anim, boolean flipNormalsX, boolean cameraTransparent) {
        Map<Direction, BedrockItemGeoModel.BedrockFace> faces = cube.faces;
        if (faces != null && !faces.isEmpty()) {
            Map<Direction, Boolean> skipFaces = computeThinFaceSkips(cube, faces);
            Iterator faceIterator = faces.entrySet().iterator();

            while(true) {
                Map.Entry entry;
                Direction direction;
                BedrockItemGeoModel.BedrockFace face;
                do {
                    if (!faceIterator.hasNext()) {
                        return;
                    }

                    entry = (Map.Entry)faceIterator.next();
                    direction = (Direction)entry.getKey();
                    face = (BedrockItemGeoModel.BedrockFace)entry.getValue();
                } while(direction == null || face == null);

                if (skipFaces == null || !Boolean.TRUE.equals(skipFaces.get(direction))) {
                    emitFace(pose, consumer, direction, cube, face, packedLight, texW, texH, colorScale, alphaScale, anim, flipNormalsX, cameraTransparent);
                }
            }
        }
    }

    /**
     * Returns the faces to drop for a cube that is flat along an axis (extent ≤ 0.001), or null
     * for a solid cube. Flat in X keeps only east and west, flat in Y only up and down, and flat
     * in Z only north and south. Flat in two or three axes keeps only the face with the largest UV
     * area.
     */
    private static Map<Direction, Boolean> computeThinFaceSkips(BedrockItemGeoModel.BedrockCube cube, Map<Direction, BedrockItemGeoModel.BedrockFace> faces) {
        if (cube != null && faces != null && !faces.isEmpty()) {
            float dx = Math.abs(cube.x2 - cube.x1);
            float dy = Math.abs(cube.y2 - cube.y1);
            float dz = Math.abs(cube.z2 - cube.z1);
            float eps = 0.001F;
            if (dx > eps && dy > eps && dz > eps) {
                return null;
            } else {
                HashMap<Direction, Boolean> skip = new HashMap();
                boolean thinX = dx <= eps;
                boolean thinY = dy <= eps;
                boolean thinZ = dz <= eps;
                int thinCount = (thinX ? 1 : 0) + (thinY ? 1 : 0) + (thinZ ? 1 : 0);
                Direction dir;
                Iterator directionIterator;
                if (thinCount >= 2) {
                    Direction keep = findLargestFace(faces);
                    directionIterator = faces.keySet().iterator();

                    while(directionIterator.hasNext()) {
                        dir = (Direction)directionIterator.next();
                        if (dir != keep) {
                            skip.put(dir, true);
                        }
                    }

                    return skip;
                } else if (thinX) {
                    skip.put(Direction.NORTH, true);
                    skip.put(Direction.SOUTH, true);
                    skip.put(Direction.UP, true);
                    skip.put(Direction.DOWN, true);
                    return skip;
                } else if (thinY) {
                    skip.put(Direction.NORTH, true);
                    skip.put(Direction.SOUTH, true);
                    skip.put(Direction.EAST, true);
                    skip.put(Direction.WEST, true);
                    return skip;
                } else if (thinZ) {
                    skip.put(Direction.EAST, true);
                    skip.put(Direction.WEST, true);
                    skip.put(Direction.UP, true);
                    skip.put(Direction.DOWN, true);
                    return skip;
                } else {
                    return skip;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the first face with the largest |uSize × vSize|, so ties keep the earlier entry.
     * Returns null when every face is null.
     */
    private static Direction findLargestFace(Map<Direction, BedrockItemGeoModel.BedrockFace> faces) {
        Direction best = null;
        float bestArea = -1.0F;
        Iterator faceIterator = faces.entrySet().iterator();

        while(faceIterator.hasNext()) {
            Map.Entry<Direction, BedrockItemGeoModel.BedrockFace> entry = (Map.Entry)faceIterator.next();
            BedrockItemGeoModel.BedrockFace face = (BedrockItemGeoModel.BedrockFace)entry.getValue();
            if (face != null) {
                float area = Math.abs(face.uSize * face.vSize);
                if (area > bestArea) {
                    bestArea = area;
                    best = (Direction)entry.getKey();
                }
            }
        }

        return best;
    }

    /**
     * Builds one textured quad in model space and sends its four corners to addVertex. UVs are the
     * face's pixel rectangle divided by the geometry texture size, swapped in U unless the cube is
     * mirrored, then rotated in 90° steps. Corner i pairs with UV pair i. The cube's pivot
     * rotation then moves the positions and the normal, and a camera-transparent face that points
     * away is dropped.
     */
    private static void emitFace(PoseStack.Pose pose, VertexConsumer consumer, Direction direction, BedrockItemGeoModel.BedrockCube cube, BedrockItemGeoModel.BedrockFace face, int packedLight, int texW, int texH, float colorScale, float alphaScale, TextureAnim anim, boolean flipNormalsX, boolean cameraTransparent) {
        if (cube != null) {
            float x1 = cube.x1;
            float y1 = cube.y1;
            float z1 = cube.z1;
            float x2 = cube.x2;
            float y2 = cube.y2;
            float z2 = cube.z2;
            float uPx = face.u;
            float vPx = face.v;
            float uSize = face.uSize;
            float vSize = face.vSize;
            // Brings negative and large angles into range: -90 → 270 → 3 steps. Angles that are
            // not multiples of 90 are rounded down to a step, e.g. 100 → 1.
            int rotation = (face.rotation % 360 + 360) % 360;
            int rotSteps = rotation / 90 % 4;
            float u0 = 0.0F;
            float v0 = 0.0F;
            float u1 = 0.0F;
            float v1 = 0.0F;
            // Example: u 16 with size 8 on a 64-wide texture spans 0.25 to 0.375. A zero texture
            // size leaves the coordinates at 0.
            if (texW > 0) {
                u1 = (uPx + uSize) / (float)texW;
                u0 = uPx / (float)texW;
            }

            if (texH > 0) {
                v1 = (vPx + vSize) / (float)texH;
                v0 = vPx / (float)texH;
            }

            Vector3f normal = new Vector3f((float)direction.m_122429_(), (float)direction.m_122430_(), (float)direction.m_122431_());
            // Left-arm rendering negates normal X here, and mirrored cubes negate it again below.
            // A mirrored cube on the left arm therefore keeps the face's own X sign.
            if (flipNormalsX) {
                normal.x = -normal.x;
            }

            // Unmirrored cubes get u0 and u1 swapped, so only mirrored cubes keep the texture's
            // left-to-right order.
            if (!cube.mirror) {
                float tmp = u1;
                u1 = u0;
                u0 = tmp;
            } else {
                normal.mul(-1.0F, 1.0F, 1.0F);
            }

            float[] uvs = rotateUvs(u0, v0, u1, v1, rotSteps);
            Vector3f[] vertices = getQuadVertices(direction, x1, y1, z1, x2, y2, z2, cube.mirror);
            if (vertices == null) {
                return;
            }

            // Swapping corners 1 and 3 together with their UV pairs reverses the quad's winding,
            // offsetting the reversal caused by the left arm's negative X scale. Each corner keeps
            // its own texture coordinate.
            if (flipNormalsX) {
                Vector3f tmpVertex = vertices[1];
                vertices[1] = vertices[3];
                vertices[3] = tmpVertex;
                float tmpUv = uvs[2];
                float tmpVUv = uvs[3];
                uvs[2] = uvs[6];
                uvs[3] = uvs[7];
                uvs[6] = tmpUv;
                uvs[7] = tmpVUv;
            }

            if (cube.hasRotation) {
                // Points are transformed rightmost first: moved so the pivot sits at the origin,
                // rotated about X, then Y, then Z in radians, and moved back. The normal gets the
                // same rotations without the translation.
                Matrix4f rotationMatrix = (new Matrix4f()).translate(cube.pivotX, cube.pivotY, cube.pivotZ).rotateZ(cube.rotZ).rotateY(cube.rotY).rotateX(cube.rotX).translate(-cube.pivotX, -cube.pivotY, -cube.pivotZ);
                Matrix3f normalMatrix = (new Matrix3f()).rotateZ(cube.rotZ).rotateY(cube.rotY).rotateX(cube.rotX);

                for (Vector3f vertex : vertices) {
                    rotationMatrix.transformPosition(vertex);
                }

                normalMatrix.transform(normal);
            }

            // Faces of camera-transparent bones are drawn only when they face the viewer after the
            // full pose transform.
            if (cameraTransparent && !isInsideVisibleFace(pose, vertices, normal, flipNormalsX)) {
                return;
            }

            for(int i = 0; i < 4; ++i) {
                Vector3f vertex = vertices[i];
                // UVs are pinned to 0..1 and then mapped into the current frame's slice. With 4
                // frames on frame 2, v 0.5 becomes (0.5 + 2) × 0.25 = 0.625.
                float uNorm = Mth.m_14036_(uvs[i * 2], 0.0F, 1.0F);
                float vNorm = Mth.m_14036_(uvs[i * 2 + 1], 0.0F, 1.0F);
                if (anim != null) {
                    vNorm = (vNorm + (float)anim.frameIndex) * anim.invFrames;
                }

                addVertex(pose, consumer, vertex.x, vertex.y, vertex.z, uNorm, vNorm, packedLight, normal.x, normal.y, normal.z, colorScale, alphaScale);
            }

        }
    }

    /**
     * Decides whether a quad faces the viewer, taking the pose-space origin as the eye. The quad's
     * normal comes from its first three transformed corners, or from the supplied normal through
     * the normal matrix when that cross product is near zero. It is compared with the direction
     * from the quad's centre to the origin, and a dot product of 0 or more counts as visible.
     */
    private static boolean isInsideVisibleFace(PoseStack.Pose pose, Vector3f[] vertices, Vector3f normal, boolean flipNormalsX) {
        if (pose != null && vertices != null && vertices.length >= 4) {
            Vector3f[] transformed = new Vector3f[4];
            Vector3f center = new Vector3f();
            int count = 0;

            for(int i = 0; i < 4; ++i) {
                Vector3f vertex = vertices[i];
                if (vertex != null) {
                    Vector3f transformedVertex = new Vector3f(vertex);
                    pose.m_252922_().transformPosition(transformedVertex);
                    transformed[i] = transformedVertex;
                    center.add(transformedVertex);
                    ++count;
                }
            }

            // Too few corners to judge means the face is drawn.
            if (count < 3) {
                return true;
            } else {
                center.mul(1.0F / (float)count);
                Vector3f worldNormal = null;
                if (transformed[0] != null && transformed[1] != null && transformed[2] != null) {
                    Vector3f edgeA = (new Vector3f(transformed[1])).sub(transformed[0]);
                    Vector3f edgeB = (new Vector3f(transformed[2])).sub(transformed[0]);
                    worldNormal = edgeA.cross(edgeB, new Vector3f());
                }

                if ((worldNormal == null || worldNormal.lengthSquared() <= 1.0E-6F) && normal != null) {
                    worldNormal = new Vector3f(normal);
                    pose.m_252943_().transform(worldNormal);
                }

                // A zero normal, or a centre at the origin, leaves no direction to test, so the
                // face is drawn.
                if (worldNormal.lengthSquared() <= 1.0E-6F) {
                    return true;
                } else if (center.lengthSquared() <= 1.0E-6F) {
                    return true;
                } else {
                    worldNormal.normalize();
                    Vector3f toCamera = (new Vector3f(center)).negate();
                    toCamera.normalize();
                    float dot = worldNormal.dot(toCamera);
                    return dot >= 0.0F;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Lists the corners of each face in the order rotateUvs expects. For mirrored cubes the east
     * and west faces trade corner sets, so each is built on the opposite X side of the box.
     */
    private static Vector3f[] getQuadVertices(Direction direction, float x1, float y1, float z1, float x2, float y2, float z2, boolean mirror) {
        if (direction == null) {
            return null;
        } else {
            Vector3f v000 = new Vector3f(x1, y1, z1);
            Vector3f v001 = new Vector3f(x1, y1, z2);
            Vector3f v010 = new Vector3f(x1, y2, z1);
            Vector3f v011 = new Vector3f(x1, y2, z2);
            Vector3f v110 = new Vector3f(x2, y2, z1);
            Vector3f v111 = new Vector3f(x2, y2, z2);
            Vector3f v100 = new Vector3f(x2, y1, z1);
            Vector3f v101 = new Vector3f(x2, y1, z2);
            Vector3f[] quad;
            switch (direction) {
                case WEST:
                    if (mirror) {
                        quad = new Vector3f[]{v110, v111, v101, v100};
                    } else {
                        quad = new Vector3f[]{v011, v010, v000, v001};
                    }
                    break;
                case EAST:
                    if (mirror) {
                        quad = new Vector3f[]{v011, v010, v000, v001};
                    } else {
                        quad = new Vector3f[]{v110, v111, v101, v100};
                    }
                    break;
                case NORTH:
                    quad = new Vector3f[]{v010, v110, v100, v000};
                    break;
                case SOUTH:
                    quad = new Vector3f[]{v111, v011, v001, v101};
                    break;
                case UP:
                    quad = new Vector3f[]{v011, v111, v110, v010};
                    break;
                case DOWN:
                    quad = new Vector3f[]{v000, v100, v101, v001};
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }

            return quad;
        }
    }

    /**
     * Shifts which UV corner each vertex gets by one position per step. Step 0 gives (u0,v0),
     * (u1,v0), (u1,v1), (u0,v1), and step 1 starts at (u1,v0). Only the low two bits of rotSteps
     * are used.
     */
    private static float[] rotateUvs(float u0, float v0, float u1, float v1, int rotSteps) {
        float[] uvs;
        switch (rotSteps & 3) {
            case 0:
                uvs = new float[]{u0, v0, u1, v0, u1, v1, u0, v1};
                break;
            case 1:
                uvs = new float[]{u1, v0, u1, v1, u0, v1, u0, v0};
                break;
            case 2:
                uvs = new float[]{u1, v1, u0, v1, u0, v0, u1, v0};
                break;
            default:
                uvs = new float[]{u0, v1, u0, v0, u1, v0, u1, v1};
        }

        return uvs;
    }

    /**
     * Writes equal grey channels from colorScale and alpha from alphaScale, along with the
     * pose-transformed position and normal, the given light and the constant
     * OverlayTexture.f_118083_.
     */
    private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z, float u, float v, int packedLight, float nx, float ny, float nz, float colorScale, float alphaScale) {
        int color = scaleToColor(colorScale);
        int alpha = scaleToColor(alphaScale);
        consumer.m_252986_(pose.m_252922_(), x, y, z).m_6122_(color, color, color, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }

    /**
     * Lays the textures chosen by this stack's dynamic texture specs over the static map, under
     * trimmed bone names. A spec with no matching key falls back to its fallback resource and is
     * skipped when that is null too. With no dynamic specs the static map itself (or an empty one)
     * is returned. One DynamicValueCache per call means the variant lookup runs at most once.
     */
    private static Map<String, ResourceLocation> mergeDynamicBoneTextures(ItemStack stack, BedrockItemDefinition def, Map<String, ResourceLocation> baseTextures) {
        Map<String, ResourceLocation> base = baseTextures == null ? Map.of() : baseTextures;
        if (def != null && !def.getDynamicBoneTextures().isEmpty()) {
            HashMap<String, ResourceLocation> merged = new HashMap(base);
            DynamicValueCache cache = new DynamicValueCache();
            Iterator specIterator = def.getDynamicBoneTextures().iterator();

            while(true) {
                BedrockItemDefinition.DynamicBoneTextureSpec spec;
                do {
                    do {
                        do {
                            if (!specIterator.hasNext()) {
                                return merged;
                            }

                            spec = (BedrockItemDefinition.DynamicBoneTextureSpec)specIterator.next();
                        } while(spec == null);
                    } while(!spec.isTextureType());
                } while(spec.bone() == null);

                String bone = spec.bone();
                if (!bone.isBlank()) {
                    ResourceLocation texture = null;
                    String dynamicKey = resolveDynamicKey(stack, spec, cache);
                    if (dynamicKey != null) {
                        texture = (ResourceLocation)spec.resourceMap().get(dynamicKey);
                    }

                    if (texture == null) {
                        texture = spec.fallbackResource();
                    }

                    if (texture != null) {
                        merged.put(bone.trim(), texture);
                    }
                }
            }
        } else {
            return base;
        }
    }

    /**
     * Picks a geometry id from the geo-type dynamic specs; when several specs yield an id, the
     * last one wins. Returns null when none yields an id.
     */
    private static ResourceLocation resolveDynamicGeoId(ItemStack stack, BedrockItemDefinition def) {
        if (def != null && !def.getDynamicBoneTextures().isEmpty()) {
            ResourceLocation resolved = null;
            DynamicValueCache cache = new DynamicValueCache();
            Iterator specIterator = def.getDynamicBoneTextures().iterator();

            while(specIterator.hasNext()) {
                BedrockItemDefinition.DynamicBoneTextureSpec spec = (BedrockItemDefinition.DynamicBoneTextureSpec)specIterator.next();
                if (spec != null && spec.isGeoType()) {
                    ResourceLocation geoId = null;
                    String dynamicKey = resolveDynamicKey(stack, spec, cache);
                    if (dynamicKey != null) {
                        geoId = (ResourceLocation)spec.resourceMap().get(dynamicKey);
                    }

                    if (geoId == null) {
                        geoId = spec.fallbackResource();
                    }

                    if (geoId != null) {
                        resolved = geoId;
                    }
                }
            }

            return resolved;
        } else {
            return null;
        }
    }

    /**
     * Only specs that use axolotl variants produce a key. The variant is looked up once per cache,
     * and the result, even a null one, is reused.
     */
    private static String resolveDynamicKey(ItemStack stack, BedrockItemDefinition.DynamicBoneTextureSpec spec, DynamicValueCache cache) {
        if (spec == null) {
            return null;
        } else if (spec.usesAxolVariants()) {
            if (!cache.axolResolved) {
                cache.axolResolved = true;
                cache.axolVariant = resolveAxolotlVariant(stack);
            }

            return cache.axolVariant;
        } else {
            return null;
        }
    }

    /**
     * Reads the variant from the stack's root tag first, then from a nested EntityTag compound.
     */
    private static String resolveAxolotlVariant(ItemStack stack) {
        if (stack != null && !stack.m_41619_()) {
            CompoundTag root = stack.m_41783_();
            String fromRoot = resolveAxolotlVariant(root);
            if (fromRoot != null) {
                return fromRoot;
            } else {
                return root != null && root.m_128425_("EntityTag", 10) ? resolveAxolotlVariant(root.m_128469_("EntityTag")) : null;
            }
        } else {
            return null;
        }
    }

    /**
     * A string Variant is normalised by name and a numeric one is mapped by id. Any other tag type
     * gives null.
     */
    private static String resolveAxolotlVariant(CompoundTag tag) {
        if (tag != null && tag.m_128441_("Variant")) {
            if (tag.m_128425_("Variant", 8)) {
                return normalizeAxolotlVariant(tag.m_128461_("Variant"));
            } else {
                return tag.m_128425_("Variant", 99) ? axolotlVariantNameById(tag.m_128451_("Variant")) : null;
            }
        } else {
            return null;
        }
    }

    /**
     * Trims and lower-cases the value and drops a namespace prefix when something follows the
     * separator. Only the five listed names are accepted: " Gold " → "gold", while "pink" → null.
     */
    private static String normalizeAxolotlVariant(String value) {
        if (value != null && !value.isBlank()) {
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            int namespaceSplit = normalized.indexOf(58);
            if (namespaceSplit >= 0 && namespaceSplit + 1 < normalized.length()) {
                normalized = normalized.substring(namespaceSplit + 1);
            }

            return switch (normalized) {
                case "lucy", "wild", "gold", "cyan", "blue" -> normalized;
                default -> null;
            };
        } else {
            return null;
        }
    }

    /**
     * Ids 0 to 4 map onto the same five names that normalizeAxolotlVariant accepts; any other id
     * gives null.
     */
    private static String axolotlVariantNameById(int id) {
        String name;
        switch (id) {
            case 0 -> name = "lucy";
            case 1 -> name = "wild";
            case 2 -> name = "gold";
            case 3 -> name = "cyan";
            case 4 -> name = "blue";
            default -> name = null;
        }

        return name;
    }

    /**
     * Puts the definition's effects first and the compat effects after them, keeping duplicates.
     * When both are empty the result is an immutable empty list.
     */
    private static List<String> mergeParticleEffects(List<String> primary, List<String> secondary) {
        if (primary != null && !primary.isEmpty() || secondary != null && !secondary.isEmpty()) {
            ArrayList<String> out = new ArrayList();
            if (primary != null && !primary.isEmpty()) {
                out.addAll(primary);
            }

            if (secondary != null && !secondary.isEmpty()) {
                out.addAll(secondary);
            }

            return out;
        } else {
            return List.of();
        }
    }

    static {
        AXOL_PHYSICS_BONES = Set.of("fish", "head", "top_gills", "left_gills", "right_gills", "body", "legs_front", "leg1", "leg2", "leg4", "leg5");
        PUFFER_PHYSICS_BONES = Set.of("fish", "body", "right_fin", "left_fin", "fin_top", "tail", "eye", "fin_left", "fin_right", "spikes");
        EMISSIVE_OVERLAY_TYPES = new HashMap();
    }

    /**
     * Frame choice for a vertical strip: frameIndex lies in [0, frames), and invFrames = 1 /
     * frames is one frame's height in normalised V.
     */
    private record TextureAnim(int frameIndex, float invFrames) {
    }

    /**
     * Per-call memo of the stack's axolotl variant. axolResolved tells "not looked up yet" apart
     * from "looked up and absent".
     */
    private static final class DynamicValueCache {
        private boolean axolResolved;
        private String axolVariant;

        private DynamicValueCache() {
        }
    }

    /**
     * Key for EMISSIVE_OVERLAY_TYPES; as a record it compares by texture and both flags.
     */
    private record EmissiveKey(ResourceLocation texture, boolean blur, boolean clamp) {
    }
}
