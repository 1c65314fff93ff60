/*
 * Drives the mining state machine through MiningActionTracker as the game-mode hooks would: one
 * start record, a continue record after each of 40 ticks, then a stop. A stone block is placed at
 * the mined position first, and the held item picks which clip plays.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;

/** Mining a block: the mining state machine loops a clip while the game mode digs, and lets it end once digging stops. */
class MiningAnimationTest {

    @Test
    void diggingLoopsTheMiningClipUntilTheGameModeStops(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        StandInGame.joinWorld().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42390_));
        StandInGame.tick(30);
        BlockPos pos = new BlockPos(0, 1, 2);
        // The block is set in the client level, so the recorded position holds real stone while
        // the records arrive.
        mc.f_91073_.setBlock(pos, BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("stone")).m_49966_());

        // MultiPlayerGameModeMiningMixin: startDestroyBlock's RETURN hook, then continueDestroyBlock's every tick.
        MiningActionTracker.recordStart(pos, Direction.NORTH, null);
        for (int i = 0; i < 40; i++) {
            StandInGame.tick(1);
            // The continue record follows each tick, in the same order as the hook running once
            // per tick.
            MiningActionTracker.recordContinue(pos, Direction.NORTH, null);
        }
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        // Both the pose handler and the mining type in ItemAnimationManager must be active while
        // digging.
        assertTrue(pose.isPlaying() && ItemAnimationManager.isTypeActive("mining"), "the clip loops while digging");
        assertEquals("mining_foward", pose.getCurrentClip().getName(), "a pickaxe mines with its tool kind's clip, not punch");

        // stopDestroyBlock's HEAD hook: mining ends.
        MiningActionTracker.recordStop();
        StandInGame.tick(10);
        // Ten ticks after the stop, the clip must have ended and the mining type gone inactive;
        // either one still on fails.
        assertFalse(pose.isPlaying() || ItemAnimationManager.isTypeActive("mining"));
    }
}
