package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;

class ChestInHandTest {

    @Test
    void aHeldChestIsDrawnAsABlockAndItsLidFlapsOpenWhileFalling(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42009_));
        StandInGame.tick(60);  // the equip animation brings the chest into the hand
        StandInGame.setUpHandRendering();
        List<Float> lids = new ArrayList<>();
        // The host's chest renderer: records how far the lid of each chest it draws is open.
        BlockEntityRenderer<ChestBlockEntity> chestRenderer = (chest, partialTick, pose, buffer, light, overlay) ->
                lids.add(chest.m_6683_(partialTick));
        // The dispatcher knows only chests, so each lid value recorded comes from the chest in the
        // hand.
        mc.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(Map.of(ChestBlockEntity.class, chestRenderer));

        // Frames on the ground, falling at -0.15 twice, then landed again: four lid readings.
        player.setOnGround(true);
        frame(player);
        player.setOnGround(false);
        player.setDeltaMovement(0.0, -0.15, 0.0);
        frame(player);
        frame(player);
        player.setOnGround(true);
        frame(player);

        // The chest block entity is drawn in the hand every frame; falling swings its lid open, landing drops it.
        assertEquals(4, lids.size(), lids.toString());
        // The lid opens further on each falling frame, not just once.
        assertTrue(lids.get(0) < lids.get(1) && lids.get(1) < lids.get(2), lids.toString());
        // Landing closes it from its widest point.
        assertTrue(lids.get(3) < lids.get(2), lids.toString());
    }

    // One frame, 50 ms after the last (the lid physics steps with the clock).
    private static void frame(LocalPlayer player) throws InterruptedException {
        Thread.sleep(50);
        PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(),
                new MultiBufferSource.BufferSource(), 0xF000F0);
    }
}
