/*
 * Tracks one shared mud level that grows while MiningActionTracker reports mud being mined and
 * resets when either water check on f_91074_ is true, and exposes it as a stage from 0 to 3 for
 * one arm. tick updates the static state, and the static getters read it.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;

import punchy.config.PunchyConfig;

public final class MudStateMachine {
    /**
     * At 0.02 per tick the level climbs from 0 to the 1.0 cap in 50 ticks.
     */
    private static final float MUD_GAIN_PER_TICK = 0.02f;

    private static float mudAmount = 0.0f;
    private static HumanoidArm mudArm = HumanoidArm.RIGHT;

    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        if (!PunchyConfig.enableMud()) {
            return;
        }

        boolean inWater = client.f_91074_.m_20069_() || client.f_91074_.m_5842_();
        boolean miningMud = MiningActionTracker.isMiningActive()
            && MiningActionTracker.isMiningMud()
            && !client.f_91074_.m_5833_();

        if (miningMud) {
            // Mud follows the arm from m_5737_ at the latest mining tick, so switching arms moves
            // the whole amount instead of starting from zero.
            mudArm = client.f_91074_.m_5737_();
            mudAmount = Math.min(1.0f, mudAmount + MUD_GAIN_PER_TICK);
        } else if (mudAmount > 0.0f && inWater) {
            mudAmount = 0.0f;
        }
    }

    /**
     * Stages split 0 to 1 into rough thirds: 0.30 gives 1, 0.50 gives 2, 0.70 gives 3, and the arm
     * without mud always reads 0.
     */
    public static int getStageForArm(HumanoidArm arm) {
        if (arm == null || arm != mudArm) {
            return 0;
        }
        if (mudAmount <= 0.0f) {
            return 0;
        }
        if (mudAmount < 0.34f) {
            return 1;
        }
        if (mudAmount < 0.67f) {
            return 2;
        }
        return 3;
    }

    public static boolean hasMud() {
        return mudAmount > 0.0f;
    }

    public static float getMudAmount() {
        return mudAmount;
    }
}
