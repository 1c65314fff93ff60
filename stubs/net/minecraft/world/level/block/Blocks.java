// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks Punchy names, registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;

public class Blocks {
    private static final double PX = 1.0 / 16.0;

    public static final Block f_50016_ = register("air", new Block(props().air()));
    public static final Block f_50087_ = register("chest", new ChestBlock(props().shape(PX, 0, PX, 15 * PX, 14 * PX, 15 * PX)));
    public static final Block CHEST = f_50087_;
    public static final Block f_50325_ = register("trapped_chest", new TrappedChestBlock(props().shape(PX, 0, PX, 15 * PX, 14 * PX, 15 * PX)));
    public static final Block f_50265_ = register("ender_chest", new EnderChestBlock(props().shape(PX, 0, PX, 15 * PX, 14 * PX, 15 * PX).lightLevel(7)));
    public static final Block f_50201_ = register("enchanting_table", new Block(props().shape(0, 0, 0, 1, 12 * PX, 1).lightLevel(7)));
    public static final Block f_50078_ = register("bookshelf", new Block(props()));
    public static final Block f_50077_ = register("tnt", new Block(props()));
    public static final Block f_50374_ = register("slime_block", new Block(props().noOcclusion()));
    public static final Block f_50504_ = register("glowstone", new Block(props().lightLevel(15)));
    public static final Block f_220864_ = register("mud", new Block(props().shape(0, 0, 0, 1, 14 * PX, 1)));
    public static final Block f_220843_ = register("packed_mud", new Block(props()));
    public static final Block f_220844_ = register("mud_bricks", new Block(props()));
    public static final Block f_220834_ = register("muddy_mangrove_roots", new Block(props()));
    public static final Block f_50032_ = register("sticky_piston", new PistonBaseBlock(props()));
    public static final Block f_50039_ = register("piston", new PistonBaseBlock(props()));
    public static final Block f_50040_ = register("piston_head", new PistonHeadBlock(props().noOcclusion()));
    public static final Block f_50088_ = register("redstone_wire", new Block(props().noCollission()));
    /**
     * Gives light 7 in every state; Minecraft's redstone torch gives it only while lit.
     */
    public static final Block f_50174_ = register("redstone_torch", new TorchBlock(props().noCollission().lightLevel(7)));
    /**
     * Gives no light in any state; Minecraft's redstone lamp gives 15 while lit.
     */
    public static final Block f_50123_ = register("redstone_lamp", new Block(props()));
    public static final Block f_50330_ = register("redstone_block", new Block(props()));
    public static final Block f_50146_ = register("repeater", new Block(props().shape(0, 0, 0, 1, 2 * PX, 1)));
    public static final Block f_50328_ = register("comparator", new Block(props().shape(0, 0, 0, 1, 2 * PX, 1)));
    public static final Block f_50164_ = register("lever", new Block(props().noCollission()));
    public static final Block f_50455_ = register("observer", new Block(props()));
    public static final Block f_50329_ = register("daylight_detector", new Block(props().shape(0, 0, 0, 1, 6 * PX, 1)));
    public static final Block f_50716_ = register("target", new Block(props()));
    public static final Block f_50266_ = register("tripwire_hook", new Block(props().noCollission()));
    public static final Block f_50065_ = register("note_block", new Block(props()));
    public static final Block f_50061_ = register("dispenser", new Block(props()));
    public static final Block f_50286_ = register("dropper", new Block(props()));
    public static final Block f_50332_ = register("hopper", new Block(props().noOcclusion()));
    public static final Block f_152587_ = register("lightning_rod", new Block(props().shape(6 * PX, 0, 6 * PX, 10 * PX, 1, 10 * PX)));
    public static final Block f_50030_ = register("powered_rail", new Block(props().noCollission()));
    public static final Block f_50031_ = register("detector_rail", new Block(props().noCollission()));
    public static final Block f_50285_ = register("activator_rail", new Block(props().noCollission()));
    public static final Block f_152500_ = register("sculk_sensor", new Block(props().shape(0, 0, 0, 1, 8 * PX, 1)));
    public static final Block f_276595_ = register("calibrated_sculk_sensor", new Block(props().shape(0, 0, 0, 1, 8 * PX, 1)));

    static {
        register("stone", new Block(props()));
        register("grass_block", new Block(props()));
        register("white_wool", new Block(props()));
        register("crafting_table", new Block(props()));
        register("magma_block", new Block(props().lightLevel(3)));
        register("torch", new TorchBlock(props().noCollission().lightLevel(14)));
        // One box for the whole lantern; Minecraft's lantern shape joins a body and a smaller top
        // piece, and it sits higher when hanging.
        register("lantern", new Block(props().shape(5 * PX, 0, 5 * PX, 11 * PX, 9 * PX, 11 * PX).lightLevel(15)));
        register("soul_lantern", new Block(props().shape(5 * PX, 0, 5 * PX, 11 * PX, 9 * PX, 11 * PX).lightLevel(10)));
        // Light 15 in every state; Minecraft's campfire gives light only while lit.
        register("campfire", new Block(props().shape(0, 0, 0, 1, 7 * PX, 1).lightLevel(15)));
        register("soul_campfire", new Block(props().shape(0, 0, 0, 1, 7 * PX, 1).lightLevel(10)));
        register("stone_button", new ButtonBlock(props().noCollission()));
        // One 3-pixel floor box for every state; Minecraft's trapdoor shape follows its open, half
        // and facing properties.
        register("oak_trapdoor", new TrapDoorBlock(props().shape(0, 0, 0, 1, 3 * PX, 1)));
        register("white_carpet", new CarpetBlock(props().shape(0, 0, 0, 1, PX, 1)));
        register("red_bed", new BedBlock(props().shape(0, 0, 0, 1, 9 * PX, 1)));
        register("lectern", new Block(props().shape(0, 0, 0, 1, 14 * PX, 1)));
    }

    private static Block.Properties props() {
        return Block.Properties.of();
    }

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.f_256975_, new ResourceLocation("minecraft", path), block);
    }
}
