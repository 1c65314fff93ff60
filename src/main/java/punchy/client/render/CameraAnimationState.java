/*
 * Extracts the camera motion an animation adds to a model part and keeps it in shared static state
 * for other code to read. update rebuilds the part's rest pose and removes it from the part's
 * explicit transform, leaving only the animated change. It then remaps the axes and scales the
 * result before storing it; clear, or any input without an explicit transform, resets to no
 * motion. Readers get copies of the offset and rotation, plus a flag telling whether the motion is
 * large enough to matter.
 */
package punchy.client.render;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;

public final class CameraAnimationState {
    private CameraAnimationState() {}

    /**
     * Public and mutable; position is divided by 16 by default, and rotation angles are multiplied
     * by this scale before the quaternion is rebuilt.
     */
    public static float CAMERA_POS_SCALE = 1.0f / 16.0f;
    public static float CAMERA_ROT_SCALE = 1.0f;

    private static final float EPSILON = 1.0e-4f;

    private static final Quaternionf ROTATION = new Quaternionf();
    private static final Vector3f OFFSET = new Vector3f();
    private static boolean active;

    public static void clear() {
        ROTATION.identity();
        OFFSET.zero();
        active = false;
    }

    public static void update(ModelPart cameraPart) {
        if (cameraPart == null) {
            clear();
            return;
        }

        ModelPart part = (ModelPart) (Object) cameraPart;
        if (!(part instanceof TransformablePart transformable)) {
            clear();
            return;
        }

        Matrix4f explicit = transformable.punchy$getExplicitTransform();
        if (explicit == null) {
            clear();
            return;
        }

        // Rest pose rebuilt in the order translate, Z, Y, X rotation, then scale; this must match
        // how the explicit transform was composed for the subtraction to work.
        Matrix4f base = new Matrix4f()
                .translate(cameraPart.f_104200_, cameraPart.f_104201_, cameraPart.f_104202_)
                .rotateZ(cameraPart.f_104205_)
                .rotateY(cameraPart.f_104204_)
                .rotateX(cameraPart.f_104203_)
                .scale(cameraPart.f_233553_, cameraPart.f_233554_, cameraPart.f_233555_);

        Matrix4f baseInv = new Matrix4f(base).invert();
        // anim = inverse(base) × explicit is whatever the explicit transform adds beyond the rest
        // pose; it is identity when the two are equal.
        Matrix4f anim = baseInv.mul(explicit, new Matrix4f());

        Vector3f delta = anim.getTranslation(new Vector3f()).mul(CAMERA_POS_SCALE);
        delta.x = -delta.x;

        Quaternionf rot = new Quaternionf();
        anim.getUnnormalizedRotation(rot);
        rot.normalize();
        // The rotation is split into ZYX angles, X is negated, Y and Z are swapped and both
        // negated, then everything is scaled and rebuilt into a quaternion.
        Vector3f euler = rot.getEulerAnglesZYX(new Vector3f());
        euler.x = -euler.x;
        float swap = euler.y;
        euler.y = euler.z;
        euler.z = swap;
        euler.y = -euler.y;
        euler.z = -euler.z;
        euler.mul(CAMERA_ROT_SCALE);
        rot.rotationZYX(euler.z, euler.y, euler.x);

        ROTATION.set(rot);
        OFFSET.set(delta);

        // An offset of length 0.01 gives a squared length of 1e-4, which does not count; for
        // rotation, w below 0.9999 means a turn of more than about 1.6 degrees.
        active = delta.lengthSquared() > EPSILON || Math.abs(ROTATION.w - 1.0f) > EPSILON;
    }

    public static boolean isActive() {
        return active;
    }

    public static Quaternionf rotation() {
        // Returns a copy, so callers cannot change the stored rotation.
        return new Quaternionf(ROTATION);
    }

    public static Vector3f offset() {
        return new Vector3f(OFFSET);
    }
}
