/*
 * Checks that an attack recorded through AttackActionTracker makes the pose handler play the
 * matching clip on the next tick. One test raises animationSpeed to 2 and checks how far the clip
 * has run after one tick. The other holds a different item and expects mining_foward instead of
 * attack. The speed change is saved, so the finally block writes defaults back and pushes the
 * default speed into PunchyAnimationManager.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;

/** An attack the mixins record is played by the attack state machine on the next client tick. */
class AttackAnimationTest {

    /**
     * Joins a world, puts the stack in the main hand and ticks 30 times before handing the player
     * back.
     */
    private static LocalPlayer holding(ItemStack stack) {
        LocalPlayer player = StandInGame.joinWorld();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        StandInGame.tick(30); // past the world change and the delayed reload pass
        return player;
    }

    @Test
    void attackPlaysTheAttackClipAtTheConfiguredSpeed(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.animationSpeed = 2.0F;
        PunchyConfig.applyAndSave(data);
        try {
            StandInGame.reloadResources(); // the saved speed is read back on reload, as at game start
            holding(new ItemStack(Items.f_42388_));

            // MinecraftMixin.startAttack (RETURN, true) / LivingEntitySwingMixin record the swing.
            AttackActionTracker.recordAttack(InteractionHand.MAIN_HAND);
            // One tick is enough for the state machine to pick up the recorded attack.
            StandInGame.tick(1);

            PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
            assertTrue(pose.isPlaying());
            assertEquals("attack", pose.getCurrentClip().getName());
            // Worked example: a tick is 0.05 s, so at speed 2 the clip stands at 0.1 s.
            assertEquals(0.05F * 2.0F, pose.getCurrentTime(), 1.0E-4F, "one tick at animation_speed 2");
        } finally {
            // Saving a new Data puts the defaults back on disk; the running speed is set
            // separately, since it was taken in on reload.
            PunchyConfig.applyAndSave(new PunchyConfig.Data());
            PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        }
    }

    @Test
    void pickaxeSwingAtNothingPlaysTheMiningClipInstead(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        holding(new ItemStack(Items.f_42390_));

        // With no block in front, this swing plays the mining clip of the held tool, not attack.
        AttackActionTracker.recordAttack(InteractionHand.MAIN_HAND);
        StandInGame.tick(1);

        assertTrue(PunchyAnimationManager.POSE_HANDLER.isPlaying());
        assertEquals("mining_foward", PunchyAnimationManager.POSE_HANDLER.getCurrentClip().getName());
    }
}
