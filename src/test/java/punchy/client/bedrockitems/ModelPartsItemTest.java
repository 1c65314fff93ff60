/*
 * Checks that an item named in a pack's model_parts_items definition is drawn in first person from
 * the pack's own geometry and texture. The test writes a definition mapping minecraft:paper to a
 * two-bone geo file and a blank 16 by 16 texture, enables the pack and puts the item in the main
 * hand. It ticks, renders through PunchyArmRenderer.renderFirstPerson into a BufferSource, and
 * counts the vertices drawn under the pack texture's render type.
 */
package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.render.PunchyArmRenderer;

class ModelPartsItemTest {

    @Test
    void anItemAResourcePackDefinesIsDrawnInHandFromThePacksModel(@TempDir Path gameDir, @TempDir Path pack) throws Exception {
        write(pack, "pack.mcmeta", "{\"pack\": {\"pack_format\": 15, \"description\": \"scroll\"}}");
        // The definition sits under assets/<namespace>/punchy/model_parts_items/definitions and
        // names the geo file and the texture by namespaced id.
        write(pack, "assets/scrolls/punchy/model_parts_items/definitions/scroll.json", """
            {"items": ["minecraft:paper"], "geo": "scrolls:geo/scroll.geo.json", "texture": "scrolls:item/scroll"}
            """);
        write(pack, "assets/scrolls/geo/scroll.geo.json", """
            {"minecraft:geometry": [{"description": {"texture_width": 16, "texture_height": 16}, "bones": [
                {"name": "roll", "pivot": [0, 0, 0], "cubes": [{"origin": [-1, 0, -1], "size": [2, 8, 2], "uv": [0, 0]}]},
                {"name": "seal", "parent": "roll", "pivot": [0, 4, 0], "cubes": [{"origin": [1, 3, -1], "size": [1, 2, 2], "uv": [8, 0]}]}]}]}
            """);
        Files.createDirectories(pack.resolve("assets/scrolls/textures/item"));
        // A blank ARGB image is enough, since the assertion counts vertices, not pixels.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png",
                pack.resolve("assets/scrolls/textures/item/scroll.png").toFile());
        StandInGame.start(gameDir);
        try {
            // setUserPack runs inside the try, so the pack is removed even if a later step fails.
            StandInGame.setUserPack("file/scrolls", pack);
            LocalPlayer player = StandInGame.joinWorld();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42516_));
            StandInGame.tick(60);  // the equip animation brings the paper into the hand
            StandInGame.setUpHandRendering();

            MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
            PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(), buffer, 0xF000F0);

            // The pack's two cubes (six quads each) in the pack's texture.
            RenderType scroll = RenderType.m_110473_(new ResourceLocation("scrolls", "textures/item/scroll.png"));
            // Two cubes of six quads with four vertices each give 2 × 6 × 4 = 48. The whole map's
            // text is the failure message, showing what was drawn instead.
            assertEquals(48, buffer.drawnVertices().get(scroll), buffer.drawnVertices().toString());
        } finally {
            StandInGame.setUserPack("file/scrolls", null);
        }
    }

    /**
     * Creates the parent folders first, so any nested path under the pack can be written.
     */
    private static void write(Path pack, String file, String text) throws Exception {
        Files.createDirectories(pack.resolve(file).getParent());
        Files.writeString(pack.resolve(file), text);
    }
}
