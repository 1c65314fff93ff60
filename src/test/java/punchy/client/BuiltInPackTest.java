/*
 * Checks that the mod's packaged resource pack, loaded as the game would load it, yields every
 * animation clip and rig bone the mod looks up by name, in both first and third person.
 */
package punchy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraftforge.resource.PathPackResources;

import org.junit.jupiter.api.Test;

import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.model.SimpleBedrockGeoThirdPerson;

class BuiltInPackTest {

    /** Clips the first-person handler plays (hand equip, actions, idle); the third-person manager follows them. */
    private static final List<String> ACTION_CLIPS = List.of("hand_in", "hand_out", "attack", "punch", "interact",
            "mining_foward", "mining_sideways", "mining_digging", "use_eat", "use_drink", "use_bow", "use_shield",
            "use_crossbow", "use_trident", "idle");

    @Test
    void builtInPackGivesTheClipsAndRigBonesTheJobsLookUp() throws Exception {
        // The pack folder as packaged, registered as ForgeClientPlatform does.
        Path packRoot = Path.of(BuiltInPackTest.class.getClassLoader().getResource("resourcepacks/punchy").toURI());
        // Wrapping the folder in RemoteOverlayPack makes the loaders read through that layer too,
        // not the bare folder.
        MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(new RemoteOverlayPack(new PathPackResources("mod/punchy:punchy", true, packRoot))));
        // The geo loads below take only a location, not a manager, so the pack is also installed
        // as the game's resource manager before them.
        Minecraft.m_91087_().resourceManager = manager;

        var firstPersonClips = PunchyAnimationLoader.loadAll(manager);
        Set<String> firstPerson = firstPersonClips.keySet();
        // Comparing with an empty set makes a failure list exactly which clip names are missing,
        // sorted, instead of a bare false.
        assertEquals(Set.of(), missing(firstPerson, ACTION_CLIPS));
        // the first-person clip, not its third-person namesake from the same pack
        assertEquals(Set.of(), missing(firstPersonClips.get("hand_out").getTracks().keySet(), List.of("left_arm")));
        // swiming is kept out of ACTION_CLIPS, so the third-person check below does not require
        // it.
        assertEquals(Set.of(), missing(firstPerson, List.of("swiming"))); // the swim handler's clip, first person only
        assertEquals(Set.of(), missing(PunchyThirdPersonAnimationLoader.loadAll(manager).keySet(), ACTION_CLIPS));

        SimpleBedrockGeo.load(new ResourceLocation("punchy", "geo/player.geo.json"));
        assertEquals(Set.of(), missing(SimpleBedrockGeo.loadedParts.keySet(), List.of("camera", "camera_animation",
                "body", "right_arm", "left_arm", "item_right", "item_left", "itemgrip_right", "itemgrip_left")));
        SimpleBedrockGeoThirdPerson.load(new ResourceLocation("punchy", "geo/player_3_per.geo.json"));
        assertEquals(Set.of(), missing(SimpleBedrockGeoThirdPerson.loadedParts.keySet(), List.of("head", "body",
                "right_arm", "left_arm", "right_leg", "left_leg", "hat", "jacket", "right_sleeve", "left_sleeve",
                "right_pants", "left_pants")));
    }

    /**
     * Returns the wanted names absent from present, in a TreeSet so the assertion message is
     * sorted and duplicates collapse; present {a} and wanted [a, b] gives {b}.
     */
    private static Set<String> missing(Set<String> present, List<String> wanted) {
        Set<String> out = new TreeSet<>(wanted);
        out.removeAll(present);
        return out;
    }
}
