/*
 * Checks that SimpleBedrockGeo turns a player geometry file into rig parts placed from their
 * parents' pivots. The test points the client's resource manager at a single pack holding a
 * four-bone chain: camera, then body, then right_arm, then item_grip_right. It calls
 * SimpleBedrockGeo.load and reads the static loadedParts and bedrockLocalPivots maps that load
 * fills.
 */
package punchy.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraftforge.resource.PathPackResources;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleBedrockGeoTest {

    @Test
    void playerGeoBecomesRigPartsPosedFromTheirParentsPivots(@TempDir Path pack) throws Exception {
        Path file = pack.resolve("assets/punchy/geo/player.geo.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
            {"minecraft:geometry": [{"bones": [
                {"name": "camera", "pivot": [0, 24, 0]},
                {"name": "body", "parent": "camera", "pivot": [0, 24, 0]},
                {"name": "right_arm", "parent": "body", "pivot": [-5, 22, 1], "rotation": [-90, 0, 0]},
                {"name": "item_grip_right", "parent": "right_arm", "pivot": [-6, 12, -2]}]}]}
            """);
        // load takes only a location, so the file is reached by swapping the client's resource
        // manager for one over the test pack.
        Minecraft.m_91087_().resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new PathPackResources("test", false, pack)));

        SimpleBedrockGeo.load(new ResourceLocation("punchy", "geo/player.geo.json"));

        ModelPart camera = SimpleBedrockGeo.loadedParts.get("camera");
        assertEquals(4.0f, camera.f_104201_, 1e-5f);
        ModelPart arm = SimpleBedrockGeo.loadedParts.get("right_arm");
        // The arm's expected values are its pivot relative to body [0,24,0] with y flipped: -5 - 0
        // = -5, 24 - 22 = 2 and 1 - 0 = 1.
        assertEquals(-5.0f, arm.f_104200_, 1e-5f);
        assertEquals(2.0f, arm.f_104201_, 1e-5f);
        assertEquals(1.0f, arm.f_104202_, 1e-5f);
        // The -90 X rotation keeps its sign here.
        assertEquals((float) Math.toRadians(-90), arm.f_104203_, 1e-5f);
        ModelPart grip = SimpleBedrockGeo.loadedParts.get("item_grip_right");
        // Relative to the arm [-5,22,1], the grip gives 22 - 12 = 10 and -2 - 1 = -3.
        assertEquals(10.0f, grip.f_104201_, 1e-5f);
        assertEquals(-3.0f, grip.f_104202_, 1e-5f);
        // The local pivot keeps Bedrock's direction, own pivot minus the parent's: (-6+5, 12-22,
        // -2-1) = (-1, -10, -3).
        assertEquals(new Vector3f(-1, -10, -3), SimpleBedrockGeo.bedrockLocalPivots.get("item_grip_right"));
    }
}
