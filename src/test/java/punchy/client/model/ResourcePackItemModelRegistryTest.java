/*
 * Checks that a Blockbench item model named by a geo mapping is loaded into bones, elements and
 * faces. The test writes punchy/rp_geo_map.json, which maps minecraft:item/stick to
 * punchy:item/wand. It also writes a wand model with two elements grouped under a handle group and
 * a nested head group. ResourcePackGeoRegistry.load runs before ResourcePackItemModelRegistry.load
 * over the same manager, because the mappings name the models to load.
 */
package punchy.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.resource.PathPackResources;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackItemModelRegistryTest {

    @Test
    void mappedBlockbenchModelYieldsBonesElementsAndFaces(@TempDir Path pack) throws Exception {
        write(pack, "punchy/rp_geo_map.json", """
            {"mappings": [{"target": "minecraft:item/stick", "model": "punchy:item/wand"}]}
            """);
        write(pack, "models/item/wand.json", """
            {"texture_size": [32, 32], "textures": {"0": "punchy:item/wand"},
             "elements": [
                {"from": [7, 10, 7], "to": [9, 12, 9], "light_emission": 8,
                 "faces": {"north": {"uv": [0, 0, 2, 2], "rotation": 90, "texture": "#0"}}},
                {"from": [7, 0, 7], "to": [9, 10, 9], "faces": {"up": {"uv": [2, 0, 4, 2], "texture": "#0"}}}],
             "groups": [{"name": "handle", "origin": [8, 0, 8],
                         "children": [1, {"name": "head", "origin": [8, 10, 8], "children": [0]}]}],
             "display": {"firstperson_righthand": {"rotation": [0, 45, 0], "translation": [1, 2, 3]}}}
            """);
        MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new PathPackResources("test", false, pack)));

        // Same order as ResourceStateMachine: the geo registry's mappings name the models.
        ResourcePackGeoRegistry.load(manager);
        ResourcePackItemModelRegistry.load(manager);

        // The model is looked up by its full resource path, models/item/wand.json, not by the
        // mapping's short id.
        ItemModelDefinition model = ResourcePackItemModelRegistry.getModel(new ResourceLocation("punchy", "models/item/wand.json"));
        assertEquals(32, model.getTextureWidth());
        ItemModelDefinition.Pose pose = model.getPose(HumanoidArm.RIGHT);
        assertEquals("handle", pose.getParentByBone().get("head"));
        // The top group is in the parent map with a null parent, so containsKey and get together
        // tell it apart from a missing bone.
        assertTrue(pose.getParentByBone().containsKey("handle"));
        assertNull(pose.getParentByBone().get("handle"));
        // The expected 10 is the head group's origin y.
        assertEquals(10.0f, pose.getParts().get("head").f_104201_, 1e-5f);

        // Element 0 is the tip because the head group lists child index 0. These indexes refer to
        // the elements array.
        ItemModelDefinition.Element tip = model.getElements().get(0);
        assertEquals("head", tip.getBoneName());
        // From [7,10,7] and to [9,12,9], taken relative to the head origin [8,10,8], give
        // (-1,0,-1) and (1,2,1).
        assertEquals(new Vector3f(-1, 0, -1), tip.getFrom());
        assertEquals(new Vector3f(1, 2, 1), tip.getTo());
        assertEquals(8, tip.getLightEmission());
        ItemModelDefinition.Face north = tip.getFaces().get(Direction.NORTH);
        // U1 is the uv entry's third value, 2, as written in the file.
        assertEquals(2.0f, north.getU1(), 1e-5f);
        assertEquals(90, north.getRotation());
        assertEquals("#0", north.getTextureRef());
        // Only faces written in the file are kept, so the handle element has just an up face.
        assertEquals(List.of(Direction.UP), List.copyOf(model.getElements().get(1).getFaces().keySet()));

        // Without a left-hand transform the right hand's is used.
        assertSame(model.getDisplayTransform(HumanoidArm.RIGHT), model.getDisplayTransform(HumanoidArm.LEFT));
        // No scale is given for the hand, so the transform's scale is 1 on each axis.
        assertEquals(new Vector3f(1, 1, 1), model.getDisplayTransform(HumanoidArm.LEFT).getScale());
    }

    private static void write(Path pack, String path, String json) throws Exception {
        Path file = pack.resolve("assets/punchy/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }
}
