// Stand-in for Minecraft's net.minecraft.core.Holder: a registry element with its key; tag checks use TagKey's contents.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203565_(ResourceKey<T> key);

    boolean m_203656_(TagKey<T> tag);

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            // Returns null when unbound; Minecraft's Reference throws IllegalStateException
            // instead.
            return value;
        }

        @Override
        public boolean m_203565_(ResourceKey<T> other) {
            return other != null && other.equals(key);
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tag.contains(value);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
