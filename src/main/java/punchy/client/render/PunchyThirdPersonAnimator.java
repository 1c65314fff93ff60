/*
 * Moves a third-person animation, posed on bones loaded from a Bedrock-style geometry file, onto
 * the local player's PlayerModel parts. apply loads the geometry once and lets the pose handler
 * write transforms into the geometry parts. Then, for each main part, it measures how the animated
 * world matrix differs from the rest world matrix and puts that difference on top of the vanilla
 * part's own matrix. Overlay parts use their motion relative to a parent bone instead. Results go
 * into each part through TransformablePart, and null is written wherever no animation applies.
 */
package punchy.client.render;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.model.SimpleBedrockGeoThirdPerson;
import punchy.compat.FirstPersonModelCompat;
import punchy.util.ResourceLocationCompat;

public final class PunchyThirdPersonAnimator {
    /**
     * Resolved under the punchy namespace by ensureGeoLoaded.
     */
    private static final String GEO_PATH = "geo/player_3_per.geo.json";

    /**
     * These names must match the keys in SimpleBedrockGeoThirdPerson's part, parent and rest maps;
     * if a name is missing there, its part is cleared.
     */
    private static final String BONE_HEAD = "head";
    private static final String BONE_BODY = "body";
    private static final String BONE_LEFT_ARM = "left_arm";
    private static final String BONE_RIGHT_ARM = "right_arm";
    private static final String BONE_LEFT_LEG = "left_leg";
    private static final String BONE_RIGHT_LEG = "right_leg";
    private static final String BONE_HAT = "hat";
    private static final String BONE_JACKET = "jacket";
    private static final String BONE_LEFT_SLEEVE = "left_sleeve";
    private static final String BONE_RIGHT_SLEEVE = "right_sleeve";
    private static final String BONE_LEFT_PANTS = "left_pants";
    private static final String BONE_RIGHT_PANTS = "right_pants";

    private PunchyThirdPersonAnimator() {}

    public static void apply(AbstractClientPlayer player, PlayerModel model, float partialTicks) {
        if (player == null || model == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91066_ == null) {
            return;
        }
        // When m_90612_ is true, the model is cleared and nothing is applied, whatever
        // FirstPersonModelCompat answers.
        if (mc.f_91066_.m_92176_().m_90612_()) {
            if (FirstPersonModelCompat.shouldApplyThirdPersonAnimations(mc)) {
                clearModel(model);
                return;
            }
            clearModel(model);
            return;
        }
        // Only the player held in f_91074_ is animated; for any other player, all twelve parts get
        // null transforms.
        if (mc.f_91074_ != player) {
            clearModel(model);
            return;
        }

        ensureGeoLoaded();
        Map<String, ModelPart> geoMap = SimpleBedrockGeoThirdPerson.loadedParts;
        // An empty map means loading produced no parts, so there are no bones to take the
        // animation from.
        if (geoMap.isEmpty()) {
            clearModel(model);
            return;
        }

        // Use third-person specific bindings
        PunchyThirdPersonAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);

        // The pose handler call above must come before the matrices are built, because
        // getLocalMatrix reads the explicit transforms it leaves on the geometry parts.
        ModelPart geoHead = geoMap.get(BONE_HEAD);
        ModelPart geoBody = geoMap.get(BONE_BODY);
        ModelPart geoLeftArm = geoMap.get(BONE_LEFT_ARM);
        ModelPart geoRightArm = geoMap.get(BONE_RIGHT_ARM);
        ModelPart geoLeftLeg = geoMap.get(BONE_LEFT_LEG);
        ModelPart geoRightLeg = geoMap.get(BONE_RIGHT_LEG);

        // Main parts are matched in world space, so a bone's motion includes what its parent bones
        // add.
        applyWorldPart(BONE_HEAD, model.f_102808_, geoHead, geoMap);
        applyWorldPart(BONE_BODY, model.f_102810_, geoBody, geoMap);
        applyWorldPart(BONE_LEFT_ARM, model.f_102812_, geoLeftArm, geoMap);
        applyWorldPart(BONE_RIGHT_ARM, model.f_102811_, geoRightArm, geoMap);
        applyWorldPart(BONE_LEFT_LEG, model.f_102814_, geoLeftLeg, geoMap);
        applyWorldPart(BONE_RIGHT_LEG, model.f_102813_, geoRightLeg, geoMap);

