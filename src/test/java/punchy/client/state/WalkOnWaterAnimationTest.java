/*
 * Checks that WalkOnWaterStateMachine switches on when the player stands in one block of water on
 * stone, and that its render pipeline then turns a matrix. The test first checks it is off on dry
 * ground. It then builds stone and water under the player and ticks. Finally it applies the render
 * locomotion to an identity matrix.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.PunchyClient;

/**
 * Standing in one block of water on solid ground starts the built-in walk_on_water_v2 clips
 * (default_tuning.json); the state machine runs them on its render pipeline, which poses the arm matrix.
 */
class WalkOnWaterAnimationTest {

    @Test
    void shallowWaterOnSolidGroundPosesTheArmFromTheWalkOnWaterClips(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        StandInGame.tick(30);
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        assertFalse(walkOnWater.isRenderLocomotionActive(), "dry ground does not trigger it");

        Level level = player.m_9236_();
        // Stone one block below and water at the player's block give one block of water on solid
        // ground.
        level.setBlock(new BlockPos(0, -1, 0),
                BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", "stone")).m_49966_());
        level.setFluid(new BlockPos(0, 0, 0), Fluids.f_76193_.m_76145_());
        // Puts the player at the centre of the water block, on its floor.
        player.setPos(0.5, 0.0, 0.5);
        player.setInWater(true);
        StandInGame.tick(10); // walk_on_water_start (0.3 s) runs out into walk_on_water_loop, held while standing still

        assertTrue(walkOnWater.isRenderLocomotionActive());
        // Starting from identity, the result holds only the pose the clip adds, so its X angle is
        // the arm's raise.
        Matrix4f arm = new Matrix4f();
        walkOnWater.applyRenderLocomotionToMatrix(arm, 1.0f, HumanoidArm.RIGHT);
        Vector3f rotation = arm.getEulerAnglesXYZ(new Vector3f());
        assertEquals(10.0, Math.toDegrees(rotation.x), 0.5, "the loop's first key raises the arm by 10 degrees");
    }
}
