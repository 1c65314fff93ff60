// Stand-in for Minecraft's net.minecraft.world.item.Items: the items Punchy names, registered under their vanilla ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Block;

public class Items {
    public static final Item f_41852_ = register("air", new Item(props()));
    public static final Item f_42451_ = register("redstone", new BlockItem(blockById("redstone_wire"), props()));
    public static final Item f_42153_ = register("redstone_torch", new BlockItem(blockById("redstone_torch"), props()));
    public static final Item f_41978_ = register("redstone_block", new BlockItem(blockById("redstone_block"), props()));
    public static final Item f_42350_ = register("repeater", new BlockItem(blockById("repeater"), props()));
    public static final Item f_42351_ = register("comparator", new BlockItem(blockById("comparator"), props()));
    public static final Item f_42105_ = register("lever", new BlockItem(blockById("lever"), props()));
    public static final Item f_42264_ = register("hopper", new BlockItem(blockById("hopper"), props()));
    public static final Item f_41966_ = register("target", new BlockItem(blockById("target"), props()));
    public static final Item f_41855_ = register("dispenser", new BlockItem(blockById("dispenser"), props()));
    public static final Item f_42162_ = register("dropper", new BlockItem(blockById("dropper"), props()));
    public static final Item f_41859_ = register("observer", new BlockItem(blockById("observer"), props()));
    public static final Item f_42152_ = register("daylight_detector", new BlockItem(blockById("daylight_detector"), props()));
    public static final Item f_42109_ = register("tripwire_hook", new BlockItem(blockById("tripwire_hook"), props()));
    public static final Item f_42793_ = register("lectern", new BlockItem(blockById("lectern"), props()));
    public static final Item f_42155_ = register("tnt", new BlockItem(blockById("tnt"), props()));
    public static final Item f_41869_ = register("piston", new BlockItem(blockById("piston"), props()));
    public static final Item f_41862_ = register("sticky_piston", new BlockItem(blockById("sticky_piston"), props()));
    public static final Item f_151041_ = register("lightning_rod", new BlockItem(blockById("lightning_rod"), props()));
    public static final Item f_41860_ = register("note_block", new BlockItem(blockById("note_block"), props()));
    public static final Item f_41861_ = register("redstone_lamp", new BlockItem(blockById("redstone_lamp"), props()));
    public static final Item f_42161_ = register("trapped_chest", new BlockItem(blockById("trapped_chest"), props()));
    public static final Item f_151042_ = register("sculk_sensor", new BlockItem(blockById("sculk_sensor"), props()));
    public static final Item f_276539_ = register("calibrated_sculk_sensor", new BlockItem(blockById("calibrated_sculk_sensor"), props()));
    public static final Item f_42100_ = register("enchanting_table", new BlockItem(blockById("enchanting_table"), props()));
    public static final Item f_42204_ = register("slime_block", new BlockItem(blockById("slime_block"), props()));
    public static final Item f_42258_ = register("magma_block", new BlockItem(blockById("magma_block"), props()));
    public static final Item f_42778_ = register("lantern", new BlockItem(blockById("lantern"), props()));
    public static final Item f_42779_ = register("soul_lantern", new BlockItem(blockById("soul_lantern"), props()));
    public static final Item f_42781_ = register("campfire", new BlockItem(blockById("campfire"), props()));
    public static final Item f_42782_ = register("soul_campfire", new BlockItem(blockById("soul_campfire"), props()));
    public static final Item f_42000_ = register("torch", new BlockItem(blockById("torch"), props()));
    public static final Item f_42009_ = register("chest", new BlockItem(blockById("chest"), props()));
    public static final Item f_41967_ = register("stone_button", new BlockItem(blockById("stone_button"), props()));
    public static final Item f_42056_ = register("oak_trapdoor", new BlockItem(blockById("oak_trapdoor"), props()));
    public static final Item f_42197_ = register("white_carpet", new BlockItem(blockById("white_carpet"), props()));
    public static final Item f_42570_ = register("red_bed", new BlockItem(blockById("red_bed"), props()));
    public static final Item f_41905_ = register("stone", new BlockItem(blockById("stone"), props()));
    public static final Item f_41937_ = register("white_wool", new BlockItem(blockById("white_wool"), props()));
    public static final Item f_42276_ = register("grass_block", new BlockItem(blockById("grass_block"), props()));
    public static final Item f_41960_ = register("crafting_table", new BlockItem(blockById("crafting_table"), props()));
    /**
     * Both concretes are plain items with no block, unlike the game, where placing them puts down
     * concrete.
     */
    public static final Item f_42313_ = register("red_concrete", new Item(props()));
    public static final Item f_42310_ = register("blue_concrete", new Item(props()));
    public static final Item f_151057_ = register("axolotl_bucket", new MobBucketItem(props()));
    public static final Item f_42459_ = register("tropical_fish_bucket", new MobBucketItem(props()));
    public static final Item f_42456_ = register("pufferfish_bucket", new MobBucketItem(props()));
    public static final Item f_42458_ = register("cod_bucket", new MobBucketItem(props()));
    public static final Item f_42457_ = register("salmon_bucket", new MobBucketItem(props()));
    public static final Item f_220210_ = register("tadpole_bucket", new MobBucketItem(props()));
    public static final Item f_42447_ = register("water_bucket", new BucketItem(props()));
    public static final Item f_42448_ = register("lava_bucket", new BucketItem(props()));
    /**
     * Only a 32-tick drink animation; in the game the milk bucket also clears effects and leaves
     * an empty bucket when drunk.
     */
    public static final Item f_42455_ = register("milk_bucket", new Item(props().useAnimation(UseAnim.DRINK, 32)));
    /**
     * The diamond tools here carry durability only, with no attack damage or mining speed as in
     * the game.
     */
    public static final Item f_42388_ = register("diamond_sword", new Item(props().durability(1561)));
    public static final Item f_42389_ = register("diamond_shovel", new Item(props().durability(1561)));
    public static final Item f_42390_ = register("diamond_pickaxe", new Item(props().durability(1561)));
    public static final Item f_42391_ = register("diamond_axe", new Item(props().durability(1561)));
    public static final Item f_42392_ = register("diamond_hoe", new Item(props().durability(1561)));
    public static final Item f_42386_ = register("iron_axe", new Item(props().durability(250)));
    public static final Item f_42713_ = register("trident", new TridentItem(props().durability(250)));
    public static final Item f_42411_ = register("bow", new BowItem(props().durability(384)));
    public static final Item f_42412_ = register("arrow", new Item(props()));
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(props().durability(465)));
    public static final Item f_42740_ = register("shield", new ShieldItem(props().durability(336)));
    public static final Item f_42523_ = register("fishing_rod", new FishingRodItem(props().durability(64)));
    /**
     * A plain item with no use action, unlike the game, where using it boosts the ridden pig.
     */
    public static final Item f_42684_ = register("carrot_on_a_stick", new Item(props().durability(25)));
    public static final Item f_42685_ = register("warped_fungus_on_a_stick", new Item(props().durability(100)));
    public static final Item f_151059_ = register("spyglass", new SpyglassItem(props()));
    public static final Item f_42409_ = register("flint_and_steel", new FlintAndSteelItem(props().durability(64)));
    public static final Item f_42449_ = register("minecart", new MinecartItem(AbstractMinecart.Type.RIDEABLE, props()));
    public static final Item f_42453_ = register("oak_boat", new BoatItem(false, Boat.Type.OAK, props()));
    public static final Item f_42580_ = register("cooked_beef", new Item(props().food()));
    public static final Item f_42516_ = register("paper", new Item(props()));
    public static final Item f_42518_ = register("slime_ball", new Item(props()));
    public static final Item f_42542_ = register("magma_cream", new Item(props()));
    public static final Item f_42585_ = register("blaze_rod", new Item(props()));
    public static final Item f_42593_ = register("blaze_powder", new Item(props()));
    public static final Item f_42613_ = register("fire_charge", new Item(props()));
    /**
     * The splash and lingering potions through the ender eye are plain items here, whereas in the
     * game using them throws them.
     */
    public static final Item f_42736_ = register("splash_potion", new Item(props()));
    public static final Item f_42739_ = register("lingering_potion", new Item(props()));
    public static final Item f_42612_ = register("experience_bottle", new Item(props()));
    public static final Item f_42452_ = register("snowball", new Item(props()));
    public static final Item f_42521_ = register("egg", new Item(props()));
    public static final Item f_42584_ = register("ender_pearl", new Item(props()));
    public static final Item f_42545_ = register("ender_eye", new Item(props()));
    public static final Item f_42499_ = register("bone_meal", new Item(props()));
    public static final Item f_220219_ = register("goat_horn", new Item(props().useAnimation(UseAnim.TOOT_HORN, 140)));
    public static final Item f_271209_ = register("brush", new Item(props().durability(64).useAnimation(UseAnim.BRUSH, 200)));
    /**
     * A plain item with durability, unlike the game, where the elytra is worn in the chest slot
     * and lets the wearer glide.
     */
    public static final Item f_42741_ = register("elytra", new Item(props().durability(432)));

    private static Item.Properties props() {
        return new Item.Properties();
    }

    /**
     * The block must already be in the block registry when this class initializes; an unknown id,
     * or one whose default state is air, throws and fails class initialization.
     */
    private static Block blockById(String path) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", path));
        if (block == null || block.m_49966_().m_60795_()) {
            throw new IllegalStateException("Unknown block " + path);
        }
        return block;
    }

    private static Item register(String path, Item item) {
        return Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", path), item);
    }
}