        // Overlay parts take only their motion relative to the named parent bone, not their world
        // motion.
        applyLocalPart(BONE_HAT, BONE_HEAD, model.f_102809_, geoMap);
        applyLocalPart(BONE_JACKET, BONE_BODY, model.f_103378_, geoMap);
        applyLocalPart(BONE_LEFT_SLEEVE, BONE_LEFT_ARM, model.f_103374_, geoMap);
        applyLocalPart(BONE_RIGHT_SLEEVE, BONE_RIGHT_ARM, model.f_103375_, geoMap);
        applyLocalPart(BONE_LEFT_PANTS, BONE_LEFT_LEG, model.f_103376_, geoMap);
        applyLocalPart(BONE_RIGHT_PANTS, BONE_RIGHT_LEG, model.f_103377_, geoMap);
    }

    /**
     * Loads only while loadedParts is empty, so each call tries the load again until it yields
     * parts.
     */
    private static void ensureGeoLoaded() {
        if (!SimpleBedrockGeoThirdPerson.loadedParts.isEmpty()) {
            return;
        }
        ResourceLocation geoId = ResourceLocationCompat.fromNamespaceAndPath("punchy", GEO_PATH);
        SimpleBedrockGeoThirdPerson.load(geoId);
    }

    private static void applyWorldPart(String boneName, ModelPart target, ModelPart source, Map<String, ModelPart> geoMap) {
        if (target == null) {
            return;
        }
        // A one-element array lets the recursive builder report whether any bone in the chain had
        // an explicit transform; if none did, the part is cleared rather than given its plain
        // vanilla matrix.
        boolean[] hasExplicit = new boolean[1];
        Matrix4f world = buildWorldMatrix(boneName, geoMap, new HashSet<>(), hasExplicit);
        Matrix4f restWorld = SimpleBedrockGeoThirdPerson.restWorldByName.get(boneName);
        if (world == null || restWorld == null || !hasExplicit[0]) {
            clearPart(target);
            return;
        }

        // delta is restWorld inverse times world, the motion away from the rest pose; when world
        // equals restWorld, delta is the identity and finalWorld equals the vanilla base matrix.
        Matrix4f delta = new Matrix4f(restWorld).invert().mul(world);
        Matrix4f base = getVanillaBaseMatrix(target);
        Matrix4f finalWorld = base.mul(delta);
        if (target instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(finalWorld);
        }
    }

    /**
     * hasExplicit ends up true when either the child chain or the parent chain has an explicit
     * transform.
     */
    private static void applyLocalPart(String boneName, String parentBone, ModelPart target, Map<String, ModelPart> geoMap) {
        if (target == null) {
            return;
        }
        boolean[] hasExplicit = new boolean[1];
        Matrix4f localDelta = buildLocalDeltaMatrix(boneName, parentBone, geoMap, hasExplicit);
        if (localDelta == null || !hasExplicit[0]) {
            clearPart(target);
            return;
        }

        Matrix4f base = getVanillaBaseMatrix(target);
        Matrix4f finalLocal = base.mul(localDelta);
        if (target instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(finalLocal);
        }
    }

    private static Matrix4f getExplicitTransform(ModelPart part) {
        if (part == null) {
            return null;
        }
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }
        return null;
    }

    /**
     * Recurses up parentByName and multiplies parent world by local, so the result is root through
     * to local. The visited set stops cycles. If the parent is missing or already visited, null
     * comes back and the bone's local matrix becomes its world matrix. hasExplicit is shared by
     * the whole chain and is only ever set to true.
     */
    private static Matrix4f buildWorldMatrix(String boneName, Map<String, ModelPart> geoMap, Set<String> visited, boolean[] hasExplicit) {
        if (boneName == null || geoMap == null || visited.contains(boneName)) {
            return null;
        }
        visited.add(boneName);
        ModelPart part = geoMap.get(boneName);
        if (part == null) {
            return null;
        }
        Matrix4f local = getLocalMatrix(part, hasExplicit);
        String parent = SimpleBedrockGeoThirdPerson.parentByName.get(boneName);
        if (parent == null) {
            return local;
        }
        Matrix4f parentWorld = buildWorldMatrix(parent, geoMap, visited, hasExplicit);
        if (parentWorld == null) {
            return local;
        }
        return parentWorld.mul(local, new Matrix4f());
    }

    private static Matrix4f buildLocalDeltaMatrix(String boneName, String parentBone, Map<String, ModelPart> geoMap, boolean[] hasExplicit) {
        if (boneName == null || parentBone == null || geoMap == null) {
            return null;
        }
        boolean[] childExplicit = new boolean[1];
        boolean[] parentExplicit = new boolean[1];
        Matrix4f childWorld = buildWorldMatrix(boneName, geoMap, new HashSet<>(), childExplicit);
        Matrix4f parentWorld = buildWorldMatrix(parentBone, geoMap, new HashSet<>(), parentExplicit);
        Matrix4f childRest = SimpleBedrockGeoThirdPerson.restWorldByName.get(boneName);
        Matrix4f parentRest = SimpleBedrockGeoThirdPerson.restWorldByName.get(parentBone);
        // The flag is set before the null checks, so it is reported even when null is returned.
        boolean explicit = childExplicit[0] || parentExplicit[0];
        if (hasExplicit != null) {
            hasExplicit[0] = explicit;
        }
        if (childWorld == null || parentWorld == null || childRest == null || parentRest == null) {
            return null;
        }

        // localAnim and localRest give the child relative to its parent when animated and at rest.
        // localRest inverse times localAnim is the identity when the child has not moved relative
        // to its parent, even if the parent itself has moved.
        Matrix4f localAnim = new Matrix4f(parentWorld).invert().mul(childWorld);
        Matrix4f localRest = new Matrix4f(parentRest).invert().mul(childRest);
        return new Matrix4f(localRest).invert().mul(localAnim);
    }

    /**
     * An explicit transform wholly replaces the part's fields. Otherwise the matrix is built from
     * the fields in this order: translate, then Z, Y and X rotation, then scale, the same order
     * getVanillaBaseMatrix uses.
     */
    private static Matrix4f getLocalMatrix(ModelPart part, boolean[] hasExplicit) {
        Matrix4f explicit = getExplicitTransform(part);
        if (explicit != null) {
            if (hasExplicit != null) {
                hasExplicit[0] = true;
            }
            return new Matrix4f(explicit);
        }
        return new Matrix4f()
                .translate(part.f_104200_, part.f_104201_, part.f_104202_)
                .rotateZ(part.f_104205_)
                .rotateY(part.f_104204_)
                .rotateX(part.f_104203_)
                .scale(part.f_233553_, part.f_233554_, part.f_233555_);
    }

    /**
     * Never reads the explicit transform, so each frame the delta goes on top of the part's field
     * pose and not on top of the previous frame's result.
     */
    private static Matrix4f getVanillaBaseMatrix(ModelPart part) {
        return new Matrix4f()
                .translate(part.f_104200_, part.f_104201_, part.f_104202_)
                .rotateZ(part.f_104205_)
                .rotateY(part.f_104204_)
                .rotateX(part.f_104203_)
                .scale(part.f_233553_, part.f_233554_, part.f_233555_);
    }

    /**
     * Writing null is how this class marks a part as not animated.
     */
    private static void clearPart(ModelPart part) {
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
        }
    }

    /**
     * Clears the same twelve parts that apply can set: six main parts and six overlay parts.
     */
    private static void clearModel(PlayerModel model) {
        if (model == null) {
            return;
        }
        clearPart(model.f_102808_);
        clearPart(model.f_102810_);
        clearPart(model.f_102812_);
        clearPart(model.f_102811_);
        clearPart(model.f_102814_);
        clearPart(model.f_102813_);
        clearPart(model.f_102809_);
        clearPart(model.f_103378_);
        clearPart(model.f_103374_);
        clearPart(model.f_103375_);
        clearPart(model.f_103376_);
        clearPart(model.f_103377_);
    }
}
