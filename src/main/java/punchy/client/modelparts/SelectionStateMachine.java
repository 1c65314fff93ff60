/*
 * Stateless lookup layer over the two resource-pack registries. It picks the model for a player's
 * item and derives that model's world light emission; onResourcesReload does nothing.
 */
package punchy.client.modelparts;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import punchy.client.model.ItemModelDefinition;
import punchy.client.model.ResourcePackGeoRegistry;
import punchy.client.model.ResourcePackItemModelRegistry;

final class SelectionStateMachine {
    void onResourcesReload() {
    }

    ResourceLocation resolveModelId(ItemStack stack, Player player) {
        // A null or empty stack, or a null player, returns null without consulting the registry.
        if (stack == null || stack.m_41619_() || player == null) return null;
        return ResourcePackGeoRegistry.getModelForTarget(stack, player);
    }

    ItemModelDefinition getItemModel(ResourceLocation modelId) {
        return ResourcePackItemModelRegistry.getModel(modelId);
    }

    int getModelWorldEmission(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) return 0;

        ResourceLocation modelId = resolveModelId(stack, player);
        if (modelId == null) return 0;

        ItemModelDefinition model = getItemModel(modelId);
        if (model == null) return 0;

        // Keeps the largest emission among elements with world light, starting from 0. Elements
        // with emissions 3 and 7 give 7, and a model with no such element gives 0.
        int max = 0;
        for (ItemModelDefinition.Element element : model.getElements()) {
            if (!element.hasWorldLight()) continue;
            max = Math.max(max, element.getLightEmission());
        }
        return max;
    }
}
