/* Stands in for Minecraft (not its code): the stacks inside a bundle. */
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

import org.apache.commons.lang3.math.Fraction;

/** The stacks in a bundle and which one is selected (-1 for none; the selection is not sent). */
public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    public static final Codec<BundleContents> CODEC = ItemStackTemplate.CODEC.listOf()
            .xmap(BundleContents::new, BundleContents::items);
    public static final StreamCodec<RegistryFriendlyByteBuf, BundleContents> STREAM_CODEC =
            ByteBufCodecs.<RegistryFriendlyByteBuf, ItemStackTemplate>list(ItemStackTemplate.STREAM_CODEC)
                    .map(BundleContents::new, BundleContents::items);
    private static final Fraction NESTED_BUNDLE = Fraction.getFraction(1, 16);
    private final List<ItemStackTemplate> items;
    private final int selectedItem;

    public BundleContents(List<ItemStackTemplate> items) {
        this(items, -1);
    }

    private BundleContents(List<ItemStackTemplate> items, int selectedItem) {
        this.items = List.copyOf(items);
        this.selectedItem = selectedItem;
    }

    public List<ItemStackTemplate> items() {
        return items;
    }

    public int getSelectedItemIndex() {
        return selectedItem;
    }

    /**
     * How full the bundle is: each stack counts count / max stack size, a nested bundle 1/16 plus
     * its own weight per item, and a hive holding bees a whole bundle.
     */
    public DataResult<Fraction> weight() {
        Fraction total = Fraction.ZERO;
        for (ItemStackTemplate template : items) {
            ItemStack stack = template.create();
            BundleContents nested = stack.get(DataComponents.BUNDLE_CONTENTS);
            DataComponents.Bees bees = stack.get(DataComponents.BEES);
            Fraction each;
            if (nested != null) {
                DataResult<Fraction> inner = nested.weight();
                if (!inner.isSuccess()) return inner;
                each = NESTED_BUNDLE.add(inner.getOrThrow());
            } else if (bees != null && !bees.bees().isEmpty()) {
                each = Fraction.ONE;
            } else {
                each = Fraction.getFraction(1, stack.getMaxStackSize());
            }
            total = total.add(each.multiplyBy(Fraction.getFraction(template.count(), 1)));
        }
        return DataResult.success(total);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BundleContents contents && items.equals(contents.items) && selectedItem == contents.selectedItem;
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, selectedItem);
    }

    /** Bundle contents being changed. */
    public static final class Mutable {
        private final List<ItemStackTemplate> items;
        private int selectedItem;

        public Mutable(BundleContents contents) {
            items = new ArrayList<>(contents.items);
            selectedItem = contents.selectedItem;
        }

        /** Selects the index, or clears the selection when it is already selected or out of range. */
        public void toggleSelectedItem(int index) {
            selectedItem = selectedItem == index || index < 0 || index >= items.size() ? -1 : index;
        }

        public BundleContents toImmutable() {
            return new BundleContents(items, selectedItem);
        }
    }
}
