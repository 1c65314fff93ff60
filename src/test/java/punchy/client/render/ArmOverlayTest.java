/*
 * Checks the overlays drawn over the first-person arm for freezing and burning players. Each test
 * builds a fresh game, applies one player state through a Consumer, renders a single frame and
 * inspects the map of vertices drawn per render type.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;

class ArmOverlayTest {

    @Test
    void aFreezingPlayersArmGetsFrostQuadsOfTheFreezeStageReached(@TempDir Path gameDir) throws Exception {
        // 116 of 140 ticks past the 24-tick start: the last stage
        Map<RenderType, Integer> drawn = firstPersonFrame(gameDir, player -> player.setTicksFrozen(140));

        Integer frost = drawn.get(RenderType.m_110458_(new ResourceLocation("punchy", "textures/misc/arm_freeze_tip_3.png")));
        // The frost count must be a positive whole multiple of 24, one or more full boxes; the
        // map's text is printed on failure.
        assertTrue(frost != null && frost > 0 && frost % 24 == 0, drawn.toString());
        // Only the stage reached is drawn, so the first stage's texture must not appear at all.
        assertNull(drawn.get(RenderType.m_110458_(new ResourceLocation("punchy", "textures/misc/arm_freeze_tip_1.png"))));
    }

    @Test
    void aBurningPlayersArmCarriesFlamesFromTheBlockAtlas(@TempDir Path gameDir) throws Exception {
        Map<RenderType, Integer> drawn = firstPersonFrame(gameDir, player -> player.setSecondsOnFire(8));

        // getOrDefault turns a missing key into 0, so the assertion fails with the map printed
        // instead of throwing while unboxing null.
        assertTrue(drawn.getOrDefault(RenderType.m_110473_(TextureAtlas.f_118259_), 0) > 0, drawn.toString());
    }

    /**
     * The state is applied after the ticks and hand setup, right before the single frame, so it is
     * in place when the renderer reads it.
     */
    private static Map<RenderType, Integer> firstPersonFrame(Path gameDir, Consumer<LocalPlayer> state) throws Exception {
        StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        StandInGame.tick(60);
        StandInGame.setUpHandRendering();
        state.accept(player);

        MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
        PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(), buffer, 0xF000F0);
        return buffer.drawnVertices();
    }
}
