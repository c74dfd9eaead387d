// Stand-in for the game's ItemStack (net.minecraft.world.item.ItemStack), written for this project's stand-in host:
// an item, a count and data components; CODEC turns it to and from JSON.
package net.minecraft.world.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public DataResult<JsonElement> encodeJson(ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error("Empty stack");
            return DataResult.success(stack.toJson());
        }

        @Override
        public DataResult<ItemStack> decodeJson(JsonElement json) {
            return fromJson(json.getAsJsonObject());
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : item.getName();
    }

    public Component getStyledHoverName() {
        MutableComponent name = Component.empty().append(getHoverName()).withStyle(getRarity().color());
        return has(DataComponents.CUSTOM_NAME) ? name.withStyle(ChatFormatting.ITALIC) : name;
    }

    public Rarity getRarity() {
        ItemEnchantments ench = get(DataComponents.ENCHANTMENTS);
        Rarity base = item.rarity();
        if (ench == null || ench.isEmpty()) return base;
        return base == Rarity.COMMON || base == Rarity.UNCOMMON ? Rarity.RARE : Rarity.EPIC;
    }

    public boolean hasFoil() {
        ItemEnchantments ench = get(DataComponents.ENCHANTMENTS);
        return item.foil() || (ench != null && !ench.isEmpty());
    }

    public boolean isDamageableItem() { return item.maxDamage() > 0; }

    public int getMaxDamage() { return item.maxDamage(); }

    /**
     * Always 0 in this stub, whereas the game reads the stack's damage component, so every
     * damageable stack reports itself as undamaged.
     */
    public int getDamageValue() { return 0; }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components));
    }

    private JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", BuiltInRegistries.ITEM.getKey(item).toString());
        json.addProperty("count", count);
        // Only the custom name, the lore and the two enchantment maps are written; any other
        // component set on the stack is dropped, where the game's codec writes every changed
        // component.
        JsonObject comps = new JsonObject();
        Component name = get(DataComponents.CUSTOM_NAME);
        // Names and lore lines are stored as their plain strings, so colours and other styling are
        // lost on a round trip, unlike the game, which keeps full text components.
        if (name != null) comps.addProperty(DataComponents.CUSTOM_NAME.id().toString(), name.getString());
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) {
            JsonArray lines = new JsonArray();
            lore.lines().forEach(l -> lines.add(l.getString()));
            comps.add(DataComponents.LORE.id().toString(), lines);
        }
        for (DataComponentType<ItemEnchantments> type : List.of(DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
            ItemEnchantments ench = get(type);
            if (ench == null) continue;
            JsonObject levels = new JsonObject();
            ench.entrySet().forEach(e -> levels.addProperty(e.getKey().value().id().toString(), e.getIntValue()));
            comps.add(type.id().toString(), levels);
        }
        if (!comps.isEmpty()) json.add("components", comps);
        return json;
    }

    private static DataResult<ItemStack> fromJson(JsonObject json) {
        Identifier id = Identifier.tryParse(json.get("id").getAsString());
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null || item == Items.AIR) return DataResult.error("Unknown item: " + json.get("id"));
        // Any count is accepted, unlike the game's codec, which requires 1 to 99.
        ItemStack stack = new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
        JsonObject comps = json.has("components") ? json.getAsJsonObject("components") : new JsonObject();
        if (comps.has(DataComponents.CUSTOM_NAME.id().toString()))
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(comps.get(DataComponents.CUSTOM_NAME.id().toString()).getAsString()));
        if (comps.has(DataComponents.LORE.id().toString())) {
            List<Component> lines = new ArrayList<>();
            comps.getAsJsonArray(DataComponents.LORE.id().toString()).forEach(l -> lines.add(Component.literal(l.getAsString())));
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        for (DataComponentType<ItemEnchantments> type : List.of(DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
            if (!comps.has(type.id().toString())) continue;
            Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels = new Object2IntLinkedOpenHashMap<>();
            comps.getAsJsonObject(type.id().toString()).entrySet().forEach(e ->
                    levels.put(Holder.direct(new Enchantment(Identifier.parse(e.getKey()))), e.getValue().getAsInt()));
            stack.set(type, new ItemEnchantments(levels));
        }
        return DataResult.success(stack);
    }

    @Override
    public String toString() { return count + " " + item; }
}
