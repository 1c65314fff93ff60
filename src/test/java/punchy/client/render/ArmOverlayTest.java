package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;

class ArmOverlayTest {

    @Test
    void aFreezingPlayersArmGetsFrostQuadsOfTheFreezeStageReached(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        LocalPlayer player = StandInGame.joinWorld();
        StandInGame.tick(60);
        StandInGame.setUpHandRendering();
        player.setTicksFrozen(140);  // 116 of 140 ticks past the 24-tick start: the last stage

        MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
        PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(), buffer, 0xF000F0);

        Map<RenderType, Integer> drawn = buffer.drawnVertices();
        Integer frost = drawn.get(RenderType.m_110458_(new ResourceLocation("punchy", "textures/misc/arm_freeze_tip_3.png")));
        assertTrue(frost != null && frost > 0 && frost % 24 == 0, drawn.toString());
        assertNull(drawn.get(RenderType.m_110458_(new ResourceLocation("punchy", "textures/misc/arm_freeze_tip_1.png"))));
    }
}
