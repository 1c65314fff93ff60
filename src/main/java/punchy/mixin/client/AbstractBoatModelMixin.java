/*
 * Extends BoatModel's setupAnim for boats whose BoatLidState reports they are held. It adds a
 * fall-driven rotation to the two shadowed parts, hides the chest part and records that part's
 * pose in the state, and eases a lid part toward a target from InHandLidPhysics. Boat models
 * differ, so chest and lid parts are found by reflection: first through fields and a root()
 * method, then by name searches through each part's child map. Each model instance's search
 * result, including a miss, is kept in a weak-keyed cache, so the reflection runs once per model.
 */
package punchy.mixin.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.BoatModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.BoatLidState;
import punchy.client.render.InHandLidPhysics;
import punchy.config.PunchyConfig;

@Mixin(BoatModel.class)
public class AbstractBoatModelMixin {
    /**
     * Both shadowed parts get the same f_104203_ increment on each frame that the in-hand path
     * runs.
     */
    @Shadow protected ModelPart f_170459_;
    @Shadow protected ModelPart f_170460_;

    /**
     * Weak keys let a model be collected once nothing else references it. Optional values let a
     * failed search be cached as empty instead of being repeated every frame.
     */
    @Unique private static final Map<Object, Optional<ModelPart>> LID_CACHE = new WeakHashMap<>();
    @Unique private static final Map<Object, Optional<ModelPart>> CHEST_ROOT_CACHE = new WeakHashMap<>();
    @Unique private static final String[] LID_NAMES = new String[]{"chest_lid", "lid", "chestlid", "chest_top", "chest", "top"};

