/*
 * Builds the local transform matrix of a model part, giving null for a null part and otherwise a
 * new matrix that the caller may change freely.
 */
package punchy.client.modelparts.util;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

import punchy.client.access.TransformablePart;

public final class ModelPartMath {
    private ModelPartMath() {}

    public static Matrix4f getLocalMatrix(ModelPart part) {
        if (part == null) return null;

        ModelPart modelPart = (ModelPart) (Object) part;

        if (modelPart instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                // This copies the explicit transform, so changes to the returned matrix never
                // reach the transform stored on the part.
                return new Matrix4f(explicit);
            }
        }

        // JOML multiplies each step on the right, so points are scaled first, then rotated about
        // X, Y and Z in that order, and translated last.
        return new Matrix4f()
                .translate(part.f_104200_, part.f_104201_, part.f_104202_)
                .rotateZ(part.f_104205_)
                .rotateY(part.f_104204_)
                .rotateX(part.f_104203_)
                .scale(part.f_233553_, part.f_233554_, part.f_233555_);
    }
}
