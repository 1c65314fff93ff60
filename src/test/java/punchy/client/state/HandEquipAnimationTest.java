/*
 * Checks the two-step sequence HandEquipStateMachine plays when the main-hand item changes. The
 * test swaps items, ticks one at a time while hand_out plays, and asks
 * PunchyAnimationManager.resolveRenderStack which item is drawn during each step.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;

/** Changing the held item lowers the old one (hand_out), then raises the new one (hand_in). */
class HandEquipAnimationTest {

    @Test
    void changingTheHeldItemPlaysHandOutWithTheOldItemThenHandInWithTheNew(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));
        StandInGame.tick(30);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42390_));
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        StandInGame.tick(1);
        assertEquals("hand_out", clipName(pose));
        assertTrue(HandEquipStateMachine.isEquipInProgress());
        // While hand_out plays, the drawn item is still the old one even though the hand already
        // holds the new one.
        assertEquals(Items.f_42388_, shownInRightHand(player), "the old item goes down");

        int ticks = 1;
        // Ticks until hand_out ends, capped at 40 so a clip that never ends fails the assertion
        // below instead of looping forever.
        while ("hand_out".equals(clipName(pose)) && ticks++ < 40) {
            StandInGame.tick(1);
        }
        assertEquals("hand_in", clipName(pose));
        assertTrue(pose.isPlaying());
        assertEquals(Items.f_42390_, shownInRightHand(player), "the new item comes up");

        // Twenty more ticks let hand_in finish before checking that the machine is idle.
        StandInGame.tick(20);
        assertFalse(HandEquipStateMachine.isEquipInProgress());
    }

    /**
     * Returns null when no clip is current, so the loop condition needs no check of its own.
     */
    private static String clipName(PoseHandler pose) {
        return pose.getCurrentClip() == null ? null : pose.getCurrentClip().getName();
    }

    /**
     * Asks the renderer's view of the stack rather than the inventory, since the two differ during
     * the swap.
     */
    private static Item shownInRightHand(LocalPlayer player) {
        return PunchyAnimationManager.resolveRenderStack(player, HumanoidArm.RIGHT, player.m_21205_()).m_41720_();
    }
}
