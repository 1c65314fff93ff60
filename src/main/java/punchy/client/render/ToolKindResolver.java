/*
 * Maps a held item to a rendering category. It turns an ItemStack or a bare Item into a
 * VanillaFirstPersonItemLayer.ToolKind, and an ItemStack into a PlayerArmModelLayer.ToolKind. Each
 * resolver is an ordered chain where the first passing test returns, so moving a branch changes
 * the kind for any item that meets several tests. The tests combine item tags, instanceof checks
 * on the item or its block, identity with specific Items constants, and substring matches on the
 * registry path. The stack resolvers first defer to ToolTuning; the arm resolver reuses the stack
 * item resolver and runs its own shorter chain only when no arm constant has the same name.
 */
package punchy.client.render;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.MobBucketItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.util.ResourceLocationCompat;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ToolKindResolver {

	/**
	 * Tag keys are built from a namespace and path, and membership is read from the stack or
	 * holder at call time. Which items land in a kind therefore follows the loaded tag contents,
	 * not this code.
	 */
	private static final TagKey<Item> SPEAR_TAG =
			TagKey.m_203882_(Registries.f_256913_, ResourceLocationCompat.fromNamespaceAndPath("minecraft", "spears"));

	/**
	 * These four group tags are consulted only for block items that no earlier block test matched.
	 * They are tried in the declared order, so an item in several groups takes the first.
	 */
	private static final TagKey<Item> BUILDING_BLOCKS_TAG = TagKey.m_203882_(Registries.f_256913_, ResourceLocationCompat.fromNamespaceAndPath("minecraft", "building_blocks"));
	private static final TagKey<Item> COLORED_BLOCKS_TAG = TagKey.m_203882_(Registries.f_256913_, ResourceLocationCompat.fromNamespaceAndPath("minecraft", "colored_blocks"));
	private static final TagKey<Item> NATURAL_BLOCKS_TAG = TagKey.m_203882_(Registries.f_256913_, ResourceLocationCompat.fromNamespaceAndPath("minecraft", "natural_blocks"));
	private static final TagKey<Item> FUNCTIONAL_BLOCKS_TAG = TagKey.m_203882_(Registries.f_256913_, ResourceLocationCompat.fromNamespaceAndPath("minecraft", "functional_blocks"));

	private static final TagKey<Item> FISHING_RODS_TAG =
			TagKey.m_203882_(Registries.f_256913_, ResourceLocationCompat.fromNamespaceAndPath("minecraft", "fishing_rods"));

	/**
	 * Membership is by Set.contains. Set.of throws at class initialisation if two entries are
	 * equal or one is null, so adding a duplicate here breaks loading of the whole class.
	 */
	private static final Set<Item> REDSTONE_COMPONENTS = Set.of(
			Items.f_42451_,
			Items.f_42153_,
			Items.f_41978_,
			Items.f_42350_,
			Items.f_42351_,
			Items.f_42105_,
			Items.f_42264_,
			Items.f_41966_,
			Items.f_41855_,
			Items.f_42162_,
			Items.f_41859_,
			Items.f_42152_,
			Items.f_42109_,
			Items.f_42793_,
			Items.f_42155_,
			Items.f_41869_,
			Items.f_41862_,
			Items.f_151041_,
			Items.f_41860_,
			Items.f_41861_,
			Items.f_42161_,
			Items.f_151042_,
			Items.f_276539_
	);

	private ToolKindResolver() {
	}

	private static boolean isRedstoneComponent(final Item item) {
		return REDSTONE_COMPONENTS.contains(item);
	}

	/**
	 * Compared by identity against six fixed Items constants. Callers test this before isBucket,
	 * so an item that passes both gets CREATURE_BUCKET.
	 */
	private static boolean isCreatureBucket(final Item item) {
		return item == Items.f_151057_
				|| item == Items.f_42459_
				|| item == Items.f_42456_
				|| item == Items.f_42458_
				|| item == Items.f_42457_
				|| item == Items.f_220210_;
	}

	private static boolean isMilkBucket(final Item item) {
		return item == Items.f_42455_;
	}

	/**
	 * Accepts by class first, then by name. Any item whose registry path contains "bucket" counts,
	 * in any namespace, even if it extends neither bucket class.
	 */
	private static boolean isBucket(final Item item) {
		if (item == null) {
			return false;
		}

		if (item instanceof MobBucketItem) {
			return true;
		}

		if (item instanceof BucketItem) {
			return true;
		}

		final ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(item);
		return id != null && id.m_135815_().contains("bucket");
	}

	private static boolean isMinecart(final Item item) {
		return item instanceof MinecartItem;
	}

	private static boolean isBoat(final Item item) {
		return item instanceof BoatItem;
	}

	private static boolean isButtonOrPlate(final BlockItem blockItem) {
		final Block block = blockItem.m_40614_();
		return block instanceof ButtonBlock || block instanceof PressurePlateBlock;
	}

	private static boolean isTrapdoor(final BlockItem blockItem) {
		return blockItem.m_40614_() instanceof TrapDoorBlock;
	}

	private static boolean isCarpet(final BlockItem blockItem) {
		return blockItem.m_40614_() instanceof CarpetBlock;
	}

	private static boolean isBed(final BlockItem blockItem) {
		return blockItem.m_40614_() instanceof BedBlock;
	}

	private static boolean isChest(final BlockItem blockItem) {
		return blockItem.m_40614_() instanceof AbstractChestBlock;
	}

	/**
	 * A plain substring test on the registry path, so "copper_lantern" and any path that merely
	 * contains it, such as "exposed_copper_lantern", both match.
	 */
	private static boolean isCopperLantern(final Item item) {
		final ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(item);
		return id != null && id.m_135815_().contains("copper_lantern");
	}

	/**
	 * Works on the block's default state and queries it against EmptyBlockGetter.INSTANCE at a
	 * fixed position, so no loaded world is needed. Both shape conditions must hold.
	 */
	private static boolean isFullCube(final BlockItem blockItem) {
		final BlockState state = blockItem.m_40614_().m_49966_();
		return state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)
				&& Block.m_49916_(state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_));
	}

	/**
	 * Rejects stacks before accepting them. A ToolTuning custom animation or a trident always wins
	 * over every spear test below. After that, a stack passes by tag, by UseAnim.SPEAR, by class
	 * name, or by registry path, in that order.
	 */
	private static boolean isSpearStack(final ItemStack stack) {
		if (stack == null || stack.m_41619_()) {
			return false;
		}

		if (ToolTuning.getSpecificCustomAnimation(stack) != null) {
			return false;
		}

		if (stack.m_41720_() instanceof net.minecraft.world.item.TridentItem) {
			return false;
		}

		if (stack.m_204117_(SPEAR_TAG)) {
			return true;
		}

		if (stack.m_41780_() == UseAnim.SPEAR) {
			return true;
		}

		final Item item = stack.m_41720_();
		if (isSpearClass(item)) {
			return true;
		}

		return isSpearId(item);
	}

	/**
	 * Lower-cases the fully qualified class name, so "SpearItem" in any package, or any class
	 * inside a package segment named "spears", is accepted.
	 */
	private static boolean isSpearClass(final Item item) {
		if (item == null) {
			return false;
		}

		final String name = item.getClass().getName();
		final String lower = name.toLowerCase();
		return lower.contains("spearitem") || lower.contains(".spears.");
	}

	private static boolean isSpearId(final Item item) {
		if (item == null) {
			return false;
		}

		final ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(item);
		if (id == null) {
			return false;
		}

		final String path = id.m_135815_();
		if (path == null) {
			return false;
		}

		final String lower = path.toLowerCase();
		// Example: "iron_spear" contains "spear" and neither excluded form, so it returns true.
		// "flint_spearhead" contains "spearhead" and returns false.
		if (!lower.contains("spear")) {
			return false;
		}

		return !lower.contains("spearhead") && !lower.contains("spear_head");
	}

	/**
	 * Passes by tag, by identity with either of two Items constants, or by FishingRodItem class.
	 * Any one is enough.
	 */
	private static boolean isFishingRodStack(final ItemStack stack) {
		if (stack == null || stack.m_41619_()) {
			return false;
		}

		if (stack.m_204117_(FISHING_RODS_TAG)) {
			return true;
		}

		final Item item = stack.m_41720_();
		if (item == Items.f_42684_ || item == Items.f_42685_) {
			return true;
		}

		return item instanceof FishingRodItem;
	}

	/**
	 * Returns EMPTY_HAND for a null or m_41619_ stack and never returns null. fallback is used
	 * only when m_41720_ yields null; any other unmatched item ends as INGREDIENT.
	 */
	public static VanillaFirstPersonItemLayer.ToolKind resolveItemKind(
			final ItemStack stack,
			final VanillaFirstPersonItemLayer.ToolKind fallback
	) {
		if (stack == null || stack.m_41619_()) {
			return VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
		}

		// A non-null ToolTuning override replaces every built-in rule below, including the tag
		// checks.
		final VanillaFirstPersonItemLayer.ToolKind overridden = ToolTuning.resolveOverriddenKind(stack);
		if (overridden != null) {
			return overridden;
		}

		final Item item = stack == null ? null : stack.m_41720_();
		if (item == null) {
			return fallback;
		}

		// The five ItemTags checks run in this fixed order, so an item tagged for two tool kinds
		// gets whichever comes first.
		if (stack.m_204117_(ItemTags.f_271388_)) {
			return VanillaFirstPersonItemLayer.ToolKind.SWORD;
		} else if (stack.m_204117_(ItemTags.f_271207_)) {
			return VanillaFirstPersonItemLayer.ToolKind.AXE;
		} else if (stack.m_204117_(ItemTags.f_271360_)) {
			return VanillaFirstPersonItemLayer.ToolKind.PICKAXE;
		} else if (stack.m_204117_(ItemTags.f_271138_)) {
			return VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
		} else if (stack.m_204117_(ItemTags.f_271298_)) {
			return VanillaFirstPersonItemLayer.ToolKind.HOE;
		}

		// Spears are resolved before the food and bucket tests. This also keeps tridents out of
		// SPEAR, since isSpearStack rejects them and they reach TRIDENT further down.
		if (isSpearStack(stack)) {
			return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
		}

		// Milk is caught here as FOOD before the bucket checks further down could claim it.
		if (isMilkBucket(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.FOOD;
		}

		if (stack.m_41614_()) {
			return VanillaFirstPersonItemLayer.ToolKind.FOOD;
		}

		// Lanterns come before the BlockItem branch, so they get LANTERN even if they are block
		// items.
		if (item == Items.f_42778_ || item == Items.f_42779_ || isCopperLantern(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.LANTERN;
		}

		if (isCreatureBucket(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET;
		}

		if (isBucket(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.BUCKET;
		}

		if (isMinecart(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.MINECART;
		}

		if (isBoat(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.BOAT;
		}

		if (item instanceof BowItem) {
			return VanillaFirstPersonItemLayer.ToolKind.BOW;
		}

		if (item == Items.f_42412_) {
			return VanillaFirstPersonItemLayer.ToolKind.ARROW;
		}

		if (item instanceof CrossbowItem) {
			return VanillaFirstPersonItemLayer.ToolKind.CROSSBOW;
		}

		if (item instanceof ShieldItem) {
			return VanillaFirstPersonItemLayer.ToolKind.SHIELD;
		}

		if (isFishingRodStack(stack)) {
			return VanillaFirstPersonItemLayer.ToolKind.FISHING_ROD;
		}

		if (item instanceof net.minecraft.world.item.TridentItem) {
			return VanillaFirstPersonItemLayer.ToolKind.TRIDENT;
		}

		if (item instanceof SpyglassItem) {
			return VanillaFirstPersonItemLayer.ToolKind.SPYGLASS;
		}

		if (item instanceof FlintAndSteelItem) {
			return VanillaFirstPersonItemLayer.ToolKind.FLINT;
		}

		// Inside this branch every path returns, so block items can never reach REDSTONE or
		// INGREDIENT.
		if (item instanceof BlockItem blockItem) {
			if (blockItem.m_40614_() instanceof TorchBlock) {
				return VanillaFirstPersonItemLayer.ToolKind.TORCH;
			}

			if (isChest(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.CHEST;
			}

			if (isButtonOrPlate(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.BUTTON_PLATE;
			}

			if (isTrapdoor(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.TRAPDOOR;
			}

			if (isCarpet(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.CARPET;
			}

			if (isBed(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.BED;
			}

			// Runs after the specific block classes, so a chest or bed is never reported as
			// FULL_BLOCK. It also runs before the group tags, so a full cube in building_blocks
			// still gets FULL_BLOCK.
			if (isFullCube(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.FULL_BLOCK;
			}

			if (stack.m_204117_(BUILDING_BLOCKS_TAG)) {
				return VanillaFirstPersonItemLayer.ToolKind.BUILDING_BLOCKS;
			}

			if (stack.m_204117_(COLORED_BLOCKS_TAG)) {
				return VanillaFirstPersonItemLayer.ToolKind.COLORED_BLOCKS;
			}

			if (stack.m_204117_(NATURAL_BLOCKS_TAG)) {
				return VanillaFirstPersonItemLayer.ToolKind.NATURAL_BLOCKS;
			}

			if (stack.m_204117_(FUNCTIONAL_BLOCKS_TAG)) {
				return VanillaFirstPersonItemLayer.ToolKind.FUNCTIONAL_BLOCKS;
			}

			return VanillaFirstPersonItemLayer.ToolKind.BLOCK;
		}

		// Reached only by non-block items that nothing above matched. Unlisted items default to
		// INGREDIENT.
		if (isRedstoneComponent(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.REDSTONE;
		}

		return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
	}

	/**
	 * Same chain as the stack overload but with no stack data. It has no ToolTuning override, no
	 * milk or food branch, and spears are detected only by tag, so FOOD and EMPTY_HAND are never
	 * returned. A null item or Items.f_41852_ yields fallback.
	 */
	public static VanillaFirstPersonItemLayer.ToolKind resolveItemKind(
			final Item item,
			final VanillaFirstPersonItemLayer.ToolKind fallback
	) {
		if (item == null || item == Items.f_41852_) {
			return fallback;
		}

		// Tag membership is read through the item's registry holder, since there is no stack to
		// query.
		final net.minecraft.core.Holder.Reference<Item> holder = item.m_204114_();
		if (holder.m_203656_(ItemTags.f_271388_)) {
			return VanillaFirstPersonItemLayer.ToolKind.SWORD;
		} else if (holder.m_203656_(ItemTags.f_271207_)) {
			return VanillaFirstPersonItemLayer.ToolKind.AXE;
		} else if (holder.m_203656_(ItemTags.f_271360_)) {
			return VanillaFirstPersonItemLayer.ToolKind.PICKAXE;
		} else if (holder.m_203656_(ItemTags.f_271138_)) {
			return VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
		} else if (holder.m_203656_(ItemTags.f_271298_)) {
			return VanillaFirstPersonItemLayer.ToolKind.HOE;
		}

		// Tridents are excluded here as in isSpearStack, so a tridents-in-spears tag still
		// resolves to TRIDENT.
		if (holder.m_203656_(SPEAR_TAG) && !(item instanceof net.minecraft.world.item.TridentItem)) {
			return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
		}

		if (item == Items.f_42778_ || item == Items.f_42779_ || isCopperLantern(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.LANTERN;
		}

		if (isCreatureBucket(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET;
		}

		if (isBucket(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.BUCKET;
		}

		if (isMinecart(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.MINECART;
		}

		if (isBoat(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.BOAT;
		}

		if (item instanceof BowItem) {
			return VanillaFirstPersonItemLayer.ToolKind.BOW;
		}

		if (item == Items.f_42412_) {
			return VanillaFirstPersonItemLayer.ToolKind.ARROW;
		}

		if (item instanceof CrossbowItem) {
			return VanillaFirstPersonItemLayer.ToolKind.CROSSBOW;
		}

		if (item instanceof ShieldItem) {
			return VanillaFirstPersonItemLayer.ToolKind.SHIELD;
		}

		// Inlines the three fishing-rod tests from isFishingRodStack using the holder instead of a
		// stack.
		if (holder.m_203656_(FISHING_RODS_TAG) || item == Items.f_42684_ || item == Items.f_42685_ || item instanceof FishingRodItem) {
			return VanillaFirstPersonItemLayer.ToolKind.FISHING_ROD;
		}

		if (item instanceof net.minecraft.world.item.TridentItem) {
			return VanillaFirstPersonItemLayer.ToolKind.TRIDENT;
		}

		if (item instanceof SpyglassItem) {
			return VanillaFirstPersonItemLayer.ToolKind.SPYGLASS;
		}

		if (item instanceof FlintAndSteelItem) {
			return VanillaFirstPersonItemLayer.ToolKind.FLINT;
		}

		if (item instanceof BlockItem blockItem) {
			if (blockItem.m_40614_() instanceof TorchBlock) {
				return VanillaFirstPersonItemLayer.ToolKind.TORCH;
			}

			if (isChest(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.CHEST;
			}

			if (isButtonOrPlate(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.BUTTON_PLATE;
			}

			if (isTrapdoor(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.TRAPDOOR;
			}

			if (isCarpet(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.CARPET;
			}

			if (isBed(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.BED;
			}

			if (isFullCube(blockItem)) {
				return VanillaFirstPersonItemLayer.ToolKind.FULL_BLOCK;
			}

			if (holder.m_203656_(BUILDING_BLOCKS_TAG)) {
				return VanillaFirstPersonItemLayer.ToolKind.BUILDING_BLOCKS;
			}

			if (holder.m_203656_(COLORED_BLOCKS_TAG)) {
				return VanillaFirstPersonItemLayer.ToolKind.COLORED_BLOCKS;
			}

			if (holder.m_203656_(NATURAL_BLOCKS_TAG)) {
				return VanillaFirstPersonItemLayer.ToolKind.NATURAL_BLOCKS;
			}

			if (holder.m_203656_(FUNCTIONAL_BLOCKS_TAG)) {
				return VanillaFirstPersonItemLayer.ToolKind.FUNCTIONAL_BLOCKS;
			}

			return VanillaFirstPersonItemLayer.ToolKind.BLOCK;
		}

		if (isRedstoneComponent(item)) {
			return VanillaFirstPersonItemLayer.ToolKind.REDSTONE;
		}

		return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
	}

	/**
	 * Returns EMPTY_HAND for a null or m_41619_ stack. Otherwise it maps the item kind onto the
	 * arm enum by constant name.
	 */
	public static PlayerArmModelLayer.ToolKind resolveArmKind(
			final ItemStack stack,
			final PlayerArmModelLayer.ToolKind fallback
	) {
		if (stack == null || stack.m_41619_()) {
			return PlayerArmModelLayer.ToolKind.EMPTY_HAND;
		}

		// INGREDIENT is passed as the fallback, and on the shown paths resolveItemKind does not
		// return null for a non-empty stack. The chain below therefore runs only when valueOf
		// finds no arm constant of the same name.
		final VanillaFirstPersonItemLayer.ToolKind itemKind =
				resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
		if (itemKind != null) {
			try {
				// valueOf throws IllegalArgumentException for a name missing from
				// PlayerArmModelLayer.ToolKind. That exception is swallowed and the reduced chain
				// decides instead, e.g. mapping any BlockItem kind without an arm counterpart to
				// BLOCK.
				return PlayerArmModelLayer.ToolKind.valueOf(itemKind.name());
			} catch (final IllegalArgumentException ignored) {
			}
		}

		final Item item = stack == null ? null : stack.m_41720_();
		if (item == null) {
			return fallback;
		}

		if (stack.m_204117_(ItemTags.f_271388_)) {
			return PlayerArmModelLayer.ToolKind.SWORD;
		} else if (stack.m_204117_(ItemTags.f_271207_)) {
			return PlayerArmModelLayer.ToolKind.AXE;
		} else if (stack.m_204117_(ItemTags.f_271360_)) {
			return PlayerArmModelLayer.ToolKind.PICKAXE;
		} else if (stack.m_204117_(ItemTags.f_271138_)) {
			return PlayerArmModelLayer.ToolKind.SHOVEL;
		} else if (stack.m_204117_(ItemTags.f_271298_)) {
			return PlayerArmModelLayer.ToolKind.HOE;
		}

		if (isSpearStack(stack)) {
			return PlayerArmModelLayer.ToolKind.SPEAR;
		}

		if (isMilkBucket(item)) {
			return PlayerArmModelLayer.ToolKind.FOOD;
		}

		if (stack.m_41614_()) {
			return PlayerArmModelLayer.ToolKind.FOOD;
		}

		if (item instanceof BowItem) {
			return PlayerArmModelLayer.ToolKind.BOW;
		}

		if (item instanceof CrossbowItem) {
			return PlayerArmModelLayer.ToolKind.CROSSBOW;
		}

		if (item instanceof ShieldItem) {
			return PlayerArmModelLayer.ToolKind.SHIELD;
		}

		if (item instanceof net.minecraft.world.item.TridentItem) {
			return PlayerArmModelLayer.ToolKind.TRIDENT;
		}

		// Any block item still unresolved here collapses to the single BLOCK arm kind.
		if (item instanceof BlockItem) {
			return PlayerArmModelLayer.ToolKind.BLOCK;
		}

		// Unlike the item resolvers, unmatched items here return the caller's fallback rather than
		// INGREDIENT.
		return fallback;
	}
}
