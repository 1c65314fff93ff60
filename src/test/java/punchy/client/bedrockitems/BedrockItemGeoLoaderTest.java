/*
 * Checks how BedrockItemGeoLoader turns a Bedrock geometry file into model parts, parent links and
 * cubes. The test writes a wand file with a root bone and a rotated head bone holding one rotated
 * box-UV cube. It loads the file through a single-pack resource manager and checks the converted
 * numbers against ones traced from the file.
 */
package punchy.client.bedrockitems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraftforge.resource.PathPackResources;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockItemGeoLoaderTest {

    @Test
    void geoBonesAndBoxUvCubesAreMirroredOnXAndRelativeToTheirBone(@TempDir Path pack) throws Exception {
        Path file = pack.resolve("assets/punchy/geo/item/wand.geo.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
            {"minecraft:geometry": [{"description": {"texture_width": 32, "texture_height": 16}, "bones": [
                {"name": "root", "pivot": [0, 0, 0]},
                {"name": "head", "parent": "root", "pivot": [2, 8, 1], "rotation": [30, 0, 0], "cubes": [
                    {"origin": [1, 8, 0], "size": [2, 3, 4], "uv": [4, 2], "pivot": [2, 9, 2], "rotation": [0, 0, 45]}]}]}]}
            """);
        MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new PathPackResources("test", false, pack)));

        BedrockItemGeoModel geo = BedrockItemGeoLoader.load(manager, new ResourceLocation("punchy", "geo/item/wand.geo.json"));

        assertEquals(16, geo.getTextureHeight());
        assertEquals("root", geo.getParentByBone().get("head"));
        ModelPart head = geo.getParts().get("head");
        // The head's expected values trace from the file: pivot x 2 mirrored gives -2, pivot y 8
        // minus the root's 0 gives 8, and the 30 degree rotation becomes -30, in radians.
        assertEquals(-2.0f, head.f_104200_, 1e-5f);
        assertEquals(8.0f, head.f_104201_, 1e-5f);
        assertEquals((float) Math.toRadians(-30), head.f_104203_, 1e-5f);

        BedrockItemGeoModel.BedrockCube cube = geo.getCubesByBone().get("head").get(0);
        // Cube origin x 1 with size 2 spans 1 to 3. Mirrored, that is -3 to -1, and taken relative
        // to the head's mirrored pivot of -2 it becomes -1 to 1.
        assertEquals(-1.0f, cube.x1, 1e-5f);
        assertEquals(1.0f, cube.x2, 1e-5f);
        // y2 is origin 8 plus size 3, minus the pivot 8, giving 3. z1 is origin 0 minus pivot 1,
        // giving -1. pivotY is the cube pivot 9 minus 8, giving 1.
        assertEquals(3.0f, cube.y2, 1e-5f);
        assertEquals(-1.0f, cube.z1, 1e-5f);
        assertEquals(1.0f, cube.pivotY, 1e-5f);
        assertTrue(cube.hasRotation);
        // The cube's 45 degree Z rotation keeps its sign, unlike the bone's X rotation above.
        assertEquals((float) Math.toRadians(45), cube.rotZ, 1e-5f);
        BedrockItemGeoModel.BedrockFace north = cube.faces.get(Direction.NORTH);
        // Box UV from uv [4, 2] with depth 4 puts the north face at 4 + 4 = 8 across and 2 + 4 = 6
        // down.
        assertEquals(8.0f, north.u, 1e-5f);
        assertEquals(6.0f, north.v, 1e-5f);
        // The down face's v size is the depth 4 taken as negative.
        assertEquals(-4.0f, cube.faces.get(Direction.DOWN).vSize, 1e-5f);
    }
}
