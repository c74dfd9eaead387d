// Stand-in for the game's ItemEnchantments (net.minecraft.world.item.enchantment.ItemEnchantments), written for this project's stand-in host.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Set;

import net.minecraft.core.Holder;

public record ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) {
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return levels.object2IntEntrySet(); }

    public boolean isEmpty() { return levels.isEmpty(); }
}
