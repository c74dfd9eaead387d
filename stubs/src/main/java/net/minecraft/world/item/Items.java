// Stand-in for the game's Items (net.minecraft.world.item.Items), written for this project's stand-in host:
// a small item registry with the items the code names and a few more for the setup screen's search.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Eighteen items only, each with an English display name; any other game item, such as an unknown
 * id in saved JSON, fails to decode in ItemStack, whereas the game registers every item.
 */
public final class Items {
    public static final Item AIR = register("air", "Air", Rarity.COMMON, 0, false);
    public static final Item DIAMOND = register("diamond", "Diamond", Rarity.COMMON, 0, false);
    public static final Item EMERALD = register("emerald", "Emerald", Rarity.COMMON, 0, false);
    public static final Item GOLD_INGOT = register("gold_ingot", "Gold Ingot", Rarity.COMMON, 0, false);
    public static final Item IRON_INGOT = register("iron_ingot", "Iron Ingot", Rarity.COMMON, 0, false);
    public static final Item NETHERITE_INGOT = register("netherite_ingot", "Netherite Ingot", Rarity.COMMON, 0, false);
    public static final Item DIAMOND_SWORD = register("diamond_sword", "Diamond Sword", Rarity.COMMON, 1561, false);
    public static final Item NETHERITE_SWORD = register("netherite_sword", "Netherite Sword", Rarity.COMMON, 2031, false);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", "Diamond Pickaxe", Rarity.COMMON, 1561, false);
    public static final Item ELYTRA = register("elytra", "Elytra", Rarity.EPIC, 432, false);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", "Totem of Undying", Rarity.UNCOMMON, 0, false);
    public static final Item NETHER_STAR = register("nether_star", "Nether Star", Rarity.UNCOMMON, 0, true);
    public static final Item ENCHANTED_BOOK = register("enchanted_book", "Enchanted Book", Rarity.UNCOMMON, 0, true);
    public static final Item GOLDEN_APPLE = register("golden_apple", "Golden Apple", Rarity.RARE, 0, false);
    public static final Item PAPER = register("paper", "Paper", Rarity.COMMON, 0, false);
    public static final Item CHEST = register("chest", "Chest", Rarity.COMMON, 0, false);
    public static final Item STONE = register("stone", "Stone", Rarity.COMMON, 0, false);
    public static final Item OAK_LOG = register("oak_log", "Oak Log", Rarity.COMMON, 0, false);

    private Items() {}

    /** Loads this class, so that the registry holds every item. */
    public static void bootstrap() {
    }

    private static Item register(String path, String name, Rarity rarity, int maxDamage, boolean foil) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(path), new Item(name, rarity, maxDamage, foil));
    }
}
