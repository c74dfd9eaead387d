/*
 * Maps item ID strings to item stacks for drawing icons, memoising each lookup and substituting a
 * chest stack when an ID is blank, unparseable or unknown to the item registry.
 */
package de.dormefen.bidding.render;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Item-ID → {@link ItemStack} fürs Icon-Rendering. */
public final class ItemIcons {
    /**
     * Lookups for the same ID return the same cached stack; failed IDs cache their fallback too,
     * and the map is never cleared.
     */
    private static final Map<String, ItemStack> CACHE = new HashMap<>();

    private ItemIcons() {
    }

    public static ItemStack of(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            // Blank IDs bypass the cache and get a fresh chest stack each call.
            return fallback();
        }
        return CACHE.computeIfAbsent(itemId, id -> {
            try {
                Identifier key = Identifier.tryParse(id);
                if (key == null) {
                    return fallback();
                }
                return BuiltInRegistries.ITEM.getOptional(key).map(ItemStack::new)
                    .filter(s -> !s.isEmpty()).orElseGet(ItemIcons::fallback);
            } catch (RuntimeException e) {
                return fallback();
            }
        });
    }

    private static ItemStack fallback() {
        return new ItemStack(Items.CHEST);
    }
}
