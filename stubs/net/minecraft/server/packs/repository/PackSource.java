// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: where a pack came from; only the constant Punchy uses.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource f_10528_ = new PackSource() {
        @Override
        public String toString() {
            return "built-in";
        }
    };
}
