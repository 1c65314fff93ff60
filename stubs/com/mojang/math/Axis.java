// Stand-in for Minecraft's com.mojang.math.Axis: only the members Punchy calls; real JOML quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    // XP
    Axis f_252529_ = angle -> new Quaternionf().rotationX(angle);
    // YP
    Axis f_252436_ = angle -> new Quaternionf().rotationY(angle);
    // ZP
    Axis f_252403_ = angle -> new Quaternionf().rotationZ(angle);
    // YN
    Axis f_252392_ = angle -> new Quaternionf().rotationY(-angle);
    Axis XP = f_252529_;
    Axis YP = f_252436_;
    Axis ZP = f_252403_;

    // rotation (radians)
    Quaternionf m_252961_(float radians);

    // rotationDegrees
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }

    default Quaternionf rotation(float radians) {
        return m_252961_(radians);
    }

    default Quaternionf rotationDegrees(float degrees) {
        return m_252977_(degrees);
    }
}
