/*
 * Checks how an item that a resource pack defines through a model_parts_items definition is drawn
 * in first person. holdScroll writes a pack that maps paper to a geo file and a texture, enables
 * the pack, joins a world and equips the item. Each test then renders through PunchyArmRenderer
 * and looks only at the vertices sent to the pack texture's render type. One test counts them, and
 * the other records positions and normals to check that a mirrored cube's faces point outward.
 * Each test clears the user pack in finally.
 */
package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.render.PunchyArmRenderer;

class ModelPartsItemTest {

    /**
     * Both tests pick out the pack's cubes by this render type, so its location must match the
     * texture path that holdScroll writes, "scrolls:item/scroll" under textures/item with .png.
     */
    private static final RenderType SCROLL = RenderType.m_110473_(new ResourceLocation("scrolls", "textures/item/scroll.png"));

    @Test
    void anItemAResourcePackDefinesIsDrawnInHandFromThePacksModel(@TempDir Path gameDir, @TempDir Path pack) throws Exception {
        try {
            // Two bones, with the seal parented to the roll and one cube in each.
            LocalPlayer player = holdScroll(gameDir, pack, """
                {"name": "roll", "pivot": [0, 0, 0], "cubes": [{"origin": [-1, 0, -1], "size": [2, 8, 2], "uv": [0, 0]}]},
                {"name": "seal", "parent": "roll", "pivot": [0, 4, 0], "cubes": [{"origin": [1, 3, -1], "size": [1, 2, 2], "uv": [8, 0]}]}""");

            MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
            PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(), buffer, 0xF000F0);

            // The pack's two cubes (six quads each) in the pack's texture.
            assertEquals(48, buffer.drawnVertices().get(SCROLL), buffer.drawnVertices().toString());
        } finally {
            StandInGame.setUserPack("file/scrolls", null);
        }
    }

    @Test
    void everyFaceOfAMirroredCubeFacesOutward(@TempDir Path gameDir, @TempDir Path pack) throws Exception {
        try {
            LocalPlayer player = holdScroll(gameDir, pack, """
                {"name": "roll", "pivot": [0, 0, 0], "cubes": [{"origin": [-1, 0, -1], "size": [2, 8, 2], "uv": [0, 0], "mirror": true}]}""");

            Faces faces = new Faces();
            MultiBufferSource.BufferSource others = new MultiBufferSource.BufferSource();
            PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(),
                    type -> type.equals(SCROLL) ? faces : others.m_6299_(type), 0xF000F0);

            // One cube gives 6 quads of 4 vertices, and the mean of all 24 positions is the cube
            // centre.
            assertEquals(24, faces.positions.size());
            Vector3f cubeCentre = new Vector3f();
            faces.positions.forEach(cubeCentre::add);
            cubeCentre.div(24.0F);
            // Vertices come in fours per quad, so the vector from the cube centre to a quad's mean
            // points outward, and a normal with a positive dot product with it faces out; only
            // each quad's first normal is checked.
            for (int quad = 0; quad < 6; quad++) {
                Vector3f outward = new Vector3f();
                for (int i = 0; i < 4; i++) {
                    outward.add(faces.positions.get(quad * 4 + i));
                }
                outward.div(4.0F).sub(cubeCentre);
                assertTrue(outward.dot(faces.normals.get(quad * 4)) > 0.0F, "face " + quad + " is lit from inside the cube");
            }
        } finally {
            StandInGame.setUserPack("file/scrolls", null);
        }
    }

    /** Starts the game with a pack that draws paper from the given geo bones, and holds paper ready to draw. */
    private static LocalPlayer holdScroll(Path gameDir, Path pack, String bones) throws Exception {
        write(pack, "pack.mcmeta", "{\"pack\": {\"pack_format\": 15, \"description\": \"scroll\"}}");
        write(pack, "assets/scrolls/punchy/model_parts_items/definitions/scroll.json", """
            {"items": ["minecraft:paper"], "geo": "scrolls:geo/scroll.geo.json", "texture": "scrolls:item/scroll"}
            """);
        // The bone list is spliced into one geometry whose 16 by 16 texture size matches the blank
        // image written below.
        write(pack, "assets/scrolls/geo/scroll.geo.json", """
            {"minecraft:geometry": [{"description": {"texture_width": 16, "texture_height": 16}, "bones": [
            """ + bones + "]}]}");
        Files.createDirectories(pack.resolve("assets/scrolls/textures/item"));
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png",
                pack.resolve("assets/scrolls/textures/item/scroll.png").toFile());
        StandInGame.start(gameDir);
        StandInGame.setUserPack("file/scrolls", pack);
        LocalPlayer player = StandInGame.joinWorld();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42516_));
        StandInGame.tick(60);  // the equip animation brings the paper into the hand
        StandInGame.setUpHandRendering();
        return player;
    }

    /** Keeps each vertex's position and normal as the pose places them. */
    private static final class Faces implements VertexConsumer {
        /**
         * Positions after the pose matrix, in call order, which the test reads in groups of four
         * per quad.
         */
        final List<Vector3f> positions = new ArrayList<>();
        /**
         * Normals after the normal matrix, filled in step with positions so index quad * 4 pairs
         * with that quad's first vertex.
         */
        final List<Vector3f> normals = new ArrayList<>();

        @Override
        public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
            positions.add(pose.transformPosition(new Vector3f(x, y, z)));
            return this;
        }

        @Override
        public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
            normals.add(normal.transform(new Vector3f(x, y, z)));
            return this;
        }

        /**
         * Colour, UV, overlay and light values are not needed for the face check, so these return
         * this and drop the values, letting chained calls go on.
         */
        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_86008_(int packedOverlay) {
            return this;
        }

        @Override
        public VertexConsumer m_85969_(int packedLight) {
            return this;
        }

        /**
         * Records nothing, because each list already grows by one entry per vertex in the position
         * and normal calls.
         */
        @Override
        public void m_5752_() {
        }
    }

    /**
     * Creates the parent directories first so nested pack paths can be written with one call.
     */
    private static void write(Path pack, String file, String text) throws Exception {
        Files.createDirectories(pack.resolve(file).getParent());
        Files.writeString(pack.resolve(file), text);
    }
}