    /**
     * Injected at the end of setupAnim, so these changes are added on top of the pose set there.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/vehicle/Boat;FFFFF)V", at = @At("TAIL"))
    private void punchy$applyPaddlePhysics(Boat boat, float limbSwing, float limbSwingAmount, float ageInTicks,
                                          float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (PunchyConfig.disableBoatFirstPersonAnimations()) return;
        if (!(boat instanceof BoatLidState state) || !state.punchy$isInHand()) return;

        double vy = state.punchy$getVy();
        // Only downward speed counts. A vy of -0.5 gives 0.6375, and a vy of -2 gives 2.55, which
        // lies outside the ±1.275 bounds passed to m_14036_ below. A vy of -0.01 or above gives 0.
        float fall = vy < -0.01 ? (float) (-vy) * 1.275f : 0f;
        float drift = 0f;
        float paddleRot = fall + drift;
        paddleRot = Mth.m_14036_(paddleRot, -1.275f, 1.275f);
        f_170459_.f_104203_ += paddleRot;
        f_170460_.f_104203_ += paddleRot;

        ModelPart chestRoot = findChestRoot(this);
        // When a chest root is found, it is hidden and its six pose values are copied into the
        // state. When none is found, the valid flag is cleared so the state does not keep a pose
        // from an earlier frame.
        if (chestRoot != null) {
            setPartVisible(chestRoot, false);
            state.punchy$setChestPose(chestRoot.f_104200_, chestRoot.f_104201_, chestRoot.f_104202_,
                    chestRoot.f_104203_, chestRoot.f_104204_, chestRoot.f_104205_);
            state.punchy$setChestPoseValid(true);
        } else {
            state.punchy$setChestPoseValid(false);
        }

        ModelPart lid = resolveLidPart(this);
        // Without a lid part, the lid value and its timestamp are left unchanged.
        if (lid == null) return;

        float target = InHandLidPhysics.computeFallTarget(Minecraft.m_91087_().f_91074_);
        float current = state.punchy$getLidOpen();
        long now = System.nanoTime();
        // Both the previous update time and now are passed in; now is stored afterward so the next
        // frame measures from this one.
        float next = InHandLidPhysics.updateLid(current, target, state.punchy$getLidLastUpdateNanos(), now);
        state.punchy$setLidOpen(next);
        state.punchy$setLidLastUpdateNanos(now);
        state.punchy$setLidApplied(true);
        // A value of 1 gives -π/2, a value of 0.5 gives -π/4, and 0 gives 0.
        lid.f_104203_ = -next * ((float)Math.PI / 2f);
    }

    @Unique
    private static ModelPart resolveLidPart(Object model) {
        if (model == null) return null;
        return LID_CACHE.computeIfAbsent(model, key -> Optional.ofNullable(searchLidPart(key))).orElse(null);
    }

    @Unique
    private static ModelPart searchLidPart(Object model) {
        // Fields named like a lid or a chest are tried first. Only if they yield nothing is the
        // root part's tree searched, trying each LID_NAMES entry in order.
        ModelPart lid = findLidField(model);
        if (lid != null) return lid;

        ModelPart root = findRootPart(model);
        if (root == null) return null;
        for (String name : LID_NAMES) {
            lid = findChildRecursive(root, name);
            if (lid != null) return lid;
        }
        return null;
    }

    @Unique
    private static ModelPart findLidField(Object model) {
        // Walks from the model's class up through its superclasses, stopping before Object. A
        // ModelPart field whose lowercase name contains "lid" is returned as is. A field whose
        // name contains only "chest" is searched for a child matching LID_NAMES. Null fields and
        // access failures move on to the next field.
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType())) continue;
                String fieldName = field.getName().toLowerCase(Locale.ROOT);
                if (!fieldName.contains("lid") && !fieldName.contains("chest")) continue;
                try {
                    field.setAccessible(true);
                    ModelPart part = (ModelPart) field.get(model);
                    if (part == null) continue;
                    if (fieldName.contains("lid")) return part;
                    for (String lidName : LID_NAMES) {
                        ModelPart found = findChildRecursive(part, lidName);
                        if (found != null) return found;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }

    @Unique
    private static ModelPart findChestRoot(Object model) {
        if (model == null) return null;
        return CHEST_ROOT_CACHE.computeIfAbsent(model, key -> Optional.ofNullable(searchChestRoot(key))).orElse(null);
    }

    @Unique
    private static ModelPart searchChestRoot(Object model) {
        // Looks only at the root's direct children. It takes the first child whose key contains
        // "chest" but not "lid"; failing that, the first child whose subtree has a "lid" match.
        ModelPart root = findRootPart(model);
        if (root == null) return null;

        Map<?, ?> children = getChildren(root);
        if (children == null) return null;

        for (Map.Entry<?, ?> entry : children.entrySet()) {
            Object keyObj = entry.getKey();
            if (!(keyObj instanceof String)) continue;
            String key = (String) keyObj;
            String lower = key.toLowerCase(Locale.ROOT);
            if (!lower.contains("chest") || lower.contains("lid")) continue;
            Object value = entry.getValue();
            if (value instanceof ModelPart part) return part;
        }

        for (Map.Entry<?, ?> entry : children.entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof ModelPart part)) continue;
            if (findChildRecursive(part, "lid") != null) return part;
        }

        return null;
    }

    @Unique
    private static void setPartVisible(ModelPart part, boolean visible) {
        if (part == null) return;
        part.f_104207_ = visible;
    }

    @Unique
    private static ModelPart findRootPart(Object model) {
        // Within each class, a declared no-argument root() returning a ModelPart is preferred.
        // Otherwise the value of the first ModelPart field declared in that class is returned,
        // even if it is null, and superclasses are not reached.
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("root");
                if (ModelPart.class.isAssignableFrom(method.getReturnType())) {
                    method.setAccessible(true);
                    return (ModelPart) method.invoke(model);
                }
            } catch (Throwable ignored) {
            }
            for (Field field : type.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    return (ModelPart) field.get(model);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }

    @Unique
    private static ModelPart findChildRecursive(ModelPart root, String name) {
        if (root == null || name == null) return null;
        try {
            // m_171324_ is tried with the exact name first; anything it throws counts as no match.
            ModelPart direct = root.m_171324_(name);
            if (direct != null) return direct;
        } catch (Throwable ignored) {
        }

        Map<?, ?> children = getChildren(root);
        if (children == null || children.isEmpty()) return null;
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            Object keyObj = entry.getKey();
            if (!(keyObj instanceof String)) continue;
            String key = (String) keyObj;
            // Keys are lowercased but name is not, so only lowercase names can match here, and a
            // key matches if it contains name anywhere. Direct children are checked before any
            // deeper search, so a shallow match wins.
            if (key.toLowerCase(Locale.ROOT).contains(name)) {
                Object value = entry.getValue();
                if (value instanceof ModelPart part) return part;
            }
        }

        for (Object value : children.values()) {
            if (!(value instanceof ModelPart child)) continue;
            ModelPart found = findChildRecursive(child, name);
            if (found != null) return found;
        }

        return null;
    }

    @Unique
    private static Map<?, ?> getChildren(ModelPart part) {
        // Takes the first Map-typed field in the part's class or its superclasses that holds a
        // non-null map, and uses it as the child map.
        for (Class<?> type = part.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    Object value = field.get(part);
                    if (value instanceof Map<?, ?> map) return map;
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }
}
