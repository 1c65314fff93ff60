/*
 * Checks SWIM_HANDLER against the forward key. The test puts the player in water with water on its
 * eyes and swimming, and holds forward for ten ticks. It then lets go and expects the clip to stop
 * within twenty ticks.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;

/** Swimming forward under water plays `swiming` on the swim handler; stopping ends it. */
class SwimmingAnimationTest {

    @Test
    void swimmingForwardUnderWaterPlaysTheSwimClip(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        StandInGame.tick(30);
        player.setInWater(true);
        player.setFluidOnEyes(FluidTags.f_13131_);
        player.setSwimming(true);
        PoseHandler swim = PunchyAnimationManager.SWIM_HANDLER;
        try {
            // The key is let go in finally, so a failed assertion does not leave it held down.
            KeyMapping.m_90837_(mc.f_91066_.f_92085_.getKey(), true);
            StandInGame.tick(10);
            assertTrue(swim.isPlaying());
            assertEquals("swiming", swim.getCurrentClip().getName());
            // A time above zero shows the clip has advanced, not only started.
            assertTrue(swim.getCurrentTime() > 0.0F, "the swim clip advances");
        } finally {
            KeyMapping.m_90837_(mc.f_91066_.f_92085_.getKey(), false);
        }
        // The swimming flags stay set, so only the released key can stop the clip.
        StandInGame.tick(20);
        assertFalse(swim.isPlaying(), "letting go of forward stops the swim strokes");
    }
}
