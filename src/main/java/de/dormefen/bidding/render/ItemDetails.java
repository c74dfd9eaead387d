/*
 * Collects tooltip-style detail lines for an item stack from its data components: applied and
 * stored enchantments, non-blank lore lines, then a durability line. A failing component read ends
 * collection without losing the lines already gathered.
 */
package de.dormefen.bidding.render;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Liest Detailzeilen aus nativen Itemdaten: Verzauberungen, Lore und Haltbarkeit.
 * Alles per Data-Components, also fuer Vanilla-Items und Mod-Items gleich.
 */
public final class ItemDetails {
    private ItemDetails() {
    }

    /** Detailzeilen in der Reihenfolge: Enchants, Lore, Haltbarkeit. */
    public static List<Component> describe(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // Null or empty stacks yield an empty, modifiable list rather than null.
        if (stack == null || stack.isEmpty()) {
            return lines;
        }
        // If any step throws, the lines added so far are still returned.
        try {
            addEnchantments(lines, stack.get(DataComponents.ENCHANTMENTS));
            addEnchantments(lines, stack.get(DataComponents.STORED_ENCHANTMENTS));
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore != null) {
                for (Component line : lore.styledLines()) {
                    // Blank lore lines are dropped so they leave no empty rows.
                    if (!line.getString().isBlank()) {
                        lines.add(line);
                    }
                }
            }
            if (stack.isDamageableItem() && stack.getMaxDamage() > 0) {
                int max = stack.getMaxDamage();
                // Remaining uses; the line turns red below a quarter, e.g. max 100 with 80 damage
                // leaves 20, and 20 * 4 < 100.
                int left = max - stack.getDamageValue();
                lines.add(Component.translatable("bidding.item.durability", left, max)
                    .withStyle(left * 4 < max ? ChatFormatting.RED : ChatFormatting.DARK_GRAY));
            }
        } catch (RuntimeException ignored) {
            // Exotische Mod-Items, deren Components nicht passen: bisher gesammelte Zeilen reichen.
        }
        return lines;
    }

    private static void addEnchantments(List<Component> lines, ItemEnchantments enchants) {
        if (enchants == null || enchants.isEmpty()) {
            return;
        }
        // One formatted name-and-level line per enchantment, in the map's iteration order.
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchants.entrySet()) {
            lines.add(Enchantment.getFullname(entry.getKey(), entry.getIntValue()));
        }
    }
}
