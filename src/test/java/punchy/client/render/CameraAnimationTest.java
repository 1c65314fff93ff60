package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.animation.PunchyAnimationManager;

class CameraAnimationTest {

    @Test
    void theCameraBoneOfThePlayingClipMovesAndTurnsTheCamera(@TempDir Path gameDir, @TempDir Path pack) throws Exception {
        StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        StandInGame.tick(60);
        StandInGame.setUpHandRendering();
        // Clears any clip left from joining or equipping, so the camera clip is the only one
        // playing.
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        PunchyAnimationManager.POSE_HANDLER.play(StandInGame.clip(pack, "look_around", """
            {"animation_length": 1.0, "loop": true, "bones": {"camera": {"position": [0, 2, 0], "rotation": [10, 0, 0]}}}
            """), 1.0F, true, true);

        // The hands pass samples the rig and hands the camera bone's motion to CameraMixin through CameraAnimationState.
        PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(),
                new MultiBufferSource.BufferSource(), 0xF000F0);

        // In the rig's axes the clip's y is -z: 2 px up is 2/16 along -z; the pitch of 10 degrees turns the view by -10.
        assertTrue(CameraAnimationState.isActive());
        // 2 px on the clip's y becomes 2 / 16 = 0.125 along -z.
        assertEquals(0.0F, CameraAnimationState.offset().distance(0.0F, 0.0F, -0.125F), 1e-4F);
        Vector3f euler = CameraAnimationState.rotation().getEulerAnglesXYZ(new Vector3f());
        assertEquals(-10.0, Math.toDegrees(euler.x), 1e-3);
        assertEquals(0.0F, euler.y, 1e-4F);
        assertEquals(0.0F, euler.z, 1e-4F);
        // The looping clip is stopped so it does not carry over into later tests.
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
    }
}
