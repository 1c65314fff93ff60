// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an ordered list of NBT values (used for saved item lists).
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    /**
     * Accepts a tag of any type; Minecraft's ListTag throws UnsupportedOperationException when the
     * new element's type differs from the list's.
     */
    @Override
    public void add(int index, Tag value) {
        values.add(index, value);
    }

    @Override
    public Tag set(int index, Tag value) {
        return values.set(index, value);
    }

    @Override
    public Tag remove(int index) {
        return values.remove(index);
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public byte m_7060_() {
        return 9;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag value : values) {
            copy.add(value.m_6426_());
        }
        return copy;
    }
}
