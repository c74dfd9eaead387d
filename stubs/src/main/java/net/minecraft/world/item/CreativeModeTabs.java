// Stand-in for the game's CreativeModeTabs (net.minecraft.world.item.CreativeModeTabs), written for this project's stand-in host:
// the search tab lists every registered item except air.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private static final Tab SEARCH = new Tab(new ArrayList<>());

    private CreativeModeTabs() {}

    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean operator, HolderLookup.Provider registries) {
        SEARCH.items.clear();
        for (Item item : BuiltInRegistries.ITEM)
            if (item != Items.AIR) SEARCH.items.add(new ItemStack(item));
        return true;
    }

    public static Tab searchTab() { return SEARCH; }

    public record Tab(List<ItemStack> items) {
        public List<ItemStack> getDisplayItems() { return items; }
    }
}
