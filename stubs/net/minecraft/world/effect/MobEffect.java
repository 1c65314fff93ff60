// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: a status effect kind (compared by identity).
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "MobEffect{" + name + "}";
    }
}
