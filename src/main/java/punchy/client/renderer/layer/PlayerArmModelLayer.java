package punchy.client.renderer.layer;

/**
 * Holder of the item kinds that the arm tuning is keyed by.
 */
public final class PlayerArmModelLayer {
    private PlayerArmModelLayer() {}

    public enum ToolKind {
        EMPTY_HAND,
        AXE,
        PICKAXE,
        HOE,
        SWORD,
        SHOVEL,
        SHIELD,
        BLOCK,
        BOW,
        CROSSBOW,
        FOOD,
        SPEAR,
        TRIDENT
    }
}
