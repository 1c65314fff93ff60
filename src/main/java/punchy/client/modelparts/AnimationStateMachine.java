/*
 * Each tick is forwarded to ItemAnimationManager.tick with the same client; no state is held here.
 */
package punchy.client.modelparts;

import net.minecraft.client.Minecraft;

import punchy.client.animation.ItemAnimationManager;

final class AnimationStateMachine {
    void tick(Minecraft client) {
        ItemAnimationManager.tick(client);
    }
}
