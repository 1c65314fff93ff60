/*
 * Tests PunchyConfig in two parts. The first test loads the defaults (animation speed 5.5),
 * changes a snapshot, saves it with applyAndSave, replaces the pack selections, and reloads from
 * disk to see every value come back. It then overwrites punchy.json with broken JSON and expects
 * the defaults again. The second test registers items in three namespaces. It checks matching
 * against bare namespaces and against * and ? patterns, and it checks per-hand blacklisting, where
 * a dual-handed flag on the main-hand item's entry also blocks the off hand.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PunchyConfigTest {
    /**
     * Registered once, when the class loads. The namespaces cfgtestx and cfgtestxy differ only by
     * a suffix, to show that a bare namespace entry matches the whole namespace and not a prefix.
     */
    private static final Item IRON_SWORD = item("cfgtest", "iron_sword");
    private static final Item STONE_AXE = item("cfgtest", "stone_axe");
    private static final Item SWORD_STAND = item("cfgtest", "sword_stand");
    private static final Item GADGET = item("cfgtestx", "gadget");
    private static final Item LONGER_NAMESPACE = item("cfgtestxy", "gadget");

    @Test
    void savedSettingsSurviveARestartAndABrokenFileGivesDefaults(@TempDir Path gameDir) throws IOException {
        // Points the settings location at the temp directory; the broken-file step later writes
        // config/punchy/punchy.json under it.
        Minecraft.m_91087_().f_91069_ = gameDir.toFile();
        PunchyConfig.load();
        assertEquals(5.5f, PunchyConfig.getAnimationSpeed());

        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.animationSpeed = 3.2f;
        data.enableParticles = false;
        data.itemBlacklist.add("cfgtest");
        PunchyConfig.applyAndSave(data);
        // The assertion on itemBlacklist after the reload needs this clear to leave what
        // applyAndSave stored or wrote untouched.
        data.itemBlacklist.clear();
        // The middle map is empty. The reload must still return the first map (pack selections)
        // and the third map (force overrides), so this call must also persist them.
        PunchyConfig.replaceAnimationPackSelections(Map.of("kind:sword", "pack:a"), Map.of(),
                Map.of("specific:minecraft:bow", true));

        PunchyConfig.load();
        PunchyConfig.Data reloaded = PunchyConfig.snapshot();
        assertEquals(3.2f, PunchyConfig.getAnimationSpeed());
        assertFalse(PunchyConfig.enableParticles());
        assertEquals(List.of("cfgtest"), reloaded.itemBlacklist);
        assertEquals(Map.of("kind:sword", "pack:a"), reloaded.animationPackSelections);
        assertEquals(Map.of("specific:minecraft:bow", true), reloaded.mixSpecificForceOverride);

        // Invalid JSON over the saved file. The load must fall back to defaults (5.5 and particles
        // on) instead of keeping 3.2 from memory.
        Files.writeString(gameDir.resolve("config/punchy/punchy.json"), "{ not json");
        PunchyConfig.load();
        assertEquals(5.5f, PunchyConfig.getAnimationSpeed());
        assertTrue(PunchyConfig.enableParticles());
    }

    @Test
    void blacklistMatchesNamespacesAndPatternsPerHandAndDualHanded(@TempDir Path gameDir) {
        Minecraft.m_91087_().f_91069_ = gameDir.toFile();
        blacklist(true);
        // "cfgtestx" is a bare namespace: it matches cfgtestx:gadget but not cfgtestxy:gadget.
        assertTrue(PunchyConfig.isItemBlacklisted(new ItemStack(GADGET)));
        assertFalse(PunchyConfig.isItemBlacklisted(new ItemStack(LONGER_NAMESPACE)));
        // "cfgtest:*_sword" matches iron_sword but not sword_stand, whose path does not end in
        // _sword.
        assertTrue(PunchyConfig.isItemBlacklisted(new ItemStack(IRON_SWORD)));
        assertFalse(PunchyConfig.isItemBlacklisted(new ItemStack(SWORD_STAND)));
        // In "cfgtest:ston?_axe", ? stands for one character, which here is the e of stone_axe.
        assertTrue(PunchyConfig.isItemBlacklisted(new ItemStack(STONE_AXE)));

        Player player = new Player(null);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(IRON_SWORD));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(SWORD_STAND));
        assertTrue(PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND));
        assertFalse(PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND));

        // The main hand now holds GADGET. Its entry is flagged dual-handed, so the off hand's
        // SWORD_STAND counts as blacklisted too, until blacklist(false) clears the flag.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(GADGET));
        assertTrue(PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND));
        blacklist(false);
        assertFalse(PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND));
    }

    /**
     * Builds a fresh Data, so no setting from an earlier step carries over, and saves it into the
     * current game dir.
     */
    private static void blacklist(boolean gadgetDualHanded) {
        PunchyConfig.Data data = new PunchyConfig.Data();
        data.itemBlacklist.addAll(List.of("cfgtestx", "cfgtest:*_sword", "cfgtest:ston?_axe"));
        data.blacklistApplyDualHanded.put("cfgtestx", gadgetDualHanded);
        PunchyConfig.applyAndSave(data);
    }

    /**
     * Registers a plain Item as namespace:path, so that the ItemStacks made from it are matched by
     * that id.
     */
    private static Item item(String namespace, String path) {
        return Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation(namespace, path),
                new Item(new Item.Properties()));
    }
}
