/*
 * Checks that the first-person arm renderer draws the worn chestplate's sleeve only while
 * renderArmorArmsFP is on. The test starts a game in a temporary directory, joins a world and
 * ticks it. It then puts a chest ArmorItem on the player, renders one frame for each option value
 * and counts the vertices drawn in the armour texture's render type. The option is saved through
 * PunchyConfig.applyAndSave, so the finally block sets it back to false whether or not an
 * assertion fails.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.config.PunchyConfig;

class ArmArmorTest {

    @Test
    void theWornChestplateIsDrawnOnTheFirstPersonArmsOnlyWithTheOption(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        StandInGame.tick(60);
        StandInGame.setUpHandRendering();
        player.setItemSlot(EquipmentSlot.CHEST,
                new ItemStack(new ArmorItem(() -> "iron", EquipmentSlot.CHEST, new Item.Properties())));
        // The looked-up key is built here, not taken from the renderer, so finding it in the drawn
        // map relies on it matching the render type the renderer used for that texture.
        RenderType armour = RenderType.m_110431_(new ResourceLocation("minecraft", "textures/models/armor/iron_layer_1.png"));
        // One snapshot object is changed and re-applied for each case, and the same object is
        // reused in finally.
        PunchyConfig.Data options = PunchyConfig.snapshot();
        try {
            options.renderArmorArmsFP = true;
            PunchyConfig.applyAndSave(options);
            // The main (right) arm's armour sleeve: one box of 24 vertices in the chestplate's texture.
            assertEquals(24, frame(player).drawnVertices().get(armour));

            options.renderArmorArmsFP = false;
            PunchyConfig.applyAndSave(options);
            // With the option off nothing is drawn in that texture, so the key is absent rather
            // than mapped to 0.
            assertNull(frame(player).drawnVertices().get(armour));
        } finally {
            options.renderArmorArmsFP = false;
            PunchyConfig.applyAndSave(options);
        }
    }

    /**
     * Draws one first-person frame into a new buffer, so each call's vertex counts start from
     * nothing.
     */
    private static MultiBufferSource.BufferSource frame(LocalPlayer player) {
        MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
        PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(), buffer, 0xF000F0);
        return buffer;
    }
}
