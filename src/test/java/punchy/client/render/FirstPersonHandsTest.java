/*
 * Checks how PunchyArmRenderer takes over the first-person hand. The first test posts a
 * RenderHandEvent on the Forge bus to see it cancelled. It then renders a frame, counts the skin
 * vertices and compares the cached right-arm matrix with the rig's body and right_arm bones. The
 * second writes a resource pack whose model gives a first-person display translation. With that
 * pack enabled, it checks that resolveBaselineUseTransform converts the translation from
 * sixteenths of a block into blocks.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.model.SimpleBedrockGeo;

class FirstPersonHandsTest {

    @Test
    void punchyTakesTheVanillaHandAndDrawsTheArmAtTheRigsBones(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        StandInGame.tick(60);
        StandInGame.setUpHandRendering();

        RenderHandEvent event = new RenderHandEvent(InteractionHand.MAIN_HAND);
        // A cancelled event shows a listener took the hand over; the message appears only if it
        // was left uncancelled.
        MinecraftForge.EVENT_BUS.post(event);
        assertTrue(event.isCanceled(), "vanilla hand left to draw");

        MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
        PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(), buffer, 0xF000F0);

        // The main (right) arm and its sleeve: two boxes of 24 vertices, in the player's skin.
        RenderType skin = RenderType.m_110473_(player.m_108560_());
        // The skin render type is keyed by the player's own texture, so vertices drawn in any
        // other texture do not count here.
        assertEquals(48, buffer.drawnVertices().get(skin), buffer.drawnVertices().toString());
        // The arm stands where the rig puts it: the body bone, then the right_arm bone (turned -90 degrees on X),
        // give or take the idle sway.
        ModelPart body = SimpleBedrockGeo.loadedParts.get("body");
        ModelPart rigArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        // The cached matrix is the one the frame above stored, so this read must come after
        // renderFirstPerson.
        Matrix4f arm = PunchyArmRenderer.getCachedArmWorld(player, HumanoidArm.RIGHT);
        // The expected shoulder adds the two parts' three offset fields axis by axis, ignoring any
        // turn of the body bone; the 0.5 tolerance covers that and the sway.
        Vector3f shoulder = new Vector3f(body.f_104200_ + rigArm.f_104200_, body.f_104201_ + rigArm.f_104201_,
                body.f_104202_ + rigArm.f_104202_);
        assertEquals(0.0F, arm.getTranslation(new Vector3f()).distance(shoulder), 0.5F, arm.toString());
        // getEulerAnglesXYZ returns radians, converted here; 5 degrees of tolerance absorbs the
        // sway.
        assertEquals(-90.0, Math.toDegrees(arm.getEulerAnglesXYZ(new Vector3f()).x), 5.0);
    }

    @Test
    void aPacksDisplayTranslationIsInSixteenthsOfABlockAsInTheGamesModels(@TempDir Path gameDir, @TempDir Path pack) throws Exception {
        Files.createDirectories(pack.resolve("assets/minecraft/items"));
        Files.createDirectories(pack.resolve("assets/minecraft/models/item"));
        // The pack.mcmeta makes the temporary directory readable as a pack.
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 15, \"description\": \"sword\"}}");
        Files.writeString(pack.resolve("assets/minecraft/items/diamond_sword.json"),
                "{\"model\": {\"type\": \"minecraft:model\", \"model\": \"minecraft:item/diamond_sword\"}}");
        // Worked example: [0, 16, -8] in sixteenths becomes (0, 1, -0.5) in blocks, the value
        // asserted below.
        Files.writeString(pack.resolve("assets/minecraft/models/item/diamond_sword.json"),
                "{\"display\": {\"firstperson_righthand\": {\"translation\": [0, 16, -8]}}}");
        StandInGame.start(gameDir);
        try {
            // The pack is enabled before joining, and the finally block passes null to take it out
            // again even if the assertion fails.
            StandInGame.setUserPack("file/sword", pack);
            LocalPlayer player = StandInGame.joinWorld();
            ItemStack sword = new ItemStack(Items.f_42388_);

            Vector3f translation = PunchyArmRenderer.resolveBaselineUseTransform(sword,
                    ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, player).f_111756_;
            // Vector3f.equals is exact, so the scaling must give these values with no rounding;
            // 16/16 and -8/16 are exact in float.
            assertEquals(new Vector3f(0, 1, -0.5F), translation);
        } finally {
            StandInGame.setUserPack("file/sword", null);
        }
    }
}
